/*
 * Handles link clicks in outgoing message text. A tel: link whose number PhoneNumberUtil supports
 * opens a new call through the activity's navigator, and the click counts as handled.
 */
package com.getkeepsafe.unlisted.chat

import android.widget.TextView
import com.getkeepsafe.unlisted.domain.navigation.NewCallTarget
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.util.BetterLinkMovementMethod

/**
 * Listens for link click events embedded in an outgoing message.
 *
 * @see [BetterLinkMovementMethod.OnLinkClickListener]
 */
class OutgoingLinkClickListener(
        private val binder: OutgoingMessageRenderer
) : BetterLinkMovementMethod.OnLinkClickListener {
    override fun onClick(textView: TextView, text: String): Boolean {
        // For "tel:5551234", substring(4) yields "5551234". Any other link returns false.
        if (text.startsWith("tel:") && PhoneNumberUtil.isSupportedPhoneNumber(text.substring(4))) {
            binder.activity.navigator.navigateTo(NewCallTarget(text.substring(4)))
            return true
        } else {
            return false
        }
    }

}
