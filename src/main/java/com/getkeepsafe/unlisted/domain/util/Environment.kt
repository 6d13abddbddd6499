/*
 * Puts directory lookups, file checks and photo vault app probes behind an interface, so domain
 * code needs no platform types.
 */
package com.getkeepsafe.unlisted.domain.util

import java.io.File

interface Environment {
    /**
     * Each directory getter here may return null, so check before use.
     */
    fun externalDir(): File?
    fun downloadsDir(): File?
    fun photoVaultImportDir(): File?

    fun fileExists(path: String): Boolean
    fun copyFile(from: String, to: String)

    fun getPrivateDir(name: String): File

    fun isPhotoVaultAppInstalled(): Boolean
    fun doesPhotoVaultAppSupportFeature(feature: PhotoVaultFeature): Boolean
}
