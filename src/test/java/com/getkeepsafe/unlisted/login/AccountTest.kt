/*
 * Drives the account flows against the test server: creating an account from the welcome screen,
 * and logging in by e-mail and access code. welcome() clears the shared database and checks that
 * the launcher opens WelcomeActivity; follow() clicks a button, checks which activity the click
 * started and launches it. Each successful flow ends at SplashActivity logged in; each refusal
 * shows an error on the input and starts nothing.
 */
package com.getkeepsafe.unlisted.login

import com.getkeepsafe.unlisted.ServerTest
import android.app.Activity
import android.widget.EditText
import com.getkeepsafe.unlisted.Launcher
import com.getkeepsafe.unlisted.TestBackend
import com.getkeepsafe.unlisted.UiSteps
import com.getkeepsafe.unlisted.home.MainActivity
import com.getkeepsafe.unlisted.io
import com.getkeepsafe.unlisted.login.standardlogin.EnterEmailActivity
import com.getkeepsafe.unlisted.login.standardlogin.VerifyAccessActivity
import com.getkeepsafe.unlisted.splash.SplashActivity
import com.google.android.material.textfield.TextInputLayout
import com.unlistedmobile.unlisted.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Welcome -> create account, and welcome -> e-mail -> access code -> log in, each ending at the
 * splash screen logged in; with the server's refusals (account exists, wrong code).
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {
    /**
     * Clearing tables first leaves no account from earlier tests, so the launcher lands on the
     * welcome screen.
     */
    private fun welcome(): Activity {
        io { app.database.clearAllTables() } // one database per process
        return Launcher.start().also { assertTrue(it is WelcomeActivity) }
    }

    /**
     * Fails at once if the click starts a different activity than expected.
     */
    private fun <A : Activity> follow(from: Activity, button: Int, expected: Class<A>): A {
        from.findViewById<android.view.View>(button).performClick()
        val intent = UiSteps.nextStarted()
        assertEquals(expected.name, intent.component!!.className)
        return UiSteps.launch(intent)
    }

    private fun createAccount(email: String): CreateAccountActivity {
        val create = follow(welcome(), R.id.onboarding_button_get_started, CreateAccountActivity::class.java)
        create.findViewById<EditText>(R.id.create_account_textview_email).setText(email)
        create.findViewById<android.view.View>(R.id.create_account_button_create_account).performClick()
        return create
    }

    @Test
    fun createAccountLogsInAndGoesHome() {
        val create = createAccount("new@example.com")

        // A new account moves on to the splash screen and closes the create screen.
        assertEquals(SplashActivity::class.java.name, UiSteps.nextStarted().component!!.className)
        assertTrue(create.isFinishing)
        assertTrue(app.userRepository.authToken()!!.isNotBlank())
        // Started again from the launcher, the app is now past the welcome screen.
        assertTrue(Launcher.start() is MainActivity)
    }

    @Test
    fun logInWithTheAccessCodeSentByEmail() {
        val email = "back@example.com"
        // The account is made and then logged out, so the flow below has to log it in again.
        app.userProvider.signup(email).blockingAwait()
        io { app.userProvider.logout().blockingAwait() }
        assertFalse(app.userProvider.isLoggedIn().blockingGet())

        val enterEmail = follow(welcome(), R.id.onboarding_button_login, EnterEmailActivity::class.java)
        enterEmail.findViewById<EditText>(R.id.enter_email_edit_email).setText(email)
        val verify = follow(enterEmail, R.id.enter_email_button_next, VerifyAccessActivity::class.java)
        // The code is read from the test backend, as the user would read it in the e-mail.
        verify.findViewById<EditText>(R.id.access_code_edit_text_access_code).setText(TestBackend.accessCode(email))
        verify.findViewById<android.view.View>(R.id.access_code_button_login).performClick()

        assertEquals(SplashActivity::class.java.name, UiSteps.nextStarted().component!!.className)
        assertTrue(verify.isFinishing)
        assertTrue(app.userProvider.isLoggedIn().blockingGet())
        // After login the account's primary address is the one typed in.
        assertEquals(email, io { app.emailProvider.getEmails().blockingFirst() }.single { it.isPrimary }.address)
    }

    @Test
    fun signingUpWithAnAddressInUseSaysTheAccountExists() {
        // The address is taken and then logged out, so the signup below meets an existing account.
        app.userProvider.signup("taken@example.com").blockingAwait()
        io { app.userProvider.logout().blockingAwait() }

        val create = createAccount("taken@example.com")

        val input = create.findViewById<TextInputLayout>(R.id.create_account_textinput_email)
        UiSteps.until("the account-exists error") { input.error != null }
        assertEquals(create.getString(R.string.create_account_account_exists), input.error.toString())
        // No next activity was started, and the app stays logged out.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(app.userProvider.isLoggedIn().blockingGet())
    }

    @Test
    fun aWrongAccessCodeIsRefused() {
        val email = "wrong@example.com"
        app.userProvider.signup(email).blockingAwait()
        io { app.userProvider.logout().blockingAwait() }
        app.userProvider.requestAccessCode(email).blockingAwait()
        val code = TestBackend.accessCode(email)
        // Adds 1 modulo 1,000,000 and pads to six digits, so the result always differs from the
        // real code: "000123" becomes "000124" and "999999" becomes "000000".
        val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        // Opened directly, since the code was already requested through the provider above.
        val verify = UiSteps.launch<VerifyAccessActivity>(android.content.Intent(app, VerifyAccessActivity::class.java))
        verify.findViewById<EditText>(R.id.access_code_edit_text_access_code).setText(wrong)
        verify.findViewById<android.view.View>(R.id.access_code_button_login).performClick()

        val input = verify.findViewById<TextInputLayout>(R.id.access_code_textinput_access_code)
        UiSteps.until("the wrong-code error") { input.error != null }
        assertEquals(verify.getString(R.string.access_code_error_wrong_access_code), input.error.toString())
        assertNull(shadowOf(app).nextStartedActivity)
        // A wrong code starts nothing and leaves the user logged out.
        assertFalse(app.userProvider.isLoggedIn().blockingGet())
    }
}
