/*
 * Shows the user's email addresses as one list and lets them add an address, resend verification,
 * make one primary or delete one. onCreate builds a presenter from the app's user and email
 * providers and registers this activity as its view before setting up the list. The presenter
 * sends data back through setData, which rebuilds the whole list from marker objects and Email
 * values. Row clicks and the add dialog call back into the presenter for each command.
 */
package com.getkeepsafe.unlisted.hub

import android.content.DialogInterface
import android.os.Bundle
import android.util.Patterns
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.email.model.Email
import com.getkeepsafe.unlisted.ui.CommandListDialogBuilder
import com.getkeepsafe.unlisted.ui.Dialogs
import com.getkeepsafe.unlisted.ui.dismissQuietly
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.setViewVisibleOrGone
import com.github.ajalt.flexadapter.FlexAdapter
import com.unlistedmobile.unlisted.R

class EmailActivity : BaseActivity(), EmailView {

    private lateinit var presenter: EmailPresenter
    /**
     * Items are typed Any so that marker objects and Email values can share one list; setupList
     * matches each class to a layout.
     */
    private val adapter = FlexAdapter<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_list)

        presenter = EmailPresenter(app.userProvider, app.emailProvider)

        registerPresenter(presenter, this)

        setupList()
    }

    /**
     * For example, with no primary and two others the list becomes HeaderPrimary, Gap, Divider,
     * HeaderOther, first, second, ItemAddNew, Gap, Divider, which is nine items. The primary
     * header is kept even when primary is null.
     */
    override fun setData(primary: Email?, other: List<Email>) {
        val fullList = mutableListOf<Any>(HeaderPrimary)
        if (primary != null) {
            fullList += primary
        }

        fullList.addAll(listOf(Gap, Divider, HeaderOther))
        fullList.addAll(other)

        fullList.addAll(listOf(ItemAddNew, Gap, Divider))

        // Each call replaces every item, so the presenter must pass the full state, not a change.
        adapter.resetItems(fullList)
    }

    // A description of 0 hides the hint line of the header.
    private inline fun <reified T : Any> FlexAdapter<Any>.registerHeader(title: Int, desc: Int) {
        registerType<T>(R.layout.item_list_generic_header) { _, v, _ ->
            v.findViewById<TextView>(R.id.item_header_text_title).setText(title)
            if (desc == 0) {
                v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
            } else {
                // The hint is made visible again because both header types share one layout, and
                // the adapter may reuse a view whose hint was hidden.
                v.findViewById<TextView>(R.id.item_header_text_hint).setVisible()
                v.findViewById<TextView>(R.id.item_header_text_hint).setText(desc)
            }
        }
    }

    private fun setupList() {
        adapter.registerHeader<HeaderPrimary>(
                R.string.hub_email_primary_title,
                R.string.hub_email_primary_desc)

        adapter.registerHeader<HeaderOther>(
                R.string.hub_email_other_title,
                R.string.hub_email_other_desc)

        adapter.registerType<Gap>(
                R.layout.item_list_generic_gap
        ) {_, _, _ -> }
        adapter.registerType<Divider>(R.layout.item_list_generic_divider) {_, _, _ -> }

        adapter.registerType<Email>(R.layout.item_list_email) {item, v, _ ->
            v.findViewById<TextView>(R.id.item_list_email_text_email).text = item.address

            // The status is chosen in order: an error message comes first, then the unverified
            // label. A verified address with no error shows no status and shows the arrow only if
            // it is not primary, so a verified primary row has neither.
            if (item.hasError) {
                v.findViewById<TextView>(R.id.item_list_email_status).setVisible()
                v.findViewById<TextView>(R.id.item_list_email_status).setText(item.errorMessage)
                v.findViewById<ImageView>(R.id.item_list_email_arrow).setVisible()
            } else if (!item.isVerified) {
                v.findViewById<TextView>(R.id.item_list_email_status).setVisible()
                v.findViewById<TextView>(R.id.item_list_email_status).setText(R.string.hub_email_status_unverified)
                v.findViewById<ImageView>(R.id.item_list_email_arrow).setVisible()
            } else {
                v.findViewById<TextView>(R.id.item_list_email_status).setGone()
                v.findViewById<ImageView>(R.id.item_list_email_arrow).setViewVisibleOrGone(!item.isPrimary)
            }

            // Commands follow the item's state: resend for an unverified address without an error,
            // make primary for a verified, error-free, non-primary address, and delete for any
            // non-primary address. A verified primary address gets no commands, so no dialog
            // opens.
            v.setOnClickListener {
                val builder = CommandListDialogBuilder(this)
                val items = mutableListOf<Pair<CharSequence, () -> Unit>>()

                if (!item.isVerified && !item.hasError) {
                    items +=  resources.getText(R.string.hub_email_command_resend) to {
                        presenter.resendVerification(item)
                    }
                }

                if (!item.isPrimary && !item.hasError && item.isVerified) {
                    items += resources.getText(R.string.hub_email_command_make_primary) to {
                        presenter.makePrimary(item)
                    }
                }

                if (!item.isPrimary) {
                    items += resources.getText(R.string.hub_email_command_delete) to {
                        presenter.deleteEmail(item)
                    }
                }

                if (items.isNotEmpty()) {
                    builder.setItems(items)
                    builder.setTitle(item.address)
                            .create()
                            .show()
                }
            }
        }

        adapter.registerType<ItemAddNew>(R.layout.item_list_generic_item_active) { _, v, _ ->
            v.findViewById<TextView>(R.id.item_generic_text_title).apply {
                setText(R.string.hub_email_button_add)
                setTextColor(this@EmailActivity.resources.getColor(R.color.colorAccent))
            }
            v.findViewById<TextView>(R.id.item_generic_text_hint).setGone()
            v.findViewById<ImageView>(R.id.item_generic_arrow).setGone()

            v.setOnClickListener {
                showAddEmailDialog()
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.hub_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun showAddEmailDialog() {
        // If inputDialog returns null, nothing is shown and no listener is attached. Setting the
        // button's own click listener replaces the dialog's default handling, so an invalid
        // address leaves the dialog open.
        val dialog = Dialogs.inputDialog(this, R.string.hub_email_dialog_add_title, R.string.hub_email_dialog_add_text) ?: return
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positive.setText(R.string.add)

        positive.setOnClickListener {
            val inputField = dialog.findViewById<TextView>(R.id.dialog_input_text)
            val input: String = inputField.text.trim().toString()

            if (!Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                Toast.makeText(this, R.string.hub_email_error_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            dialog.dismissQuietly()
            // The field and button are disabled so this dialog cannot submit the address a second
            // time.
            inputField.isEnabled = false
            positive.isEnabled = false

            presenter.addEmail(input)
        }
    }

    /**
     * Each marker object stands for a fixed row. Gap and Divider are each placed twice in the list
     * that setData builds.
     */
    private object HeaderPrimary
    private object HeaderOther
    private object Gap
    private object Divider
    private object ItemAddNew

}
