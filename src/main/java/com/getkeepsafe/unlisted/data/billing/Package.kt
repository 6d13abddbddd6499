package com.getkeepsafe.unlisted.data.billing

/**
 * Theme "packages" allow downloadable themes to be grouped together.
 */
class Package constructor(val id: String?, val name: String, val description: String? = null)
