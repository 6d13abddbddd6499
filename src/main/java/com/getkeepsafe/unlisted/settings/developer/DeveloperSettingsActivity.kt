/*
 * Debug screen whose buttons grant employee credit, force a crash or open the switchboard screen.
 * Each of the three credit buttons calls addEmployeeCredit with a credit type and amount: one
 * line, ten minutes or ten texts. The call runs on the IO scheduler and its result is delivered on
 * the main thread. A failure shows the error message in a toast, and success triggers a sync
 * before a success toast. Listeners are attached once in onCreate, after setContentView, because
 * findViewById needs the inflated layout.
 */
package com.getkeepsafe.unlisted.settings.developer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.getkeepsafe.unlisted.App
import com.getkeepsafe.unlisted.domain.lines.model.CreditType
import com.unlistedmobile.unlisted.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class DeveloperSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_settings)
        setupDebugListeners()
    }

    /**
     * The cast throws ClassCastException if the application object is not an App.
     */
    val app: App
        get() = application as App

    private fun setupDebugListeners() {
        findViewById<Button>(R.id.settings_button_add_credit_line).setOnClickListener {
            app.linesRepository
                    .addEmployeeCredit(CreditType.LINES, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { Toast.makeText(this, "Fail: ${it.message}", Toast.LENGTH_LONG).show() },
                            onComplete = {
                                app.syncRepository.sync()
                                Toast.makeText(this, "Success", Toast.LENGTH_LONG).show()
                            })
        }

        findViewById<Button>(R.id.settings_button_add_credit_minutes).setOnClickListener {
            app.linesRepository
                    .addEmployeeCredit(CreditType.MINUTES, 10)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { Toast.makeText(this, "Fail: ${it.message}", Toast.LENGTH_LONG).show() },
                            onComplete = {
                                app.syncRepository.sync()
                                Toast.makeText(this, "Success", Toast.LENGTH_LONG).show()
                            })
        }

        findViewById<Button>(R.id.settings_button_add_credit_texts).setOnClickListener {
            app.linesRepository
                    .addEmployeeCredit(CreditType.TEXTS, 10)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { Toast.makeText(this, "Fail: ${it.message}", Toast.LENGTH_LONG).show() },
                            onComplete = {
                                app.syncRepository.sync()
                                Toast.makeText(this, "Success", Toast.LENGTH_LONG).show()
                            })
        }

        findViewById<Button>(R.id.settings_button_crash).setOnClickListener {
            // Throws from the click handler with no catch, so the exception reaches the main
            // thread and ends the process.
            throw Exception("It's a crash!")
        }

        findViewById<Button>(R.id.settings_button_switchboard).setOnClickListener {
            startActivity(Intent(this, SwitchboardActivity::class.java))
        }
    }
}
