/*
 * Holds one place found by a search: an address and its coordinates.
 */
package com.getkeepsafe.unlisted.domain.location.model

data class Place(
        val address: String,
        val lattitude: Double,
        val longitude: Double
)
