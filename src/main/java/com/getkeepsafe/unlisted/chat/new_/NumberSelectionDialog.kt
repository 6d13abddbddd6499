/*
 * Shows a modal list of phone numbers and reports the one tapped to its host. getInstance packs
 * the list into the fragment arguments, onCreate reads it back, and onCreateDialog builds an
 * AlertDialog whose rows come from NumberSelectionListAdapter. The host receives the choice only
 * if it implements NumberSelectionDialogCallback; that reference is taken in onAttach and dropped
 * in onDetach.
 */
package com.getkeepsafe.unlisted.chat.new_

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.unlistedmobile.unlisted.R

class NumberSelectionDialog : DialogFragment() {
    companion object {
        const val TAG = "NumberSelectionDialog"
        const val PHONE_NUMBERS = "PHONE_NUMBERS"

        fun getInstance(phoneNumbers: List<PhoneNumber>) : NumberSelectionDialog {
            return NumberSelectionDialog().apply {
                this.arguments = Bundle().apply {
                    // Stored as an array because onCreate casts the argument back to
                    // Array<PhoneNumber>; keeping it in arguments lets the list survive fragment
                    // recreation.
                    this.putSerializable(PHONE_NUMBERS, phoneNumbers.toTypedArray())
                }
            }
        }
    }

    private var callback: NumberSelectionDialogCallback? = null
    private lateinit var phoneNumbers: List<PhoneNumber>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.containsKey(PHONE_NUMBERS) != true) {
            dismiss()
        }

        phoneNumbers = (arguments?.getSerializable(PHONE_NUMBERS) as Array<PhoneNumber>).asList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the callback still gets a working dialog, but a tap only
        // dismisses it.
        if (context is NumberSelectionDialogCallback) {
            callback = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to a host it has left.
        callback = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context!!
        return AlertDialog.Builder(context)
            .setTitle(R.string.choose_number_select_number_title)
            .setAdapter(NumberSelectionListAdapter(context, this.phoneNumbers)) { _, which ->
                callback?.onPhoneNumberSelected(this.phoneNumbers[which])
                this.dismiss()
            }
            .create()
    }
}
