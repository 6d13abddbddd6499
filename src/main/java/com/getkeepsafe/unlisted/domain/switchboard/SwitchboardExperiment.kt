/*
 * Describes one experiment by its name, active flag and optional cohort.
 */
package com.getkeepsafe.unlisted.domain.switchboard

data class SwitchboardExperiment(val name: String,
                                 val active: Boolean,
                                 val cohort: String?)
