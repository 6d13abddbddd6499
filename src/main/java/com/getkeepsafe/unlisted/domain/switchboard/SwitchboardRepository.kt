/*
 * Declares a Completable load alongside synchronous experiment and feature lookups, an experiment
 * listing, and overrides that can be set or cleared.
 */
package com.getkeepsafe.unlisted.domain.switchboard

import io.reactivex.Completable

interface SwitchboardRepository {
    fun load(userData: Map<String, String> = mapOf()): Completable

    fun isPartOfExperiment(name: String): Boolean
    fun isFeatureActive(name: String): Boolean

    fun getExperiments(): List<SwitchboardExperiment>
    fun override(name: String, isActive: Boolean)
    fun clearOverrides()
}
