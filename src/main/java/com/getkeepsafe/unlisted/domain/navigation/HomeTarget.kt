/*
 * A navigation target with no Screen set; the onboarding flag is false when omitted.
 */
package com.getkeepsafe.unlisted.domain.navigation

class HomeTarget(val startWithNumberOnboarding: Boolean = false): NavigationTarget()
