/*
 * Builds and shows alert dialogs for an activity, including one that takes text input. The private
 * builder supplies title, message and OK/Cancel buttons. inputDialog adds an input view to that
 * builder's dialog and shows it. dismissQuietly closes dialogs without letting errors escape.
 */
package com.getkeepsafe.unlisted.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.annotation.StringRes
import com.getkeepsafe.unlisted.util.dp
import com.unlistedmobile.unlisted.R
import timber.log.Timber

object Dialogs {
    /**
     * Returns null when the activity is null or finishing. A negative title or message resource is
     * skipped.
     */
    private fun generalDialogBuilder(activity: Activity?, @StringRes title: Int, @StringRes message: Int): AlertDialog.Builder? {
        if (activity != null && !activity.isFinishing) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            if (title > -1) {
                builder.setTitle(title)
            }

            if (message > -1) {
                builder.setMessage(message)
            }

            // With null listeners both buttons just dismiss the dialog.
            builder.setPositiveButton(R.string.ok, null)
            builder.setNegativeButton(R.string.cancel, null)

            return builder
        }

        return null
    }

    @JvmOverloads
    fun inputDialog(activity: Activity, @StringRes title: Int, @StringRes message: Int, listener: ((View, String) -> Boolean)? = null): AlertDialog? {
        val builder = generalDialogBuilder(activity, title, message)
        if (builder != null) {
            val inputLayout = activity.layoutInflater.inflate(R.layout.dialog_input, null)
            // The root view of dialog_input must be an EditText, or this cast throws.
            val inputView = inputLayout as EditText
            try {
                val dialog = builder.create()

                // 15 dp converted to pixels and truncated, used as padding on all four sides.
                val padding = activity.dp(15f).toInt()
                dialog.setView(inputLayout, padding, padding, padding, padding)
                // display the keyboard
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                dialog.show()

                if (listener != null) {
                    // getButton only works after show(). Replacing the click listener stops the
                    // automatic dismiss, so the dialog stays open unless the listener returns
                    // true.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { v  ->
                        if (listener(v, inputView.text.toString())) {
                            dialog.dismissQuietly()
                        }
                    }
                }

                return dialog
            } catch (error: WindowManager.BadTokenException) {
                Timber.e(error, "error showing dialog")
            }
        }
        return null
    }
}

/**
 * Works on a null receiver and ignores any exception thrown by dismiss.
 */
fun DialogInterface?.dismissQuietly() {
    if (this != null) {
        try {
            this.dismiss()
        } catch (error: Throwable) {
        }
    }
}
