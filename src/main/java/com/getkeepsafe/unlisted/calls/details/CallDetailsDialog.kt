/*
 * Shows the details of one call in an alert dialog. The call arrives as a serialized fragment
 * argument and is handed to a CallDetailsPresenter. The presenter calls back showDetails and
 * showContact to fill the inflated layout. onCreateDialog inflates contentView and wires the four
 * buttons to presenter handlers, and onActivityCreated builds and registers the presenter. Both
 * show methods write into contentView, so they work only after onCreateDialog has run. The click
 * listeners read presenter only when tapped, so it can be assigned after the dialog is built.
 */
package com.getkeepsafe.unlisted.calls.details

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.getkeepsafe.unlisted.base.BaseDialogFragment
import com.getkeepsafe.unlisted.domain.calls.model.Call
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.toDurationString
import com.unlistedmobile.unlisted.R
import kotlinx.android.synthetic.main.dialog_call_details.view.*
import java.text.DateFormat

class CallDetailsDialog : BaseDialogFragment(), CallDetailsView {

    companion object {
        const val TAG = "CallDetailsDialog"

        private const val CALL = "CALL"

        /**
         * Calls to putSerializable need Call to be Serializable, because the call travels in the
         * arguments Bundle and is read back under the same CALL key in onActivityCreated.
         */
        fun newInstance(call: Call): CallDetailsDialog {
            return CallDetailsDialog().apply {
                arguments = Bundle().apply {
                    putSerializable(CALL, call)
                }
            }
        }
    }

    /**
     * Both formats are created once per dialog in the default locale: MEDIUM for the date and
     * SHORT for the time, both applied to call.startTime in showDetails.
     */
    private val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    private lateinit var presenter: CallDetailsPresenter
    private lateinit var contentView: View

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without the argument this yields null, and casting null to the non-null Call throws, so
        // the dialog must be created through newInstance.
        val call = arguments?.getSerializable(CALL) as Call

        presenter = CallDetailsPresenter(call, navigator)
        // The dialog is registered as the presenter's view, and the presenter's onStart calls
        // showDetails and showContact on it.
        registerPresenter(presenter, this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment has no context when the dialog is built.
        val context = context!!

        // Inflated with no parent because the AlertDialog supplies the container through setView;
        // kept in a field so the show methods can update it later.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_call_details, null)

        contentView.call_details_button_call.setOnClickListener {
            presenter.onCallClick()
        }

        contentView.call_details_button_message.setOnClickListener {
            presenter.onSendMessageClick()
        }

        contentView.call_details_button_show_contact.setOnClickListener {
            presenter.onShowContactClick()
        }

        contentView.call_details_button_add_contact.setOnClickListener {
            presenter.onAddContactClick()
        }

        // Each button gets an icon on the left side only; the three nulls leave the top, right and
        // bottom slots empty. AppCompatResources is used so vector drawables load on older
        // platforms.
        contentView.call_details_button_call.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_call_dark),
            null,
            null,
            null
        )

        contentView.call_details_button_message.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_message_dark),
            null,
            null,
            null
        )

        contentView.call_details_button_show_contact.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_show_contact_dark),
            null,
            null,
            null
        )

        contentView.call_details_button_add_contact.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(context, R.drawable.ic_add_contact_dark),
            null,
            null,
            null
        )

        return AlertDialog.Builder(context)
            .setView(contentView)
            .setTitle("Call details")
            .create()
    }

    override fun showDetails(call: Call) {
        // This when is a statement, so a status not listed here leaves the image as it was. Only
        // COMPLETED looks at direction: outgoing gets the outgoing icon, and incoming gets the
        // incoming icon that RINGING also uses.
        when (call.status) {
            Call.Status.MISSED, Call.Status.VOICEMAIL ->
                contentView.call_details_image_status.setImageResource(R.drawable.ic_call_status_missed)

            Call.Status.BUSY ->
                contentView.call_details_image_status.setImageResource(R.drawable.ic_call_status_busy)

            Call.Status.RINGING ->
                contentView.call_details_image_status.setImageResource(R.drawable.ic_call_status_incoming)

            Call.Status.COMPLETED -> {
                val statusImage = if (call.outgoing) {
                    R.drawable.ic_call_status_outgoing
                } else {
                    R.drawable.ic_call_status_incoming
                }

                contentView.call_details_image_status.setImageResource(statusImage)
            }
        }

        val contact = call.contact
        // Only a special contact's name goes into the header. Every other call shows
        // otherPhoneNumber, even when the contact is saved; that contact's name appears separately
        // through showContact.
        val name = if (contact?.isSpecialContact == true) {
            contact.name
        } else {
            call.otherPhoneNumber
        }

        if (call.outgoing) {
            contentView.call_details_text_from.text = getString(R.string.call_details_outgoing, name)
        } else {
            contentView.call_details_text_from.text = getString(R.string.call_details_incoming, name)
        }

        contentView.call_details_text_time.text = getString(
            R.string.call_details_time,
            dateFormat.format(call.startTime),
            timeFormat.format(call.startTime)
        )

        contentView.call_details_text_duration.text =
            getString(R.string.call_details_duration, call.duration.toDurationString(context!!))

        if (call.lineDisabled) {
            contentView.call_details_text_blocked.setVisible()
        } else {
            contentView.call_details_text_blocked.setGone()
        }
    }

    override fun showContact(contact: Contact?) {
        // The == true test counts a null contact as false, so a call with no contact falls through
        // to the last branch as an unknown number.
        if (contact?.isSpecialContact == true) {
            // Special contact
            contentView.call_details_text_contact_name.setGone()
            // A special contact gets no actions: all four buttons are hidden and the avatar is
            // cleared.
            contentView.call_details_image_contact_avatar.setImageDrawable(null)
            contentView.call_details_button_call.setGone()
            contentView.call_details_button_message.setGone()
            contentView.call_details_button_show_contact.setGone()
            contentView.call_details_button_add_contact.setGone()
        } else if (contact?.isPhoneContact == true || contact?.isKeepsafeContact == true) {
            // Known contact
            contentView.call_details_text_contact_name.setVisible()
            // contact is smart-cast to non-null here, because the condition can only be true for a
            // non-null value; R.drawable.avatar is passed to setImage along with the contact's
            // avatar.
            contentView.call_details_image_contact_avatar.setImage(contact.avatar, R.drawable.avatar)
            contentView.call_details_text_contact_name.text = contact.name
            // This branch and the next toggle only the two contact buttons; the call and message
            // buttons keep the visibility given by the layout.
            contentView.call_details_button_add_contact.setGone()
            contentView.call_details_button_show_contact.setVisible()
        } else {
            // Number isn't in contacts
            contentView.call_details_text_contact_name.setGone()
            contentView.call_details_image_contact_avatar.setImageDrawable(null)
            contentView.call_details_button_add_contact.setVisible()
            contentView.call_details_button_show_contact.setGone()
        }
    }
}
