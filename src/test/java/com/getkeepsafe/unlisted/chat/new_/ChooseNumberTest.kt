/*
 * Tests ChooseNumberActivity, which hands a chosen number back to its caller. It is opened with a
 * LINE_ID extra. On a choice it must finish with RESULT_OK and an intent carrying PHONE_NUMBER and
 * the same LINE_ID, which is what assertChosen checks. PhoneBook is a ContentProvider that answers
 * every query with the same four phone rows. A test registers it under ContactsContract.AUTHORITY
 * and grants READ_CONTACTS to get a contact list. Without those steps, only a typed number can be
 * chosen.
 */
package com.getkeepsafe.unlisted.chat.new_

import com.getkeepsafe.unlisted.ServerTest
import com.getkeepsafe.unlisted.UiSteps
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.chat.ChatFixture
import com.getkeepsafe.unlisted.chat.ChatFixture.rowWithText
import com.getkeepsafe.unlisted.chat.ChatFixture.textsOf
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The phone book a test gives the device: Ann Lee with a mobile and a work number, Bob Ray with one,
 * and a contact saved with no name.
 */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    /**
     * The uri, projection, selection and sort are all ignored, so every query returns all four
     * rows, unfiltered and in this order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone.NORMALIZED_NUMBER, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_ID)).apply {
            // Ann Lee's two rows share CONTACT_ID 1, which is how one contact gets two numbers.
            // The row with an empty display name is contact 3.
            addRow(arrayOf("Ann Lee", null, "+12125550101", "(212) 555-0101", Phone.TYPE_MOBILE, 1))
            addRow(arrayOf("Ann Lee", null, "+16465550102", "(646) 555-0102", Phone.TYPE_WORK, 1))
            addRow(arrayOf("Bob Ray", null, "+17185550103", "(718) 555-0103", Phone.TYPE_MOBILE, 2))
            addRow(arrayOf("", null, "+13475550104", "(347) 555-0104", Phone.TYPE_MOBILE, 3))
        }
    /**
     * The other operations change nothing: they return a null type and uri, and zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Choosing whom to text: a typed number, or one of a phone-book contact's numbers. */
@RunWith(RobolectricTestRunner::class)
class ChooseNumberTest : ServerTest() {
    private fun open(lineId: Int): ChooseNumberActivity = Robolectric.buildActivity(ChooseNumberActivity::class.java,
        Intent(app, ChooseNumberActivity::class.java).putExtra("LINE_ID", lineId)).setup().get()

    /**
     * Reads back what the screen passed to setResult before finishing.
     */
    private fun assertChosen(screen: Activity, number: String, lineId: Int) {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(number, shadowOf(screen).resultIntent.getStringExtra("PHONE_NUMBER"))
        assertEquals(lineId, shadowOf(screen).resultIntent.getIntExtra("LINE_ID", 0))
    }

    @Test
    fun withoutContactsATypedNumberIsOfferedAndChosen() {
        val line = ChatFixture.newLine(app, "typed@example.com")
        val screen = open(line.id)
        val list = screen.findViewById<RecyclerView>(R.id.new_chat_recycler)
        // No contacts permission: only the prompt to search contacts.
        UiSteps.until("the search-contacts prompt") { list.childCount == 1 && textsOf(list, R.id.new_chat_text_name).isEmpty() }

        screen.findViewById<EditText>(R.id.new_chat_edit_search).setText("+44 20 7946 0958")
        // This international number brings up the unsupported-number row rather than an offer.
        UiSteps.until("the unsupported number") { textsOf(list, R.id.new_chat_text_unsupported).isNotEmpty() }

        screen.findViewById<EditText>(R.id.new_chat_edit_search).setText("212 555 0199")
        // The offer is built from the same string resource with the number as (212) 555-0199, so
        // the typed 212 555 0199 must be reformatted to match.
        val offer = screen.getString(R.string.choose_number_new_number, "(212) 555-0199")
        UiSteps.until("the typed number") { rowWithText(list, offer) != null }
        rowWithText(list, offer)!!.performClick()

        // The returned number is in E.164 form, +12125550199, not as it was typed.
        assertChosen(screen, "+12125550199", line.id)
    }

    @Test
    fun aContactWithTwoNumbersAsksWhichOne() {
        val line = ChatFixture.newLine(app, "contacts@example.com")
        // Registering PhoneBook under the contacts authority makes the screen's contact queries
        // hit the four rows above.
        Robolectric.buildContentProvider(PhoneBook::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = open(line.id)
        val list = screen.findViewById<RecyclerView>(R.id.new_chat_recycler)
        // Four rows give three names, since Ann's two numbers make one entry. The nameless contact
        // comes first with an empty header, so the headers read "", A, B.
        UiSteps.until("the contacts") { textsOf(list, R.id.new_chat_text_name) == listOf("", "Ann Lee", "Bob Ray") }
        assertEquals(listOf("", "A", "B"), textsOf(list, R.id.new_chat_text_header))

        screen.findViewById<EditText>(R.id.new_chat_edit_search).setText("Ann")
        // PhoneBook returns every row for every query, so narrowing to Ann Lee is the screen's own
        // filtering.
        UiSteps.until("the search result") { textsOf(list, R.id.new_chat_text_name) == listOf("Ann Lee") }
        rowWithText(list, "Ann Lee")!!.performClick()

        UiSteps.until("the number dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Mobile comes before work.
        dialog.listView.performItemClick(null, 1, 1)

        // With mobile first, index 1 of the dialog list is the work number +16465550102.
        assertChosen(screen, "+16465550102", line.id)
    }
}
