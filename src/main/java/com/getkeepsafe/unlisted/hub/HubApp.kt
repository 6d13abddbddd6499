/*
 * One listed app: resource ids for its icon, name and description, plus its package name.
 */
package com.getkeepsafe.unlisted.hub

data class HubApp (
        val icon: Int,
        val appName: Int,
        val description: Int,
        val pkg: String
)
