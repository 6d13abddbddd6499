/*
 * Decides where the app goes after launch. On start it checks login: a logged-out user goes to the
 * welcome screen, while a logged-in user is authenticated with Firebase, synced first if no sync
 * has happened yet, and then passed to afterSync. afterSync waits for the switchboard, then reads
 * the first plans emission and the lines to choose between an immediate jump home and a faded
 * transition home. The first line's theme is applied only after a first sync.
 */
package com.getkeepsafe.unlisted.splash

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.HomeTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.pair
import com.getkeepsafe.unlisted.domain.switchboard.SwitchboardProvider
import com.getkeepsafe.unlisted.domain.sync.model.SyncEvent
import com.getkeepsafe.unlisted.domain.sync.repository.SyncRepository
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground
import io.reactivex.rxkotlin.Singles
import timber.log.Timber
import java.util.Date

class SplashPresenter(
        private val navigator: Navigator,
        private val userProvider: UserProvider,
        private val linesProvider: LinesProvider,
        private val syncRepository: SyncRepository,
        private val switchboardProvider: SwitchboardProvider
) : Presenter<SplashView>() {

    override fun onStart() {
        disposables.add(userProvider.isLoggedIn()
                .subscribe({
                    when {
                        it -> userIsLoggedIn()
                        else -> userIsNotLoggedIn()
                    }
                }, {
                    Timber.e(it, "Error observing is logged in")
                }))
    }

    private fun userIsLoggedIn() {
        userProvider.authenticateFirebase().subscribeInBackground {
            syncRepository.isFirstSync().subscribeInBackground {
                if (it) {
                    syncRepository.sync()
                    // Only the first SYNC_ENDED event counts; if the event stream ends without
                    // one, firstOrError emits an error instead.
                    val singleSync = syncRepository.getSyncEvents().filter { it == SyncEvent.SYNC_ENDED }.firstOrError()
                    singleSync.subscribeInBackground {
                        afterSync(true)
                    }
                } else {
                    afterSync(false)
                }
            }
        }
    }

    private fun afterSync(applyTheme: Boolean) {
        val loadSwitchboard = switchboardProvider.load()
        val firstPlan = linesProvider.getPlans().firstOrError()
        val lines = linesProvider.getLinesSimple()

        // Ensure switchboard is loaded before proceeding
        loadSwitchboard
                .andThen(Singles.pair(firstPlan, lines)).subscribeInBackground { (plan, lines) ->
                    val now = Date()
                    // Home opens without a fade when there are no lines and no plan is tied to a
                    // line or already open. For example, an empty plan list makes all() true, and
                    // so does a single plan with a null lineId that opens tomorrow.
                    if (lines.isEmpty() && plan.all { it.lineId == null && (it.next_opening_at == null || it.next_opening_at?.after(now) == true) }) {
                        navigator.navigateTo(HomeTarget()).closeCurrent()
                    } else {
                        linesProvider.getLines().firstOrError().subscribeInBackground {
                            // The theme and selected line are set only after a first sync, and
                            // only when at least one line exists.
                            if (it.isNotEmpty() && applyTheme) {
                                val firstLine = it.first()
                                // A null color skips the theme, but the line is still selected.
                                firstLine.line.color?.run { view?.applyTheme(this) }
                                linesProvider.setSelectedLine(firstLine.line)
                            }
                            navigator.navigateTo(HomeTarget()).withFadeAnimation().closeCurrentAfterTransition()
                        }
                    }

                }
    }

    private fun userIsNotLoggedIn() = navigator.navigateTo(Screen.WELCOME).closeCurrent()
}
