/*
 * Helpers that check whether a package is installed, open an installed app through its launch
 * intent, or open a Play Store details page for a package, plus package name constants for callers
 * to pass in.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import timber.log.Timber

const val VPN_PACKAGE_NAME = "com.getkeepsafe.vpn"
const val PHOTOS_PACKAGE_NAME = "com.kii.safe"
const val BROWSER_PACKAGE_NAME = "com.getkeepsafe.browser"
const val APPLOCK_PACKAGE_NAME = "com.getkeepsafe.applock"

/**
 * Returns true only when getPackageInfo finds the package; NameNotFoundException means not
 * installed and is ignored, any other throwable is logged, and both fall through to false.
 */
fun isPackageInstalled(context: Context, packageName: String): Boolean {
    val packageManager = context.packageManager
    try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        return true
    } catch (e: PackageManager.NameNotFoundException) {
        // deliberately left blank
    } catch (e: Throwable) {
        Timber.e(e, "Couldn't load package manager")
    }

    return false
}

fun launchApp(context: Context, packageName: String) {
    val packageManager = context.packageManager
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    context.startActivity(launchIntent)
}

fun launchPlayStore(context: Context, packageName: String, referrer: String? = null) {
    // For package "x" and referrer "r" the URI becomes details?id=x&referrer=utm_source%3Dr,
    // because appendQueryParameter encodes the value.
    val uriBuilder = PLAY_STORE_URI.buildUpon().appendQueryParameter("id", packageName)
    if (referrer != null) {
        uriBuilder.appendQueryParameter("referrer", "utm_source=$referrer")
    }

    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uriBuilder.build()
    // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP drops activities above
    // an existing instance of the target.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    context.startActivity(intent)
}

private val PLAY_STORE_URI = Uri.parse("https://play.google.com/store/apps/details")
