/*
 * A navigation target with no Screen set that names one PlayStoreApp.
 */
package com.getkeepsafe.unlisted.domain.navigation

class PlayStoreTarget(val app: PlayStoreApp): NavigationTarget()
