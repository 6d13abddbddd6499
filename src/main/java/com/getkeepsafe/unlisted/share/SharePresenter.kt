/*
 * Coordinates sharing images into a chat on a chosen line. On start it closes the screen unless
 * the view reports an image share, then loads lines for display and listens for the SHARE_WITH
 * result. A line click stores the selection and opens SHARE_WITH for that line. A successful
 * result then opens CHAT with the phone number, line id and shared URIs, and closes this screen.
 */
package com.getkeepsafe.unlisted.share

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.share.ShareAction
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.rxkotlin.subscribeBy

import timber.log.Timber

class SharePresenter(
    private val linesProvider: LinesProvider,
    private val navigator: Navigator) : Presenter<ShareView>() {

  private lateinit var action: ShareAction

  override fun onStart() {
    // A missing view or a null action closes the screen immediately and returns before action is
    // assigned.
    action = view?.action ?: run { navigator.closeCurrent(); return }
    if (action != ShareAction.SHARE_IMAGE && action != ShareAction.SHARE_MULTIPLE_IMAGES) {
      navigator.closeCurrent()
      return
    }

    disposables.add(linesProvider.getLinesSimple().subscribeInBackground { lines ->
      view?.showLines(lines)
    })

    disposables.add(navigator.listenForResult(Screen.SHARE_WITH)
        .subscribeBy(
            onError = { Timber.e(it) },
            onNext = {
              if (!it.success) return@subscribeBy

              it.data?.apply {
                // The URIs are read from the view again when the result arrives. If the view is
                // gone, an empty list is passed instead.
                val uris = view?.uris ?: arrayListOf()

                navigator.navigateTo(NavigationTarget(Screen.CHAT)
                    .withParam(Param.PHONE_NUMBER, getString(Param.PHONE_NUMBER) ?: "")
                    .withParam(Param.LINE_ID, getInt(Param.LINE_ID, 0) ?: 0)
                    .withParam(Param.IMAGE_URIS, uris))
                    .closeCurrent()
              }
            }))
  }

  fun onLineClick(line: Line) {
    line.color?.apply {
      view?.setThemeColor(this)
    }

    linesProvider.setSelectedLine(line)
    navigator.navigateForResult(NavigationTarget(Screen.SHARE_WITH)
        .withParam(Param.LINE_ID, line.id))
  }
}
