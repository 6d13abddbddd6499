/*
 * Declares a one-shot permission check as a Single and a request as an Observable, which can emit
 * several statuses over time.
 */
package com.getkeepsafe.unlisted.domain.permissions

import io.reactivex.Observable
import io.reactivex.Single

interface Permissions {
    fun checkPermission(permission: Permission): Single<PermissionStatus>
    fun requestPermission(permission: Permission): Observable<PermissionStatus>
}
