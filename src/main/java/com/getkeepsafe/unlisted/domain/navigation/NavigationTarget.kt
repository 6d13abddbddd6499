/*
 * Describes a navigation request: an optional Screen plus a mutable map of named parameters. Each
 * withParam overload stores its value under the key and replaces any earlier value for that key.
 * It then returns the same instance, so calls can be chained. Only String, Long, Int, Boolean and
 * ArrayList<String> values can be added this way, but the public map itself holds Any?.
 */
package com.getkeepsafe.unlisted.domain.navigation

/*
 * Used to navigate to another screen.
 */
open class NavigationTarget(val screen: Screen? = null) {
    val params = hashMapOf<String, Any?>()

    fun withParam(key: String, value: String): NavigationTarget {
        params[key] = value

        return this
    }

    fun withParam(key: String, value: Long): NavigationTarget {
        params[key] = value

        return this
    }

    fun withParam(key: String, value: Int): NavigationTarget {
        params[key] = value

        return this
    }

    fun withParam(key: String, value: Boolean): NavigationTarget {
        params[key] = value

        return this
    }

    fun withParam(key: String, value: ArrayList<String>): NavigationTarget {
        params[key] = value

        return this
    }
}
