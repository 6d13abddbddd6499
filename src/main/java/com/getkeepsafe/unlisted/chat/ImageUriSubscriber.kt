/*
 * Loads the first URI string in the list as a bitmap, has the activity prepare and store it, and
 * emits the resulting AttachedImage. Errors are only logged, so subscribers see either one image
 * or an empty completion.
 */
package com.getkeepsafe.unlisted.chat

import android.net.Uri
import com.getkeepsafe.unlisted.data.util.BitmapUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import timber.log.Timber

/**
 * Image preparation subscriber. Use as [ObservableOnSubscribe] for a source observable.
 */
class ImageUriSubscriber(private val urisToSend: ArrayList<*>,
                         private val activity: ChatActivity) : ObservableOnSubscribe<AttachedImage> {

    override fun subscribe(emitter: ObservableEmitter<AttachedImage>) {
        try {
            // Only the first entry is read; an empty list or a non-String entry throws and ends in
            // the catch below.
            val uri = Uri.parse(urisToSend[0] as String)
            val bitmap = BitmapUtils.getBitmapFromMediaStorage(activity, uri)
            if (bitmap != null) {
                val preparedImage = activity.prepareAndStoreBitmap(bitmap)
                if (preparedImage != null) {
                    emitter.onNext(preparedImage)
                }
            } else {
                Timber.e("Could not load bitmap: $uri")
            }
        } catch (throwable: Throwable) {
            Timber.e(throwable)
        }
        // This runs on every path, so the stream always completes.
        emitter.onComplete()
    }
}
