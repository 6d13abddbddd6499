/*
 * Downloads files to local paths in two ways and reports their progress as DownloadStatus streams
 * keyed by file name. downloadFile fetches through Retrofit on the io scheduler and writes the
 * body itself. downloadManaged hands the request to the system DownloadManager, whose completion
 * broadcast is caught by the receiver registered at construction. Both paths push
 * DownloadFileStatus events into one shared subject, and callers filter it by name. The shared
 * ongoing set marks names still in flight, so a repeated downloadFile call starts no second fetch
 * and getManagedDownloadStatus can begin with ONGOING.
 */
package com.getkeepsafe.unlisted.data.downloader

import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.getkeepsafe.unlisted.data.util.ApiException
import com.getkeepsafe.unlisted.domain.downloader.DownloadFileStatus
import com.getkeepsafe.unlisted.domain.downloader.DownloadRepository
import com.getkeepsafe.unlisted.domain.downloader.DownloadStatus
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import retrofit2.Retrofit

class UnlistedDownloadRepository(application: Application,
                                 retrofit: Retrofit): DownloadRepository {

    private val api = retrofit.create(DownloaderApi::class.java)

    private val downloadManager = application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * This is a hot subject without replay: a subscriber sees only events sent after it
     * subscribes. That is why downloadFile replays its stream and getManagedDownloadStatus
     * prepends ONGOING.
     */
    private val statusSubject = PublishSubject.create<DownloadFileStatus>()
    /**
     * The set is synchronized because caller threads, the io worker and the broadcast receiver all
     * touch it.
     */
    private val ongoing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    init {
        application.registerReceiver(object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?: return
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // The query is filtered by the broadcast's download id, and its first row holds
                // that download's final status and local file URI.
                downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use {
                    if (it.moveToFirst()) {
                        val status = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        // A failed download may have no local URI, and then no file to report.
                        val uri = it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: return@use
                        val path = if (uri.startsWith("file://")) uri.substring(7) else uri

                        statusSubject.onNext(DownloadFileStatus(path, if (status == DownloadManager.STATUS_SUCCESSFUL) DownloadStatus.COMPLETED else DownloadStatus.ERROR))
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Only a successful download removes the name from ongoing.
                            ongoing.remove(path)
                        }
                    }

                }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Returns COMPLETED at once when the file exists and override is false. Otherwise it returns
     * the status stream for that file name, and it starts a fetch only when none is in flight for
     * the name.
     */
    override fun downloadFile(url: String, filename: String, override: Boolean): Observable<DownloadStatus> {
        val file = File(filename)

        if (file.exists() && !override) {
            return Observable.just(DownloadStatus.COMPLETED)
        }

        // Listening starts before the download does, so a status sent before the caller subscribes
        // (on another thread) is kept for it; the stream ends with the download.
        val statuses = statusSubject.filter { it.fileName == filename }.map { it.status }
                .takeUntil { it == DownloadStatus.COMPLETED || it == DownloadStatus.ERROR }.replay()
        statuses.connect()

        // A repeated call for a name already in flight sends no request and only listens on the
        // shared subject.
        if (!ongoing.contains(filename)) {
            ongoing.add(filename)

            Completable.create {
                // This is sent after statuses is connected, so the caller's replayed stream begins
                // with ONGOING.
                statusSubject.onNext(DownloadFileStatus(filename, DownloadStatus.ONGOING))

                val response = api.downloadFile(url).execute()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The whole body is read into memory and then written over any existing file
                    // at that path.
                    FileOutputStream(file).use { stream -> stream.write(body.bytes()) }

                    statusSubject.onNext(DownloadFileStatus(filename, DownloadStatus.COMPLETED))

                    it.onComplete()
                } else {
                    // Failing with ApiException keeps the onError handler below, which skips that
                    // type, from reporting ERROR a second time.
                    it.onError(ApiException(response.code(), response.message()))

                    statusSubject.onNext(DownloadFileStatus(filename, DownloadStatus.ERROR))
                }

                // Not reached if the request or write throws; onError below then ends it.
                ongoing.remove(filename)
            }
                    .subscribeOn(Schedulers.io())
                    // Failures are reported through statusSubject: a failed response above, and a
                    // request or write that throws here.
                    .subscribeBy(onError = {
                        if (it !is ApiException) {
                            // Exceptions thrown by the request or the file write land here, so the
                            // in-flight mark is cleared and ERROR is reported.
                            ongoing.remove(filename)
                            statusSubject.onNext(DownloadFileStatus(filename, DownloadStatus.ERROR))
                        }
                    }) { }
        }

        return statuses
    }

    /**
     * Marks the name in flight and queues the request with the system DownloadManager when
     * subscribed. It completes once the request is queued, not when the file arrives, and the
     * queue id is dropped. Progress is read through getManagedDownloadStatus.
     */
    override fun downloadManaged(url: String, fileName: String): Completable {
        return Completable.fromCallable({
            ongoing.add(fileName)

            val request = DownloadManager
                    .Request(Uri.parse(url))
            request.setDestinationUri(Uri.fromFile(File(fileName)))

            downloadManager.enqueue(request)
        })
    }

    /**
     * Emits only events sent from now on for the name, led by ONGOING while the name is marked in
     * flight. Earlier events are not replayed, and the stream does not end on COMPLETED or ERROR.
     */
    override fun getManagedDownloadStatus(fileName: String): Observable<DownloadStatus> {
        var observable = statusSubject.filter { it.fileName == fileName }.map { it.status }
        if (ongoing.contains(fileName)) {
            observable = observable.startWith(DownloadStatus.ONGOING)
        }
        return observable
    }
}
