/*
 * Forwards each call unchanged to the wrapped SwitchboardRepository and keeps no state of its own.
 */
package com.getkeepsafe.unlisted.domain.switchboard

class SwitchboardProvider(private val repository: SwitchboardRepository) {
    /**
     * Supplies its own empty-map default and always passes a map, so the repository's default is
     * never used here.
     */
    fun load(userData: Map<String, String> = mapOf()) = repository.load(userData)
    fun isPartOfExperiment(name: String) = repository.isPartOfExperiment(name)
    fun isFeatureActive(name: String) = repository.isFeatureActive(name)

    fun getExperiments() = repository.getExperiments()
    fun override(name: String, active: Boolean) = repository.override(name, active)
    fun clearOverrides() = repository.clearOverrides()
}
