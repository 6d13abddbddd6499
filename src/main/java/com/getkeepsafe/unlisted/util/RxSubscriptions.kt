package com.getkeepsafe.unlisted.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Top-level forms of the extensions in RxExtensions.kt, for callers that pass the source first.
 */
fun <T> subscribeInBackground(source: Observable<T>, onNext: (T) -> Unit): Disposable = source.subscribeInBackground(onNext)

/**
 * Each form only forwards. Scheduling and error handling are those of the matching extension.
 */
fun <T> subscribeInBackground(source: Single<T>, onSuccess: (T) -> Unit): Disposable = source.subscribeInBackground(onSuccess)

fun <T> subscribeInBackground(source: Single<T>, onSuccess: (T) -> Unit, onError: (e: Throwable) -> Unit): Disposable =
    source.subscribeInBackground(onSuccess, onError)

/**
 * No callbacks are given, so completion and errors are left to the extension's defaults.
 */
fun subscribeInBackground(source: Completable): Disposable = source.subscribeInBackground()

fun subscribeInBackground(source: Completable, onComplete: () -> Unit): Disposable = source.subscribeInBackground(onComplete)

fun subscribeInBackground(source: Completable, onComplete: () -> Unit, onError: (Throwable) -> Unit): Disposable =
    source.subscribeInBackground(onComplete, onError)
