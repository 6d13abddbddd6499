/*
 * Builds a prefilled support email and opens it through an app chooser. sendEmail wraps
 * createIntent, which reads device details, formats the body and addresses the intent to the
 * support address.
 */
package com.getkeepsafe.unlisted.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.amplitude.api.DeviceInfo
import com.unlistedmobile.unlisted.R

object SupportEmail {
    private const val SUPPORT_EMAIL = "support@mail.example"

    fun createIntent(context: Context, subject: String, trackingId: String, errorMessage: String? = null): Intent {
        val info = DeviceInfo(context, false)
        // A null or blank message adds nothing; otherwise a dashed line sets it apart, so "Crash"
        // becomes "---\nCrash\n".
        val userErrorMessage = when {
            !errorMessage.isNullOrBlank() -> "---\n$errorMessage\n"
            else -> ""
        }

        val body = StringBuilder()
                .append(context.getString(R.string.support_describe_your_issue))
                .append("\n\n\n")
                .append(userErrorMessage)
                .append("---\n")
                .append("ID: $trackingId")
                .append("\nApp: 2021.01")
                .append("\nOS: ${info.osName} ${info.osVersion}")
                .append("\n\nBrand: ${info.manufacturer}/${info.brand}")
                .append("\nModel: ${info.model}")
                .toString()

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        return Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SUPPORT_EMAIL, null)).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
    }

    fun sendEmail(context: Context, subject: String, trackingId: String, errorMessage: String? = null) {
        context.startActivity(Intent.createChooser(createIntent(context, subject, trackingId, errorMessage), context.getString(R.string.action_contact_support)))
    }
}
