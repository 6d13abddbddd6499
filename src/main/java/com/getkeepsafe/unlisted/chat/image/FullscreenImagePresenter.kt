/*
 * Handles the full-screen image screen's download action by asking the files provider to download
 * the view's current image URL in the background.
 */
package com.getkeepsafe.unlisted.chat.image

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.domain.downloader.FilesProvider
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.util.Environment
import com.getkeepsafe.unlisted.util.subscribeInBackground

class FullscreenImagePresenter(
        private val filesProvider: FilesProvider,
        private val environment: Environment,
        private val navigator: Navigator,
        private val analytics: Analytics
) : Presenter<FullscreenImageView>() {
    fun onDownloadClick() {
        // With no attached view or a null URL, nothing is downloaded. Otherwise the subscription
        // is kept in disposables and its result is ignored.
        view?.imageUrl?.let {
            disposables.add(filesProvider
                    .downloadFile(it)
                    .subscribeInBackground {})
        }
    }
}
