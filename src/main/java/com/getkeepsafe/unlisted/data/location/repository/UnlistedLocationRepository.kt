/*
 * Looks up places for free-text search through the platform Geocoder and converts each returned
 * Address into a Place. The blocking lookup is wrapped in a Single, so it runs only when the
 * Single is subscribed.
 */
package com.getkeepsafe.unlisted.data.location.repository

import android.content.Context
import android.location.Geocoder

import com.getkeepsafe.unlisted.data.location.model.asPlace
import com.getkeepsafe.unlisted.domain.location.model.Place
import com.getkeepsafe.unlisted.domain.location.repository.LocationRepository

import io.reactivex.Single

class UnlistedLocationRepository(private val context: Context) : LocationRepository {

    private val geocoder = Geocoder(context)

    override fun findPlaces(search: String, maxResults: Int): Single<List<Place>> = Single.fromCallable {
        // orEmpty turns a null geocoder result into an empty list. An exception thrown by the
        // lookup reaches subscribers as an error.
        geocoder.getFromLocationName(search, maxResults).orEmpty().map { it.asPlace() }
    }

}
