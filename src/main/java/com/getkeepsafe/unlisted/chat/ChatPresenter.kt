/*
 * Runs a one-to-one chat screen for a fixed line and a fixed other phone number. It combines the
 * line with the user's text credits and streams the conversation into view items with time headers
 * inserted. It also reloads the contact whenever the add-contact screen reports success. View
 * callbacks (typing, attaching an image, sending, context-menu choices) update the private state
 * below, then recompute whether the send button and message controls are enabled. Every
 * subscription goes into the inherited disposables, and credit changes reach the no-credit banner
 * through textRemainingProvider.
 */
package com.getkeepsafe.unlisted.chat

import com.getkeepsafe.unlisted.base.Presenter
import com.getkeepsafe.unlisted.data.analytics.Analytics
import com.getkeepsafe.unlisted.data.provider.TextRemainingProvider
import com.getkeepsafe.unlisted.domain.analytics.AnalyticsEvents
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.contacts.provider.ContactsProvider
import com.getkeepsafe.unlisted.domain.downloader.FilesProvider
import com.getkeepsafe.unlisted.domain.lines.model.LineViewModel
import com.getkeepsafe.unlisted.domain.lines.provider.LinesProvider
import com.getkeepsafe.unlisted.domain.messages.exception.InsufficientCredits
import com.getkeepsafe.unlisted.domain.messages.model.ConversationItem
import com.getkeepsafe.unlisted.domain.messages.model.Message
import com.getkeepsafe.unlisted.domain.messages.model.MessageToSend
import com.getkeepsafe.unlisted.domain.messages.model.SendStatus
import com.getkeepsafe.unlisted.domain.messages.provider.MessagesProvider
import com.getkeepsafe.unlisted.domain.navigation.NavigationTarget
import com.getkeepsafe.unlisted.domain.navigation.Navigator
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.domain.navigation.PlayStoreApp
import com.getkeepsafe.unlisted.domain.navigation.PlayStoreTarget
import com.getkeepsafe.unlisted.domain.navigation.Screen
import com.getkeepsafe.unlisted.domain.user.model.Credits
import com.getkeepsafe.unlisted.domain.user.provider.UserProvider
import com.getkeepsafe.unlisted.domain.util.Environment
import com.getkeepsafe.unlisted.domain.util.PhoneNumberUtil
import com.getkeepsafe.unlisted.domain.util.PhotoVaultFeature
import com.getkeepsafe.unlisted.domain.util.clipboard.provider.ClipboardProvider
import com.getkeepsafe.unlisted.util.subscribeInBackground

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * lineId and otherPhoneNumber pick the conversation and stay fixed for the presenter's lifetime;
 * every provider call and navigation target is keyed on them.
 */
