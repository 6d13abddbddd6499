/*
 * A navigation target with no Screen set; errorMessage may be null and has a default when omitted.
 */
package com.getkeepsafe.unlisted.domain.navigation

class SupportEmailTarget(val trackingId: String, val subject: String, val errorMessage: String? = ""): NavigationTarget()
