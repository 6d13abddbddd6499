/*
 * Binds each phone number to a row showing its display text and a localized type label. The base
 * ArrayAdapter inflates or reuses the item layout and fills the text view given by the id argument
 * with the item's toString. getView then writes the display and type views itself.
 */
package com.getkeepsafe.unlisted.chat.new_

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumberType
import com.unlistedmobile.unlisted.R

class NumberSelectionListAdapter(context: Context, numbers: List<PhoneNumber>)
    : ArrayAdapter<PhoneNumber>(
        context,
        R.layout.item_phone_number_selection,
        // text view id inside the item layout
        2131231247,
        numbers
    ) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val phoneNumber = getItem(position)

        // getItem is a Java call and is treated as nullable; a null item leaves the row as the
        // base adapter bound it.
        if (phoneNumber != null) {
            view.findViewById<TextView>(R.id.phone_number_display).text = phoneNumber.display
            view.findViewById<TextView>(R.id.phone_number_type)
                .setText(when (phoneNumber.type) {
                    PhoneNumberType.HOME -> R.string.number_type_home
                    PhoneNumberType.MAIN -> R.string.number_type_main
                    PhoneNumberType.MOBILE -> R.string.number_type_mobile
                    PhoneNumberType.WORK -> R.string.number_type_work
                    else -> R.string.number_type_other
                })
        }

        return view
    }
}
