/*
 * Maps the domain Permission values onto Android runtime permissions and reports each request as
 * an Rx stream of statuses. requestPermission checks the tracked activity and either answers at
 * once, shows the system dialog, or queues the permission behind the dialog already showing. The
 * activity's answer comes back through onRequestPermissionsResult, which publishes it on a shared
 * subject and then asks for the next queued permission. Every returned stream filters that subject
 * for its own permission. The lifecycle callbacks keep the activity field current and answer
 * DENIED to anything still queued when that activity goes away.
 */
package com.getkeepsafe.unlisted.permissions

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

import java.util.LinkedList

/**
 * An Implementation of the Permissions interface that uses {ActivityCompat}
 * for checking and requesting permissions. This class is scoped to the
 * Application and registers itself for activity lifecycle callbacks to
 * keep track of the currently started activity.
 */
class AndroidPermissions(app: Application) : Permissions, Application.ActivityLifecycleCallbacks {
    private val queue: LinkedList<Permission> = LinkedList<Permission>()
    /**
     * Has no replay, so a stream only sees results emitted after it subscribes.
     */
    private val permissionsSubject: PublishSubject<Pair<Permission, PermissionStatus>> = PublishSubject.create()
    /**
     * The last started activity, or null once it stops; while null, requestPermission returns an
     * empty stream.
     */
    private var activity: Activity? = null
    /**
     * The permission whose dialog is showing; null means the next request goes straight to the
     * system.
     */
    private var currentlyRequested: Permission? = null

    /**
     * Any Permission missing from this map makes requestPermission return an
     * IllegalArgumentException error.
     */
    private val permissionsMap: Map<Permission, String> = mapOf(
            Permission.READ_CONTACTS to Manifest.permission.READ_CONTACTS,
            Permission.RECORD_AUDIO to Manifest.permission.RECORD_AUDIO,
            Permission.WRITE_EXTERNAL_STORAGE to Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The stream is empty with no activity, a single GRANTED if the permission is already held, or
     * otherwise REQUESTED followed by the first other status for that permission, after which it
     * completes, e.g. REQUESTED, DENIED.
     */
    override fun requestPermission(permission: Permission): Observable<PermissionStatus> {
        val activity = this.activity ?: return Observable.empty()
        val apiPermission = permissionsMap[permission] ?: return Observable.error(IllegalArgumentException("No such permission"))

        if (ContextCompat.checkSelfPermission(activity, apiPermission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(PermissionStatus.GRANTED)
        }

        if (currentlyRequested == null) {
            currentlyRequested = permission
            // The enum ordinal is the request code, so onRequestPermissionsResult can index
            // Permission.values() to find the permission again.
            ActivityCompat.requestPermissions(activity, arrayOf(apiPermission), permission.ordinal)
        }
        else if (permission != currentlyRequested && !queue.contains(permission)) {
            // Queued requests are issued one by one from onRequestPermissionsResult once the
            // current dialog answers; a permission already asked or queued shares that answer.
            queue.add(permission)
        }

        // takeUntil passes on the final GRANTED or DENIED before it completes; startWith emits
        // REQUESTED to each subscriber before any result.
        return permissionsSubject
                .filter { it.first == permission }
                .map { it.second }
                .takeUntil { it != PermissionStatus.REQUESTED }
                .startWith(PermissionStatus.REQUESTED)
    }

    /**
     * Reads the activity and the grant state when the Single is subscribed, not when this method
     * is called.
     */
    override fun checkPermission(permission: Permission): Single<PermissionStatus> {
        return Single.fromCallable {
            val activity: Activity? = this.activity
            if (activity != null) {
                val apiPermission = permissionsMap[permission] ?: throw IllegalArgumentException("No such permission")
                if (ContextCompat.checkSelfPermission(activity, apiPermission) == PackageManager.PERMISSION_GRANTED) {
                    PermissionStatus.GRANTED
                } else {
                    PermissionStatus.DENIED
                }
            } else {
                null
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // A different activity starting drops the pending request and queue, since their results
        // would never reach this instance through the new activity; queued ones, never asked,
        // are answered DENIED.
        if (this.activity != null && this.activity != activity) {
            currentlyRequested = null
            queue.forEach { permissionsSubject.onNext(Pair(it, PermissionStatus.DENIED)) }
            queue.clear()
        }

        this.activity = activity
    }

    /**
     * Acts only when the tracked activity stops: the outstanding request is forgotten without
     * emitting anything, and queued permissions get DENIED.
     */
    override fun onActivityStopped(activity: Activity) {
        if (this.activity == activity) {
            currentlyRequested = null
            queue.forEach { permissionsSubject.onNext(Pair(it, PermissionStatus.DENIED)) }
            queue.clear()
            this.activity = null
        }
    }

    /**
     * Only the first grant result counts, because each request asks for one permission; an empty
     * grantResults array counts as DENIED.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val permission: Permission = Permission.values()[requestCode]
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionsSubject.onNext(Pair(permission, PermissionStatus.GRANTED))
        } else {
            permissionsSubject.onNext(Pair(permission, PermissionStatus.DENIED))
        }

        // Cleared before the next queued permission is issued, so that permission becomes the
        // current one. If it has no mapping or there is no activity, it is dropped from the queue
        // with no emission.
        currentlyRequested = null
        if (queue.size > 0) {
            val nextPermission = queue.poll()
            val apiPermission = permissionsMap[nextPermission]
            if (apiPermission != null) {
                val activity = this.activity
                if (activity != null) {
                    currentlyRequested = nextPermission
                    ActivityCompat.requestPermissions(activity, Array(1, { apiPermission }), nextPermission.ordinal)
                }
            }
        }
    }

    /**
     * The remaining lifecycle callbacks are not needed for tracking.
     */
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
