/*
 * Drives the hub and its e-mail, help, support and log-out screens against the test server. Most
 * tests start from hub(), which clears the shared database, signs up a new account and builds
 * HubActivity. The e-mail test clicks rows and picks from the shadow alert dialog's menu through
 * command(), then checks the result on both the screen and the server through serverEmails().
 * Verification links and other server events are read back from TestBackend.log.
 */
package com.getkeepsafe.unlisted.hub

import com.getkeepsafe.unlisted.ServerTest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.data.lines.api.LinesApi
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.login.WelcomeActivity
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/** The hub: e-mail addresses, help pages, support e-mail and log out. */
@RunWith(RobolectricTestRunner::class)
class HubTest : ServerTest() {
    /**
     * Tables are cleared before signup, so the new account's rows are the only ones present.
     */
    private fun hub(email: String): HubActivity {
        io { app.database.clearAllTables() } // one database per process
        app.userProvider.signup(email).blockingAwait()
        return Robolectric.buildActivity(HubActivity::class.java).setup().get()
    }

    /** The texts left, as the account's credits (read as the Firebase user) first give them. */
    private fun texts(): Int {
        // Takes only the first credits value and waits on the AtomicReference until the subscriber
        // sets it, so the result is the value first given.
        val credits = AtomicReference<Credits>()
        app.userProvider.getCredits().take(1).subscribe { credits.set(it) }
        return UiSteps.await("the credits") { credits.get() }.textCredits
    }

    /**
     * Maps each address to whether it is primary, as the provider reports it.
     */
    private fun serverEmails() = app.emailProvider.getEmails().blockingFirst().associate { it.address to it.isPrimary }

    /** Taps the address and picks [command] from its menu. */
    private fun command(activity: EmailActivity, address: String, command: Int) {
        UiSteps.click(activity.window.decorView, address)
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Finds the menu item whose text matches the command's string and clicks it by index.
        shadowOf(menu).clickOnItem(shadowOf(menu).items.indexOf(activity.getText(command)))
    }

    @Test
    fun emailAddressesAddResendMakePrimaryDelete() {
        val hub = hub("me@example.com")
        UiSteps.click(hub.window.decorView, hub.getString(R.string.hub_account_email_title))
        val intent = UiSteps.nextStarted()
        // The controller is kept so the screen's lifecycle can be cycled after the link is
        // followed.
        val controller = Robolectric.buildActivity(EmailActivity::class.java, intent).setup()
        val emails = controller.get()
        val root = emails.window.decorView
        UiSteps.await("the primary address") { UiSteps.find(root, "me@example.com") }

        UiSteps.click(root, emails.getString(R.string.hub_email_button_add))
        val add = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Typed with spaces around it; the row and the server both show the bare address, so the
        // input is trimmed.
        add.findViewById<EditText>(R.id.dialog_input_text).setText(" other@example.com ")
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        UiSteps.await("the added address") { UiSteps.find(root, "other@example.com") }
        assertTrue(UiSteps.find(root, emails.getString(R.string.hub_email_status_unverified)) != null)
        assertEquals(mapOf("me@example.com" to true, "other@example.com" to false), serverEmails())

        // Each verification e-mail appears in the backend log with its link after ": ".
        val links = { TestBackend.log.filter { it.startsWith("verification link for other@example.com") } }
        command(emails, "other@example.com", R.string.hub_email_command_resend)
        // Two links: one sent when the address was added, one from the resend.
        UiSteps.until("a second verification e-mail") { links().size == 2 }

        // The user follows the link in the e-mail and comes back to the screen.
        URL(links().last().substringAfter(": ")).readBytes()
        // Cycling the lifecycle lets the screen load the addresses again and pick up the new
        // status.
        controller.pause().stop().start().resume()
        UiSteps.until("the address shown verified") {
            (UiSteps.find(root, "other@example.com")?.parent as View?)?.findViewById<View>(R.id.item_list_email_status)?.visibility == View.GONE
        }
        command(emails, "other@example.com", R.string.hub_email_command_make_primary)
        UiSteps.until("the new primary address listed first") {
            // The new primary must sit before the old one in the list: its index is at least 0 and
            // below the old address's index.
            Launcher.texts(root).let { it.indexOf("other@example.com") in 0 until it.indexOf("me@example.com") }
        }
        assertEquals(true, serverEmails()["other@example.com"])

        command(emails, "me@example.com", R.string.hub_email_command_delete)
        UiSteps.until("the old address removed") { UiSteps.find(root, "me@example.com") == null }
        // Deleting the old primary leaves only the new one, which is primary.
        assertEquals(mapOf("other@example.com" to true), serverEmails())
    }

