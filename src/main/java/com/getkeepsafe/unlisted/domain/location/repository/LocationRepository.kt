/*
 * Declares place search by free text, returning a Single list; maxResults is 10 when omitted.
 */
package com.getkeepsafe.unlisted.domain.location.repository

import com.getkeepsafe.unlisted.domain.location.model.Place
import io.reactivex.Single

/**
 * Provides locations operations.
 */
interface LocationRepository {
    fun findPlaces(search: String, maxResults: Int = 10): Single<List<Place>>
}
