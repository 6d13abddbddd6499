/*
 * A navigation target with no Screen set that carries a url; the title stays null unless given.
 */
package com.getkeepsafe.unlisted.domain.navigation

class WebPageTarget(val url: String, val title: String? = null): NavigationTarget()
