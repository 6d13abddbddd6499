/*
 * Implements SwitchboardRepository on the device: each experiment's state comes from an in-memory
 * list, overlaid with boolean overrides kept in a private SharedPreferences file. getExperiments
 * copies each base experiment and replaces its active flag with the stored override of the same
 * name, if there is one. override and clearOverrides change that file. The constructor calls
 * Preferences.setInitialInstallData before any other method can run.
 */
package com.getkeepsafe.unlisted.data.switchboard

import android.content.Context

import com.getkeepsafe.unlisted.data.db.UnlistedDatabase
import com.getkeepsafe.unlisted.data.util.Preferences
import com.getkeepsafe.unlisted.domain.switchboard.SwitchboardExperiment
import com.getkeepsafe.unlisted.domain.switchboard.SwitchboardRepository

import io.reactivex.Completable

class UnlistedSwitchboardRepository(
    private val context: Context,
    unlistedDatabase: UnlistedDatabase,
    private val appVersionCode: Int
) : SwitchboardRepository {
    companion object {
        const val OVERRIDE_PREFS_KEY = "OVERRIDE_PREFS"

        // Users are eligible for the unlimited experiment if
        //  - they have no lines and no plan titled "unlisted", and
        //  - they have the required version code or above
        const val MIN_UNLIMITED_VERSION_CODE = 10900
    }

    private val overridePrefs = context.getSharedPreferences(OVERRIDE_PREFS_KEY, Context.MODE_PRIVATE)
    private val userDao = unlistedDatabase.userDao()

    private var experiments: List<SwitchboardExperiment>? = null
    private var loaded: Boolean = false

    init {
        Preferences.setInitialInstallData(context, false)
    }

    override fun load(userData: Map<String, String>): Completable = Completable.complete()

    override fun getExperiments(): List<SwitchboardExperiment> {
        val baseExperiments = experiments.orEmpty()
        // Builds a map from every stored override key to its boolean value, reading each with
        // false as the fallback.
        val overrides = overridePrefs.all.mapValues {
            overridePrefs.getBoolean(it.key, false)
        }

        return baseExperiments
            .map { SwitchboardExperiment(it.name, overrides.getOrElse(it.name) { it.active }, it.cohort) }
    }

    override fun override(name: String, isActive: Boolean) {
        // commit blocks until the override is written, unlike apply.
        overridePrefs.edit().putBoolean(name, isActive).commit()
    }

    override fun clearOverrides() {
        overridePrefs.edit().clear().commit()
    }

    override fun isFeatureActive(name: String): Boolean = false

    override fun isPartOfExperiment(name: String): Boolean = false

    private fun calculateEligibleUnlimitedExperiment(): Boolean {
        val lines = userDao.getLines()
        val plans = userDao.getPlans()

        return lines.isEmpty() &&
                !plans.any { it.title?.contains("unlisted") == true } &&
                appVersionCode >= MIN_UNLIMITED_VERSION_CODE
    }
}
