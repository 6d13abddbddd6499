/*
 * Implements the domain Environment on Android: it resolves storage directories, copies files, and
 * checks whether the photo vault package is installed and new enough for a feature. Both package
 * checks ask PackageManager for the same package name and turn any exception into false, so a
 * missing package reads as not installed or unsupported. Feature support divides the installed
 * versionCode by 10 and compares the result with a per-feature threshold.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.content.pm.PackageManager
import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.domain.util.Environment
import com.getkeepsafe.unlisted.domain.util.PhotoVaultFeature
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AndroidEnvironment(private val app: App) : Environment {
  companion object {
    private val PHOTOS_PACKAGE_SUFFIX = ""
    private const val PHOTOS_PACKAGE_NAME = "com.kii.safe"
    /**
     * Thresholds are compared with versionCode / 10, not with the raw versionCode.
     */
    private const val BROWSER_PHOTOS_VERSION_CODE = 106
    private const val UNLISTED_PHOTOS_VERSION_CODE = 127
  }

  override fun externalDir(): File {
    return android.os.Environment.getExternalStorageDirectory()
  }

  override fun photoVaultImportDir(): File {
    return File(externalDir(), ".keepsafe/externalImport/unlisted")
  }

  override fun downloadsDir(): File {
    return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
  }

  override fun isPhotoVaultAppInstalled(): Boolean {
    return try {
      // getPackageInfo throws when the package is absent, and the catch turns that into false.
      val info = app.packageManager.getPackageInfo("$PHOTOS_PACKAGE_NAME$PHOTOS_PACKAGE_SUFFIX", PackageManager.GET_ACTIVITIES)
      info != null
    } catch (e: Exception) {
      false
    }
  }

  override fun doesPhotoVaultAppSupportFeature(feature: PhotoVaultFeature): Boolean {
    return try {
      // Any feature without its own branch gets 0, so it passes whenever the package is installed
      // with a non-negative versionCode.
      val targetVersionNumber = when (feature) {
        PhotoVaultFeature.IMPORT_BROWSER_PHOTOS -> BROWSER_PHOTOS_VERSION_CODE
        PhotoVaultFeature.IMPORT_UNLISTED_PHOTOS -> UNLISTED_PHOTOS_VERSION_CODE
        else -> 0
      }

      val info = app.packageManager.getPackageInfo("$PHOTOS_PACKAGE_NAME$PHOTOS_PACKAGE_SUFFIX", PackageManager.GET_ACTIVITIES)
      // Integer division drops the last digit: versionCode 1275 gives 127 and meets the
      // unlisted-photos threshold, while 1269 gives 126 and fails it.
      info != null && (info.versionCode / 10) >= targetVersionNumber
    } catch (e: Exception) {
      false
    }
  }

  override fun getPrivateDir(name: String): File {
    // getDir creates the directory if needed and places it in app-private storage.
    return app.getDir(name, Context.MODE_PRIVATE)
  }

  override fun fileExists(path: String): Boolean {
    return File(path).exists()
  }

  override fun copyFile(from: String, to: String) {
    // Copies in 1024-byte chunks; use closes both streams even on failure, and an existing
    // destination file is overwritten.
    FileInputStream(File(from)).use { fileInputStream ->
      FileOutputStream(File(to)).use { fileOutputStream ->
        val buffer = ByteArray(1024)
        var read: Int

        // read returns -1 at end of stream, which ends the loop.
        while (fileInputStream.read(buffer).also { read = it } > 0) {
          fileOutputStream.write(buffer, 0, read)
        }
      }
    }
  }
}
