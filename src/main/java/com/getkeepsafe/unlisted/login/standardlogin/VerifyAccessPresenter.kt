/*
 * Drives the access-code screen. Each click first shows a progress state on the view, then runs a
 * UserProvider request on the io scheduler and handles its result on the main thread.
 * Subscriptions are added to the disposables inherited from Presenter. Every view call goes
 * through view?., so when no view is attached the UI updates are skipped.
 */
package com.getkeepsafe.unlisted.login.standardlogin

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.navigation.UnlistedNavigator
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class VerifyAccessPresenter(
        private val userProvider: UserProvider,
        private val navigator: UnlistedNavigator
) : Presenter<VerifyAccessView>() {

    /**
     * Login has two steps: login(accessCode) must complete first, and then authenticateFirebase
     * runs. Only when both succeed does it navigate to SPLASH and close the current screen. A
     * failure in either step shows the same wrong-code error.
     */
    fun onVerifyClick(accessCode: String) {
        view?.showLoginProgressIndicator()
        disposables.add(userProvider
            .login(accessCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                    onError = {
                        view?.hideLoginProgressIndicator()
                        view?.showIncorrectCodeError()
                    },
                    onComplete = {
                        userProvider.authenticateFirebase().subscribeInBackground({
                            view?.hideLoginProgressIndicator()
                            navigator.navigateTo(Screen.SPLASH).closeCurrent()
                        }, {
                            view?.hideLoginProgressIndicator()
                            view?.showIncorrectCodeError()
                        })
                    }
            ))
    }

    /**
     * A successful resend only clears the progress state, and no confirmation is shown.
     */
    fun onResendClick() {
        view?.showResendProgressIndicator()
        disposables.add(userProvider
                .resendAccessCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view?.hideResendProgressIndicator()
                            view?.showResendCodeError()
                        },
                        onComplete = {
                            view?.hideResendProgressIndicator()
                        }))

    }
}
