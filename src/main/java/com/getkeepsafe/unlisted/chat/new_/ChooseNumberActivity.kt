/*
 * Shows a screen for choosing the phone number that a new chat on a line will go to. It reads a
 * line id and two string resource ids from the launching intent and builds a
 * ChooseNumberPresenter. It then draws whatever that presenter pushes back through the
 * ChooseNumberView methods. User input goes the other way: search text changes, the keyboard's
 * editor action, the clear and keyboard-toggle taps and list row clicks are all forwarded to the
 * presenter. A FlexAdapter binds each ContactListItem subtype to its own row layout, and a number
 * picked in NumberSelectionDialog returns through NumberSelectionDialogCallback to the presenter.
 */
package com.getkeepsafe.unlisted.chat.new_

import android.os.Bundle
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
import android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
import android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.futuremind.recyclerviewfastscroll.FastScroller
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.model.ContactListItem
import com.getkeepsafe.unlisted.domain.contacts.model.PhoneNumber
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.util.inputMethodManager
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.visibleIf
import com.github.ajalt.flexadapter.FlexAdapter
import com.jakewharton.rxbinding2.widget.textChanges
import com.unlistedmobile.unlisted.R

import de.hdodenhof.circleimageview.CircleImageView

class ChooseNumberActivity : BaseActivity(), ChooseNumberView, NumberSelectionDialogCallback {
    private lateinit var presenter: ChooseNumberPresenter
    private val contactsAdapter = FlexAdapter<ContactListItem>()
    /**
     * Format string for the "new number" row; onCreate replaces it from the intent before any row
     * is bound, and the NewNumber binder formats it with the item's number.
     */
    private var newNumberRes: Int = R.string.choose_number_new_number

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_number)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // With no extra the line id is 0, and the presenter receives that value unchanged.
        val lineId = intent.getIntExtra(Param.LINE_ID, 0)
        val titleRes = intent.getIntExtra(TITLE_RES_EXTRA, R.string.choose_number_title)
        // Callers can reuse this screen with their own row wording; without the extra it keeps the
        // default resource.
        newNumberRes = intent.getIntExtra(
            NEW_NUMBER_RES_EXTRA,
            R.string.choose_number_new_number
        )

        findViewById<TextView>(R.id.choose_number_title).setText(titleRes)

        presenter = ChooseNumberPresenter(
            lineId,
            app.linesProvider,
            app.contactsProvider,
            navigator,
            app.permissions
        )

        registerPresenter(presenter, this)

        setupAdapter()

        findViewById<RecyclerView>(R.id.new_chat_recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = contactsAdapter
        }
        // The fast scroller is attached to the same recycler set up just above, so it scrolls the
        // contact list.
        findViewById<FastScroller>(R.id.new_chat_recycler_fastscroll).setRecyclerView(findViewById<RecyclerView>(
            R.id.new_chat_recycler
        ))

        findViewById<ImageView>(R.id.new_chat_button_clear).setOnClickListener {
            presenter.onClearSearchClick()
        }

        findViewById<ImageView>(R.id.new_chat_button_keyboard).setOnClickListener {
            presenter.onKeyboardIconClick()
        }

        val searchEditText = findViewById<EditText>(R.id.new_chat_edit_search)

        // Skip the initial value emitted on subscription
        searchEditText
            .textChanges()
            .distinctUntilChanged(io.reactivex.functions.Function<CharSequence, String> { it.toString() })
            .skip(1)
            .subscribe { presenter.onSearchTextChange(it.toString()) }

        // The listener ignores the action id and event, so any editor action sends the field's
        // current text, read at that moment. The presenter's return value becomes the "handled"
        // result.
        val listener = TextView.OnEditorActionListener { _, _, _ ->
            presenter.onDoneClick(findViewById<EditText>(R.id.new_chat_edit_search).text.toString())
        }
        findViewById<EditText>(R.id.new_chat_edit_search).setOnEditorActionListener(listener)
    }

    override fun showLine(line: Line) {
        findViewById<TextView>(R.id.new_chat_number).text =
                getString(R.string.choose_number_your_number, line.description)
    }

    override fun showContacts(contacts: List<ContactListItem>) {
        contactsAdapter.resetItems(contacts)
        findViewById<FrameLayout>(R.id.new_chat_contacts_container).setVisible()
        findViewById<TextView>(R.id.new_chat_no_contacts).setGone()
    }

    override fun showNoContacts() {
        findViewById<FrameLayout>(R.id.new_chat_contacts_container).setGone()
        findViewById<TextView>(R.id.new_chat_no_contacts).setVisible()
    }

    /**
     * The toggle icon shows the mode a tap will switch to: the dial pad is active, so the icon
     * offers the text keyboard.
     */
    override fun switchKeyboardToDial() {
        findViewById<ImageView>(R.id.new_chat_button_keyboard)
                .setImageResource(R.drawable.ic_keyboard_text)
        findViewById<EditText>(R.id.new_chat_edit_search).inputType = TYPE_CLASS_PHONE
    }

    override fun switchKeyboardToText() {
        findViewById<ImageView>(R.id.new_chat_button_keyboard)
                .setImageResource(R.drawable.ic_keyboard_dial)
        // Person-name text with capitalised words and no suggestions; the flags are combined with
        // bitwise or into one input type.
        findViewById<EditText>(R.id.new_chat_edit_search).inputType =
                TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PERSON_NAME or TYPE_TEXT_FLAG_CAP_WORDS or TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    override fun setClearButtonVisible(visible: Boolean) {
        findViewById<ImageView>(R.id.new_chat_button_clear).visibleIf(visible)
    }

    override fun clearSearchText() {
        // Setting the text to "" makes textChanges emit, so the presenter's onSearchTextChange
        // receives "" unless the field was already empty and distinctUntilChanged drops the
        // repeat.
        findViewById<EditText>(R.id.new_chat_edit_search).setText("")
    }

    override fun openNumberSelectDialog(numbers: List<PhoneNumber>) {
        NumberSelectionDialog
                .getInstance(numbers)
                .show(supportFragmentManager, NumberSelectionDialog.TAG)
    }

    /**
     * Called back from NumberSelectionDialog after a contact with several numbers was opened
     * through openNumberSelectDialog.
     */
    override fun onPhoneNumberSelected(number: PhoneNumber) {
        presenter.onPhoneNumberSelected(number)
    }

    override fun hideKeyboard() {
        inputMethodManager().hideSoftInputFromWindow(findViewById<EditText>(R.id.new_chat_edit_search).windowToken, 0)
    }

    private fun setupAdapter() {
        // Each registered lambda runs on every bind of a row of that item type. The container is
        // the inflated row view.
        contactsAdapter.register<ContactHeader>(R.layout.item_choose_number_header) { item, container, position ->
                    container.findViewById<TextView>(R.id.new_chat_text_header).text = item.title
                }

        contactsAdapter.register<NewNumber>(R.layout.item_choose_number_new_number) { item, container, position ->
                    container.findViewById<TextView>(R.id.new_chat_text_send_to).text =
                        getString(newNumberRes, item.number)
                    // Disabled rows are dimmed to 0.6 alpha and also marked disabled. The click
                    // listener still checks enabled itself, because it is attached to every row
                    // either way.
                    container.findViewById<TextView>(R.id.new_chat_text_send_to).alpha =
                            if (item.enabled) 1.0f else 0.6f
                    container.isEnabled = item.enabled
                    container.setOnClickListener {
                        if (item.enabled) {
                            presenter.onSendToNumberClick(item)
                        }
                    }
                }

        // Unsupported numbers only get a message row and no click handler.
        contactsAdapter.register<UnsupportedNumber>(R.layout.item_choose_number_unsupported) { item, container, position ->
                    container.findViewById<TextView>(R.id.new_chat_text_unsupported).text =
                            getString(R.string.choose_number_unsupported_number, item.number)
                }

        contactsAdapter.register<SearchContacts>(R.layout.item_choose_number_search_contacts) { item, container, position ->
                    container.setOnClickListener { presenter.onSearchContactsClick() }
                }

        // Both branches set the photo explicitly, so a recycled row never keeps the previous
        // contact's image. A null avatar falls back to the default drawable.
        contactsAdapter.register<Contact>(R.layout.item_choose_number_contact) { item, container, position ->
                    container.findViewById<TextView>(R.id.new_chat_text_name).text = item.name
                    val avatar = item.avatar
                    if (avatar != null) {
                        container.findViewById<CircleImageView>(R.id.new_chat_image_photo)
                                .setImage(avatar)
                    } else {
                        container.findViewById<CircleImageView>(R.id.new_chat_image_photo)
                                .setImageResource(R.drawable.avatar)
                    }

                    container.setOnClickListener { presenter.onContactClick(item) }
                }
    }

    companion object {
        /**
         * The key strings differ from the constant names, so callers must use these constants
         * rather than guessing the keys.
         */
        const val NEW_NUMBER_RES_EXTRA = "NEW_NUMBER_EXTRA"
        const val TITLE_RES_EXTRA = "TITLE_EXTRA"
    }
}
