/*
 * Serializable phone number offered for selection, with a display name, location text, coordinates
 * and a local flag.
 */
package com.getkeepsafe.unlisted.domain.lines.model

import java.io.Serializable

data class AvailableLine(
        val friendly_name: String,
        val phone_number: String,
        val location: String,
        val latitude: Double,
        val longitude: Double,
        val local: Boolean
): Serializable
