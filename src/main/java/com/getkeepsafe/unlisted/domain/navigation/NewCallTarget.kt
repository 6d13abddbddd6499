/*
 * A navigation target with no Screen set that carries a phone number string.
 */
package com.getkeepsafe.unlisted.domain.navigation

class NewCallTarget(val number: String): NavigationTarget()
