/*
 * Backs the hub screen: on start it fetches the user's emails and gives the view the primary
 * address along with a fixed list of four apps. Click handlers pass through to the navigator. They
 * open the email screen, web pages for the privacy policy, terms and FAQ, or a support email built
 * from the user id. Logout waits for the provider's logout callback before moving to the welcome
 * screen and closing the current one.
 */
package com.getkeepsafe.unlisted.hub

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.email.EmailProvider
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.navigation.SupportEmailTarget
import com.getkeepsafe.unlisted.domain.navigation.WebPageTarget
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.util.APPLOCK_PACKAGE_NAME
import com.getkeepsafe.unlisted.util.BROWSER_PACKAGE_NAME
import com.getkeepsafe.unlisted.util.PHOTOS_PACKAGE_NAME
import com.getkeepsafe.unlisted.util.VPN_PACKAGE_NAME
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.unlistedmobile.unlisted.R

class HubPresenter(
        private val navigator: Navigator,
        private val userProvider: UserProvider,
        private val emailProvider: EmailProvider
) : Presenter<HubView>() {
    companion object {
        /**
         * Fixed catalog shared by all instances; its order is the order the view receives.
         */
        private val apps = listOf(
                HubApp(
                        icon = R.drawable.ic_launcher_photos,
                        appName = R.string.hub_apps_photos_name,
                        description = R.string.hub_apps_photos_description,
                        pkg = PHOTOS_PACKAGE_NAME
                ),
                HubApp(
                        icon = R.drawable.ic_launcher_vpn,
                        appName = R.string.hub_apps_vpn_name,
                        description = R.string.hub_apps_vpn_description,
                        pkg = VPN_PACKAGE_NAME
                ),
                HubApp(
                        icon = R.drawable.ic_launcher_browser,
                        appName = R.string.hub_apps_browser_name,
                        description = R.string.hub_apps_browser_description,
                        pkg = BROWSER_PACKAGE_NAME
                ),
                HubApp(
                        icon = R.drawable.ic_launcher_app_lock,
                        appName = R.string.hub_apps_applock_name,
                        description = R.string.hub_apps_applock_description,
                        pkg = APPLOCK_PACKAGE_NAME
                )
        )

        /**
         * Addresses for the help web pages, each paired with a title looked up through the view.
         */
        const val URL_PP = "https://www.hubsite.example/privacy"
        const val URL_TOS = "https://www.hubsite.example/terms"
        const val URL_FAQ = "https://app.hubsite.example/help.html"
    }

    override fun onStart() {
        super.onStart()
        val disposable = emailProvider.getEmails()
                .subscribeInBackground {
                    // With no primary address the view gets an empty string instead of null; a
                    // null view drops the result.
                    view?.setData(it.find { it.isPrimary }?.address ?: "", apps)
                }

        disposables.add(disposable)
    }

    fun onEmailClicked() {
        navigator.navigateTo(Screen.HUB_EMAIL)
    }

    fun onLogoutClicked(){
        // Navigation runs only inside the callback, after logout completes.
        userProvider.logout().subscribeInBackground {
            navigator.navigateTo(Screen.WELCOME).closeCurrent()
        }
    }

    fun onPPClicked(){
        // If view is null, the page title passed to WebPageTarget is null.
        navigator.navigateTo(WebPageTarget(URL_PP, view?.getString(R.string.hub_help_item_pp)))
    }

    fun onTOSClicked(){
        navigator.navigateTo(WebPageTarget(URL_TOS, view?.getString(R.string.hub_help_item_tos)))
    }

    fun onFAQClicked(){
        navigator.navigateTo(WebPageTarget(URL_FAQ, view?.getString(R.string.hub_help_item_faq)))
    }

    fun onSupportClicked(){
        // Passes the current user id with a fixed English string rather than a string resource.
        navigator.navigateTo(SupportEmailTarget(userProvider.userId(), "Help required"))
    }
}
