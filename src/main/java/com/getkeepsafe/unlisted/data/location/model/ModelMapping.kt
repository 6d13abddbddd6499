/*
 * Converts an Android Address into a Place from its first address line and its coordinates.
 */
package com.getkeepsafe.unlisted.data.location.model

import android.location.Address

import com.getkeepsafe.unlisted.domain.location.model.Place

fun Address.asPlace(): Place =
        Place(getAddressLine(0), latitude, longitude)
