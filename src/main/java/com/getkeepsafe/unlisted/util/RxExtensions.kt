/*
 * Extension functions that subscribe Observable, Single and Completable sources on the io
 * scheduler and deliver their results on the Android main thread, returning the Disposable for the
 * caller to dispose. Overloads without an error handler log errors through Timber instead of
 * leaving them unhandled, which would send them to RxJava's global error handler.
 */
package com.getkeepsafe.unlisted.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Each item reaches onNext on the main thread; an error is logged and ends the subscription.
 */
fun<T> Observable<T>.subscribeInBackground(onNext: (T) -> Unit): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onNext.invoke(it)
            }, { it: Throwable ->
                Timber.e(it)
            })
}

/**
 * Same threading, but the caller's onError receives the error.
 */
fun<T> Observable<T>.subscribeInBackground(onNext: (T) -> Unit, onError: (e: Throwable) -> Unit): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onNext, onError)
}

fun<T> Single<T>.subscribeInBackground(onSuccess: (T) -> Unit): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSuccess.invoke(it)
            }, { it: Throwable ->
                Timber.e(it)
            })
}

fun<T> Single<T>.subscribeInBackground(onSuccess: (T) -> Unit, onError: (e: Throwable) -> Unit): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess, onError)
}

/**
 * Completion is ignored and only errors are logged.
 */
fun Completable.subscribeInBackground(): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {},
                onError = {
                    Timber.e(it)
                }
            )
}

fun Completable.subscribeInBackground(onComplete: () -> Unit): Disposable {
    // The trailing lambda makes this a two-argument call, so it resolves to the overload below
    // rather than to itself, passing the same logging handler as that overload's default.
    return this.subscribeInBackground(onComplete) {
        Timber.e(it)
    }
}

/**
 * With onError defaulted, a call with only onComplete matches both this and the one-argument
 * overload; Kotlin picks the overload needing no defaults.
 */
fun Completable.subscribeInBackground(
    onComplete: () -> Unit,
    onError: (Throwable) -> Unit = {
        Timber.e(it)
    }
): Disposable {
    return this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = onComplete,
                onError = onError
            )
}