    @Test
    fun anInvalidAddressIsNotAdded() {
        val hub = hub("valid@example.com")
        val emails = Robolectric.buildActivity(EmailActivity::class.java, Intent(hub, EmailActivity::class.java)).setup().get()
        UiSteps.click(emails.window.decorView, emails.getString(R.string.hub_email_button_add))
        val add = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        add.findViewById<EditText>(R.id.dialog_input_text).setText("not an address")
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emails.getString(R.string.hub_email_error_invalid), ShadowToast.getTextOfLatestToast())
        // The dialog stays open with the bad input, and the server keeps just the signup address.
        assertTrue(add.isShowing)
        assertEquals(setOf("valid@example.com"), serverEmails().keys)
    }

    @Test
    fun helpPagesAndSupportEmail() {
        val hub = hub("help@example.com")
        val root = hub.window.decorView
        val pages = listOf(R.string.hub_help_item_faq to HubPresenter.URL_FAQ,
                R.string.hub_help_item_pp to HubPresenter.URL_PP, R.string.hub_help_item_tos to HubPresenter.URL_TOS)
        // The help rows are at the end of the list.
        UiSteps.await("the hub list") { UiSteps.find(root, hub.getString(R.string.hub_account_item_logout)) }
        // Position 9 brings the help rows at the end of the list into view before their titles are
        // clicked.
        hub.findViewById<RecyclerView>(R.id.hub_recycler_view).scrollToPosition(9)
        // Each help row opens WebActivity with its url and its title as extras, and the web view
        // loads that url.
        for ((title, url) in pages) {
            UiSteps.click(root, hub.getString(title))
            val page = UiSteps.nextStarted()
            assertEquals(WebActivity::class.java.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("url"))
            assertEquals(hub.getString(title), page.getStringExtra("title"))
            val web = UiSteps.launch<WebActivity>(page)
            assertEquals(url, shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        }

        // The last page loads and a link on it leads to a second one, as the web view reports them:
        // no error shows over the pages. A mail link goes to a mail app and is not loaded.
        val web = Robolectric.buildActivity(WebActivity::class.java, WebActivity.intent(hub, HubPresenter.URL_TOS, "")).setup().get()
        val view = web.findViewById<android.webkit.WebView>(R.id.web_view)
        // Reports a full load twice: the first page and then the page its link leads to.
        repeat(2) {
            shadowOf(view).webChromeClient.onProgressChanged(view, 100)
            shadowOf(view).webViewClient.onPageFinished(view, HubPresenter.URL_TOS)
        }
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.GONE, web.findViewById<View>(R.id.textview_error).visibility)
        // Returning true means the web view does not load the mail link; a chooser is started in
        // its place.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "mailto:help@example.com"))
        assertEquals(Intent.ACTION_CHOOSER, UiSteps.nextStarted().action)

        UiSteps.click(root, hub.getString(R.string.hub_help_item_support))
        val mail = UiSteps.nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The support e-mail's body includes the user's id so a reply can find the account.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("ID: ${app.userProvider.userId()}"))
    }

    @Test
    fun logOutReturnsToWelcomeAndForgetsTheAccount() {
        UiSteps.accountWithLines("leave@example.com", 1)
        // Grants 5 extra texts straight through the lines API, so the account holds 10 + 5 = 15.
        app.retrofit.create(LinesApi::class.java).addEmployeeCredit("texts", 5).blockingFirst()
        UiSteps.signInToFirebase()
        UiSteps.until("the granted texts") { texts() == 15 }
        val hub = Robolectric.buildActivity(HubActivity::class.java).setup().get()

        UiSteps.click(hub.window.decorView, hub.getString(R.string.hub_account_item_logout))

        val welcome = UiSteps.nextStarted()
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // The welcome screen clears the task, so nothing of the old account is left behind it.
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(hub.isFinishing)
        assertFalse(app.userProvider.isLoggedIn().blockingGet())
        assertTrue(io { app.database.userDao().getLines() }.isEmpty())
        // A blank token counts the same as none.
        assertNull(app.userRepository.authToken()?.takeIf { it.isNotBlank() })
        // Started again, the app shows the welcome screen.
        assertTrue(Launcher.start() is WelcomeActivity)
        // The next account's credits are its own.
        app.userProvider.signup("next@example.com").blockingAwait()
        UiSteps.signInToFirebase()
        // The next account sees 10, its own starting texts, not the 15 left from the old one.
        assertEquals(10, texts())
    }
}
