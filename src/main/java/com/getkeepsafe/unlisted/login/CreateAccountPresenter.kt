package com.getkeepsafe.unlisted.login

import android.util.Patterns
import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.user.api.AccountAPI
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground
import retrofit2.HttpException
import timber.log.Timber

/**
 * Checks the e-mail address, signs the user up and reports progress and errors to the view.
 */
class CreateAccountPresenter(
        private val userProvider: UserProvider,
        private val analytics: Analytics
) : Presenter<CreateAccountView>() {

    /**
     * Any edit clears the shown error; the create button is on only while some text is entered.
     */
    fun onEmailChanged(email: String) {
        view?.hideErrors()
        view?.setNextButtonEnabled(email.isNotBlank())
    }

    /**
     * The address is trimmed and checked before signing up. A successful signup leaves the user
     * logged in, and the splash screen takes it from there.
     */
    fun onCreateAccountClicked(email: String) {
        val address = email.trim()
        // An address that fails the pattern never reaches the server, and no loading indicator is
        // shown for it.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            view?.showInvalidEmailError()
            return
        }

        view?.hideErrors()
        view?.showLoadingIndicator()
        // Kept in disposables so the signup is dropped with the presenter. The view may be gone by
        // then, hence the null-safe calls.
        disposables.add(userProvider.signup(address).subscribeInBackground({
            analytics.track(AnalyticsEvents.SIGNUP_EMAIL_SUCCESS)
            view?.hideLoadingIndicator()
            view?.redirectToSplash()
        }, {
            Timber.e(it, "Signup failed")
            view?.hideLoadingIndicator()
            // Only an HTTP response with this code counts as an existing account. Every other
            // failure shows its own message, or its toString when it has none.
            if (it is HttpException && it.code() == AccountAPI.CREATE_ACCOUNT_RESPONSE_ACCOUNT_EXISTS) {
                view?.showAccountExistsError()
            } else {
                view?.showError(it.localizedMessage ?: it.toString())
            }
        }))
    }
}
