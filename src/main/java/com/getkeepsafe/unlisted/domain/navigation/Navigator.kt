package com.getkeepsafe.unlisted.domain.navigation

import io.reactivex.Observable

interface Navigator {
    /*
     * Navigate to another screen.
     */
    fun navigateTo(target: NavigationTarget): Navigator

    /*
     * Navigate to another screen for result
     */
    fun navigateForResult(target: NavigationTarget): Navigator

    /*
     * Navigate to another screen for result
     */
    fun navigateForResult(target: Screen): Navigator

    /*
     * Navigate to another screen.
     */
    fun navigateTo(target: Screen): Navigator = navigateTo(NavigationTarget(target))

    /*
     * Close the current screen with a result.
     */
    fun closeWithResult(result: Map<String, Any?>): Navigator

    /*
     * Close the current screen with no result.
     */
    fun closeWithNoResult(): Navigator

    /*
     * Close the current screen.
     */
    fun closeCurrent(): Navigator

    /*
     * Close the current screen after the transition.
     */
    fun closeCurrentAfterTransition(): Navigator

    /*
     * The next navigation command will use a fade transition animation.
     */
    fun withFadeAnimation(): Navigator

    /*
     * Listen for a screen result
     */
    fun listenForResult(target: NavigationTarget): Observable<ScreenResult>

    /*
     * Listen for a screen result for a screen
     */
    fun listenForResult(screen: Screen): Observable<ScreenResult>
}
