package com.getkeepsafe.unlisted.domain.downloader

/** The potential states that can occur during a download operation */
enum class DownloadStatus {
    /**
     * COMPLETED and ERROR are terminal; ONGOING may be emitted repeatedly.
     */
    ONGOING, COMPLETED, ERROR
}