class ChatPresenter(
        private val linesProvider: LinesProvider,
        private val userProvider: UserProvider,
        private val messagesProvider: MessagesProvider,
        private val contactsProvider: ContactsProvider,
        private val lineId: Int,
        private val otherPhoneNumber: String,
        private val textRemainingProvider: TextRemainingProvider,
        private val navigator: Navigator,
        private val clipboardProvider: ClipboardProvider,
        private val filesProvider: FilesProvider,
        private val environment: Environment,
        private val analytics: Analytics
) : Presenter<ChatView>() {

    /**
     * Holds the latest input text; it stays null until the first onInputTextChanged, which counts
     * as no content.
     */
    private var text: CharSequence? = null
    /**
     * A non-null image is staged for sending and takes priority over typed text in
     * onSendButtonClicked.
     */
    private var image: AttachedImage? = null
    /**
     * Set between onAttachedImageLoading and onImageAttached, and keeps message controls disabled
     * meanwhile.
     */
    private var imageLoading = false
    /**
     * Stays 0 until the combined line and credits stream first emits, so sending is blocked until
     * then unless the line is unlimited.
     */
    private var credits = 0
    private var lineViewModel: LineViewModel? = null
    /**
     * Set by the context menu and cleared after every menu action, so a later action can't act on
     * a stale message.
     */
    private var selectedMessage: ChatMessage? = null
    private var contact: Contact? = null

    /**
     * Starts the four subscriptions, then applies defaults: send disabled with no content yet, and
     * the send panel hidden until observeContact decides on it.
     */
    override fun onStart() {
        observeLineAndCredits()
        observeMessages()
        observeTextRemaining()
        observeContact()
        // Shows the formatted number with no contact; observeContact replaces this once the
        // contact loads.
        view?.showContact(PhoneNumberUtil.formatPhoneNumber(otherPhoneNumber), null)
        view?.setSendButtonEnabled(false)
        view?.setSendPanelVisible(visible = false)
        view?.setPhotoVaultAppAvailable(environment.isPhotoVaultAppInstalled())
    }

    private fun observeLineAndCredits() {
        val line = linesProvider.getLine(lineId)
        val creditsObservable = userProvider.getCredits()
        // combineLatest emits only after both sources have emitted at least once, then again
        // whenever either changes.
        val disposable = Observable.combineLatest(line, creditsObservable, BiFunction<LineViewModel, Credits, Pair<LineViewModel, Credits>> { a, b -> Pair(a, b) })
                .subscribeInBackground {
                    this.lineViewModel = it.first
                    view?.showLine(it.first.line)
                    view?.setCreditsVisible(!it.first.line.isUnlimited)
                    this.credits = it.second.textCredits
                    // Feeds observeTextRemaining; an unlimited line never runs out of texts.
                    textRemainingProvider.update(if (it.first.line.isUnlimited) Int.MAX_VALUE else credits)
                    // Zero or negative credits are not shown here, and unlimited lines never show
                    // a count.
                    if (credits > 0 && !it.first.line.isUnlimited) {
                        view?.showCredits(credits)
                    }
                    // Both states depend on credits and line.isUnlimited, so they are recomputed
                    // on every emission.
                    updateSendButtonStatus()
                    updateMessageControlsStatus()
                }
        disposables.add(disposable)
    }

    private fun observeMessages() {
        val disposable = messagesProvider.getConversation(lineId, otherPhoneNumber)
                .subscribeInBackground {
                    // Each emission replaces the whole displayed list, converted to view items
                    // with time headers added.
                    view?.updateMessages(it.map { it.toViewModel() }.insertTimeHeaders())
                    // Any queued outgoing message stuck on NO_CREDITS switches on the no-credit
                    // state; only observeTextRemaining clears it again.
                    if (it.any { it is MessageToSend && it.status == SendStatus.NO_CREDITS }) {
                        view?.setNoCreditState()
                    }
                    // Runs on every conversation emission, so newly arrived incoming messages are
                    // marked read while the screen is subscribed.
                    markRead(it)
                }
        disposables.add(disposable)
    }

    private fun markRead(messages: List<ConversationItem>) {
        // Keeps only Message items that are incoming and unread; an empty list is still passed to
        // markRead.
        val unreadMessages = messages
                .filterIsInstance<Message>()
                .filterNot { it.outgoing }
                .filterNot { it.read }
        val disposable = messagesProvider.markRead(unreadMessages)
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { Timber.e(it, "Error marking read") })
        disposables.add(disposable)
    }

    private fun observeContact() {
        // startWith(true) loads the contact once at start without waiting for a result; after
        // that, only successful add-contact results trigger a reload.
        val disposable = navigator.listenForResult(Screen.ADD_CONTACT)
                .filter { it.success }
                .map { it.success }
                .startWith(true)
                .flatMap { contactsProvider.getContact(otherPhoneNumber).toObservable() }
                .subscribeInBackground {
                    view?.showContact(PhoneNumberUtil.formatContactNumber(it, otherPhoneNumber), it)
                    contact = it
                    // A special contact hides the send panel; updateSendButtonStatus separately
                    // refuses to enable sending for it.
                    view?.setSendPanelVisible(!it.isSpecialContact)
                }
        disposables.add(disposable)
    }

    fun onSendButtonClicked(message: String) {
        // With an image attached, only the image is sent and any typed text stays in the input.
        image?.let {
            val disposable = messagesProvider.sendImage(lineId, otherPhoneNumber, it.file, it.mimeType)
                    .subscribeInBackground(
                            onComplete = {
                                image?.let { view?.clearAttachedImage(it, removedByUser = false) }
                                image = null
                                updateMessageControlsStatus()
                                updateSendButtonStatus()
                            },
                            onError = {
                                Timber.e(it, "Error sending a message")
                                if (it is InsufficientCredits) {
                                    view?.setNoCreditState()
                                } else {
                                    view?.showUnknownError()
                                }
                            }
                    )
            disposables.add(disposable)
        } ?: run {
            // Empty text sends nothing; a click before the line has loaded also does nothing,
            // because lineViewModel is still null.
            if (message.isNotEmpty()) {
                lineViewModel?.line?.let {
                    val disposable = messagesProvider.sendMessage(it, otherPhoneNumber, message)
                            .subscribeInBackground(
                                    onComplete = {
                                        view?.clearInputText()
                                        updateSendButtonStatus()
                                    },
                                    onError = {
                                        Timber.e(it, "Error sending a message")
                                        if (it is InsufficientCredits) {
                                            view?.setNoCreditState()
                                        } else {
                                            view?.showUnknownError()
                                        }
                                    }
                            )
                    disposables.add(disposable)
                }
            }
        }
    }

    /**
     * Only the send button depends on the text, so message controls are left as they are.
     */
    fun onInputTextChanged(text: CharSequence?) {
        this.text = text
        updateSendButtonStatus()
    }

    fun onAttachedImageLoading() {
        this.imageLoading = true
        view?.showAttachedImageLoading()
        // Controls go disabled while the image loads.
        updateMessageControlsStatus()
    }

    /**
     * Loading ends here, but controls stay disabled because image is now non-null; only one image
     * can be staged.
     */
    fun onImageAttached(image: AttachedImage) {
        this.image = image
        this.imageLoading = false
        view?.showAttachedImage(image.image)
        updateSendButtonStatus()
        updateMessageControlsStatus()
    }

    fun onImageRemoveClick() {
        // removedByUser = true distinguishes this from the clearing done after a successful image
        // send.
        image?.let { view?.clearAttachedImage(it, removedByUser = true) }
        image = null
        updateSendButtonStatus()
        updateMessageControlsStatus()
    }

    fun onAddContactClick() {
        // The result is consumed by the listener set up in observeContact, which reloads the
        // contact.
        navigator.navigateForResult(NavigationTarget(Screen.ADD_CONTACT)
                .withParam(Param.PHONE_NUMBER, otherPhoneNumber))
    }

    fun onViewContactClick() {
        // Does nothing until the contact has loaded.
        contact?.let {
            navigator.navigateTo(NavigationTarget(Screen.VIEW_CONTACT)
                    .withParam(Param.CONTACT_ID, it.id))
        }
    }

    fun onMessageToSendClick(sendingMessage: ChatMessageBeingSent) {
        // Asks the provider to retry its pending sends; the clicked item itself is not passed on.
        messagesProvider.retrySendingMessages()
    }

    fun onImageClick(mediaUrl: String) {
        // The key is the literal "KEY_URL" rather than a Param, so the receiving screen must read
        // exactly that string.
        navigator.navigateTo(NavigationTarget(Screen.FULLSCREEN_IMAGE_VIEW)
                .withParam("KEY_URL", mediaUrl))
    }

    fun onCallClick() {
        navigator.navigateTo(NavigationTarget(Screen.NEW_CALL)
                .withParam(Param.PHONE_NUMBER, otherPhoneNumber))
    }

    fun onAddCreditsClick() {
        // The add-credits window needs the loaded line, so the click is ignored before it arrives.
        lineViewModel?.line?.let { view?.showAddCreditsWindow(it) }
    }

    fun onMessageSelected(message: ChatMessage?) {
        selectedMessage = message
    }

    fun onDeleteClick() {
        selectedMessage?.let {
            val disposable = messagesProvider.deleteMessage(it.message.id)
                    .subscribeInBackground()
            disposables.add(disposable)
        }
        // Cleared even when nothing was selected, as in the other menu actions.
        selectedMessage = null
    }

    fun onCopyClick() {
        selectedMessage?.let {
            clipboardProvider.copyToClipboard(it.message.messageBody)
        }
        selectedMessage = null
    }

    fun onContextMenuClosed() {
        selectedMessage = null
        // Unlike the menu actions, this also clears the highlighted selection in the view.
        view?.clearSelection()
    }

    fun onDownloadClick() {
        // Messages without a mediaUrl download nothing, but the selection is still cleared.
        selectedMessage?.message?.mediaUrl?.let {
            val disposable = filesProvider.downloadFile(it)
                    .subscribeInBackground {
                        view?.showPhotoDownloadConfirm()
                    }
            disposables.add(disposable)

        }
        selectedMessage = null
    }

    fun onSaveToPhotoVaultClick() {
        // Installed and supporting the import feature: import. Installed but lacking it: update
        // prompt. Not installed: install prompt. Each prompt is tracked, and the accept or dismiss
        // handlers below track the outcome.
        when {
            environment.isPhotoVaultAppInstalled()
                    && environment.doesPhotoVaultAppSupportFeature(PhotoVaultFeature.IMPORT_UNLISTED_PHOTOS) -> {
                selectedMessage?.message?.mediaUrl?.let {
                    val disposable = filesProvider.importToPhotoVault(it)
                            .subscribeInBackground {
                                view?.showSaveToPhotoVaultConfirm()
                            }
                    disposables.add(disposable)
                }
            }
            environment.isPhotoVaultAppInstalled() -> {
                analytics.track(AnalyticsEvents.PV_UPDATE_PROMPT)
                view?.showUpdatePhotoVault()
            }
            else -> {
                analytics.track(AnalyticsEvents.PV_INSTALL_PROMPT)
                view?.showGetPhotoVault()
            }
        }
        selectedMessage = null
    }

    fun onGetPhotoVaultClick() {
        analytics.track(AnalyticsEvents.PV_INSTALL_PROMPT_ACCEPT)
        // Both install and update prompts lead to the same store target.
        navigator.navigateTo(PlayStoreTarget(PlayStoreApp.PHOTO_VAULT))
    }

    fun onGetPhotoVaultCanceled() {
        analytics.track(AnalyticsEvents.PV_INSTALL_PROMPT_DISMISS)
    }

    fun onUpdatePhotoVaultClick() {
        analytics.track(AnalyticsEvents.PV_UPDATE_PROMPT_ACCEPT)
        navigator.navigateTo(PlayStoreTarget(PlayStoreApp.PHOTO_VAULT))
    }

    fun onUpdatePhotoVaultCanceled() {
        analytics.track(AnalyticsEvents.PV_UPDATE_PROMPT_DISMISS)
    }

    private fun updateSendButtonStatus() {
        // Example: text "hi" with credits 0 on a limited line gives disabled; the same on an
        // unlimited line gives enabled. While the line is unknown, `!= true` treats it as limited.
        val hasContent = text?.isNotEmpty() == true || image != null
        view?.setSendButtonEnabled(when {
            !hasContent -> false
            credits <= 0 && lineViewModel?.line?.isUnlimited != true -> false
            contact?.isSpecialContact == true -> false
            else -> true
        })
    }

    private fun updateMessageControlsStatus() {
        val enabled = when {
            // Controls are disabled with no credits on a limited line, while an image loads, or
            // once an image is staged.
            credits <= 0 && lineViewModel?.line?.isUnlimited != true -> false
            imageLoading -> false
            image != null -> false
            else -> true
        }
        view?.setMessageControlsEnabled(enabled)
    }

    private fun observeTextRemaining() {
        val disposable = textRemainingProvider.observe()
                .distinctUntilChanged()
                .map { it > 0 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it) {
                                view?.clearNoCreditState()
                            } else {
                                view?.setNoCreditState()
                            }
                        },
                        {
                            Timber.e(it, "Error observing text remaining")
                        }
                )
        disposables.add(disposable)
    }

    private fun List<ChatItem>.insertTimeHeaders(): List<ChatItem> {
        // A gap longer than five minutes (300000 ms) between neighbouring items starts a new
        // header group; a gap of exactly five minutes does not.
        val timePeriod = TimeUnit.MINUTES.toMillis(5)
        val result = mutableListOf<ChatItem>()
        var previousMessage: ChatItem? = null
        // Walks the list backwards. dt is positive only when this walk runs forward in time, that
        // is, when the incoming list is newest first. Example: reversed times 10:00, 10:03, 10:09
        // give header, 10:00, 10:03, header, 10:09.
        this.asReversed().forEach {
            val dt = previousMessage?.run {
                it.sentTime.time - sentTime.time
            }
            // The first item walked always gets a header because dt is null for it.
            if (dt == null || dt > timePeriod) {
                result.add(ChatTimeHeader(it.sentTime))
            }
            result.add(it)
            previousMessage = it
        }

        // Reversing restores the input order, so each header ends up right after the item that
        // opens its group.
        return result.reversed()
    }
}
