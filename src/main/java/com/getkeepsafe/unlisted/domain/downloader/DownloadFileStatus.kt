package com.getkeepsafe.unlisted.domain.downloader

/** Holds the status of a downloaded file. */
data class DownloadFileStatus(val fileName: String, val status: DownloadStatus)
