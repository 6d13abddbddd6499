package com.getkeepsafe.unlisted.domain.downloader

import com.getkeepsafe.unlisted.domain.permissions.Permission
import com.getkeepsafe.unlisted.domain.permissions.PermissionStatus
import com.getkeepsafe.unlisted.domain.permissions.Permissions
import com.getkeepsafe.unlisted.domain.util.Environment
import io.reactivex.Completable
import java.io.File
import java.util.UUID

class FilesProvider(
        private val environment: Environment,
        private val downloadRepository: DownloadRepository,
        private val permissions: Permissions) {

    /**
     * Downloads a file from the given [url] into the downloads directory as a managed download.
     */
    fun downloadFile(url: String): Completable {
        val downloadDir = environment.downloadsDir()
        // A random UUID in the name means repeated downloads of the same URL never collide on one
        // file.
        val downloadFile = File(downloadDir, "unlisted-${UUID.randomUUID()}.jpg")

        return permissions
                .requestPermission(Permission.WRITE_EXTERNAL_STORAGE)
                // REQUESTED only says the dialog is up; the answer follows it.
                .filter { it != PermissionStatus.REQUESTED }
                .flatMapCompletable {
                    // Any status other than GRANTED fails the Completable instead of attempting a
                    // write without storage permission.
                    if (it == PermissionStatus.GRANTED) {
                        downloadRepository.downloadManaged(url, downloadFile.absolutePath)
                    } else {
                        Completable.error(IllegalStateException("WRITE_EXTERNAL_STORAGE permission required"))
                    }
                }
    }
    
    /** Imports a file from the given [url] into the photo vault import directory */
    fun importToPhotoVault(url: String): Completable {
        val importDir = environment.photoVaultImportDir()
        val downloadFile = File(importDir, "unlisted-${UUID.randomUUID()}.jpg")

        return permissions
                .requestPermission(Permission.WRITE_EXTERNAL_STORAGE)
                // REQUESTED only says the dialog is up; the answer follows it.
                .filter { it != PermissionStatus.REQUESTED }
                .flatMapCompletable {
                    // Unlike downloadFile, this completes only once the managed download reaches a
                    // terminal status, so callers can rely on the file being finished; an ERROR
                    // status fails it.
                    if (it == PermissionStatus.GRANTED) {
                        downloadRepository
                                .downloadManaged(url, downloadFile.absolutePath)
                                .andThen(downloadRepository
                                        .getManagedDownloadStatus(downloadFile.absolutePath)
                                        .filter { it == DownloadStatus.COMPLETED || it == DownloadStatus.ERROR }
                                        .firstOrError()
                                        .flatMapCompletable {
                                            if (it == DownloadStatus.ERROR) Completable.error(IllegalStateException("Download failed"))
                                            else Completable.complete()
                                        })
                    } else {
                        Completable.error(IllegalStateException("WRITE_EXTERNAL_STORAGE permission required"))
                    }
                }
    }
}
