package com.getkeepsafe.unlisted.domain.downloader

import io.reactivex.Completable
import io.reactivex.Observable

interface DownloadRepository {
    /**
     * Downloads the file at the given URL to the given file and returns an
     * [Observable] that will allow the consumer to attach listeners for various
     * download statuses. The [override] flag defaults to true.
     */
    fun downloadFile(url: String, filename: String, override: Boolean = true): Observable<DownloadStatus>

    /**
     * Downloads the file at the given URL to the given file as a managed download.
     */
    fun downloadManaged(url: String, fileName: String): Completable

    /**
     * Keyed by the same file name passed to downloadManaged.
     */
    fun getManagedDownloadStatus(fileName: String): Observable<DownloadStatus>

    /** Helper method to just get the name of a file to use locally when downloading a file */
    fun getDownloadFileName(url: String): String = url
        .replace("https://", "")
        .replace("/", "_")
}
