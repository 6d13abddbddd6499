/*
 * Holds the string constant that names the TRIAL_UNLIMITED feature.
 */
package com.getkeepsafe.unlisted.domain.switchboard

object Features {
    const val TRIAL_UNLIMITED = "lineup-force-complete"
}
