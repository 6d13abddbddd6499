/*
 * Drives an email-management screen: onStart loads the user's addresses from emailProvider and
 * gives the view the primary address plus the rest. Making an address primary, deleting one or
 * adding one each reload the list once the call completes, so the view shows the provider's state
 * after every change. Resending verification does not reload. Every subscription goes into the
 * presenter's disposables.
 */
package com.getkeepsafe.unlisted.hub

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.email.EmailProvider
import com.getkeepsafe.unlisted.domain.email.model.Email
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

class EmailPresenter(
        private val userProvider: UserProvider,
        private val emailProvider: EmailProvider
) : Presenter<EmailView>() {

    override fun onStart() {
        super.onStart()
        refreshEmails()
    }

    fun refreshEmails() {
        val disposable = emailProvider.getEmails()
                .subscribeInBackground {
                    // If view is null when the result arrives, the result is dropped.
                    view?.let { view ->
                        val primary = it.find { it.isPrimary }
                        val other = it.filter { !it.isPrimary }
                        view.setData(primary, other)
                    }
                }

        disposables.add(disposable)
    }

    fun resendVerification(email: Email) {
        // No callback is given here, so the list is not refreshed after a resend.
        disposables.add(emailProvider.resendVerification(email).subscribeInBackground())
    }

    fun makePrimary(email: Email) {
        val disposable = emailProvider.makePrimary(email)
                .subscribeInBackground {
                    refreshEmails()
                }

        disposables.add(disposable)
    }

    fun deleteEmail(email: Email) {
        val disposable = emailProvider.delete(email)
                .subscribeInBackground {
                    refreshEmails()
                }

        disposables.add(disposable)
    }

    fun addEmail(newEmail: String) {
        val disposable = emailProvider.addNew(newEmail)
                .subscribeInBackground { refreshEmails() }

        disposables.add(disposable)
    }
}
