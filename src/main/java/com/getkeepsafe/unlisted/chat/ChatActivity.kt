/*
 * The chat screen for one line and one recipient, where the ChatPresenter built in onCreate drives
 * the view through the ChatView callbacks and receives user actions from the listeners set up
 * there. Images arrive from three sources: URIs passed in the starting intent, a gallery pick and
 * a camera capture. Gallery and camera results are only recorded in onActivityResult; onPostResume
 * then decodes them on a background observable, and prepareAndStoreBitmap compresses each one into
 * a private folder before presenter.onImageAttached receives it. The credits and photo vault
 * panels are kept in fields so that back presses close them before leaving the screen.
 */
package com.getkeepsafe.unlisted.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.data.provider.TextRemainingProvider
import com.getkeepsafe.unlisted.data.util.BitmapUtils
import com.getkeepsafe.unlisted.domain.contacts.model.Contact
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.navigation.Param
import com.getkeepsafe.unlisted.home.AddCreditsPanel
import com.getkeepsafe.unlisted.ui.createMenu
import com.getkeepsafe.unlisted.ui.registerCustomMenu
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.formatSentTime
import com.getkeepsafe.unlisted.util.GlideApp
import com.getkeepsafe.unlisted.util.subscribeInBackground
import com.getkeepsafe.unlisted.util.visibleIf
import com.getkeepsafe.unlisted.util.setVisible
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setImage
import com.getkeepsafe.unlisted.util.dp
import com.getkeepsafe.unlisted.util.quantityString
import com.github.ajalt.flexadapter.FlexAdapter
import com.jakewharton.rxbinding2.widget.textChanges
import com.unlistedmobile.unlisted.R

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.util.UUID

import timber.log.Timber

/**
 * Implements ChatView so the presenter can push messages, credits, contact details and attachment
 * state. The message row binders call back into loadImage, registerMenu and showMenu.
 */
class ChatActivity : BaseActivity(), ChatView {
    /**
     * Assigned in onCreate before any listener that uses it is attached. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit internal var presenter: ChatPresenter
    /**
     * Written only by setPhotoVaultAppAvailable. It is internal so other classes in the module can
     * read it.
     */
    internal var photoAppAvailable = false
    /**
     * Non-null while a photo vault panel is on screen. The panel's onHide callback sets it back to
     * null.
     */
    internal var photoVaultPanel: SlidingPanel? = null
    /**
     * The last contact passed to showContact. It decides which menu items onPrepareOptionsMenu
     * shows.
     */
    private var contact: Contact? = null
    private val adapter = FlexAdapter<ChatItem>()
    /**
     * Formats counts with the locale's grouping, e.g. 1500 becomes "1,500" in a US locale.
     */
    private val numberFormat = NumberFormat.getIntegerInstance()
    private var addCreditsPanel: AddCreditsPanel? = null
    /**
     * The running background image load. onPostResume disposes it before replacing it, and onStop
     * disposes it.
     */
    private var attachImageDisposable: Disposable? = null
    /**
     * A gallery result waiting for onPostResume to load it; cleared once the load has been
     * attempted.
     */
    private var imageToAttachUri: Uri? = null
    /**
     * A camera capture file waiting for onPostResume to load it; cleared once the load has been
     * attempted.
     */
    private var imageToAttachFilePath: String? = null
    /**
     * The file handed to the camera app. It becomes imageToAttachFilePath only when the capture
     * returns RESULT_OK.
     */
    private var imageFilePath: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<RecyclerView>(R.id.chatList).also {
            // With reverseLayout, adapter position 0 is drawn at the bottom, so the list fills
            // upward from the input bar as chats usually do.
            it.layoutManager = LinearLayoutManager(it.context).apply { reverseLayout = true }
            it.setHasFixedSize(false)
        }

        // The line id falls back to 0 when the extra is missing, and recipient is null when there
        // is no phone number extra.
        val lineId = intent.getIntExtra(Param.LINE_ID, 0)
        val recipient = intent.getStringExtra(Param.PHONE_NUMBER)

        presenter = ChatPresenter(app.linesProvider, app.userProvider,
                app.messagesProvider, app.contactsProvider, lineId, recipient, TextRemainingProvider,
                navigator, app.clipboardProvider, app.filesProvider, app.environment, app.analytics)
                .apply { registerPresenter(this, this@ChatActivity) }

        setupList()

        // RxBinding emits the current text on subscribe and then on every edit. Each value goes to
        // the presenter, which can then toggle the send button.
        findViewById<EditText>(R.id.chat_text_message)
                .textChanges()
                .subscribe { presenter.onInputTextChanged(it) }

        findViewById<ImageView>(R.id.chat_button_send).setOnClickListener {
            // The text is read when the button is clicked rather than cached from textChanges.
            presenter.onSendButtonClicked(findViewById<EditText>(R.id.chat_text_message).text.toString())
        }

        findViewById<ImageView>(R.id.chat_button_image).setOnClickListener {
            // Open the image gallery
            val intent = Intent().apply {
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }
            // The chosen image comes back in onActivityResult under PICK_IMAGE_REQUEST.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_select_image)), PICK_IMAGE_REQUEST)
        }

        findViewById<ImageView>(R.id.chat_button_camera).setOnClickListener {
            try {
                val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // createImageFile also stores the path in imageFilePath, which is how
                // onActivityResult finds the captured photo.
                val photoFile = createImageFile()
                // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
                // is declared by a provider that covers the camera folder.
                val photoUri = FileProvider.getUriForFile(this, "com.unlistedmobile.unlisted.FileProvider", photoFile)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // When no app can handle the capture intent, nothing is launched.
                if (takePhotoIntent.resolveActivity(packageManager) !== null) {
                    startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST)
                }
            } catch (e: IOException) {
                Timber.e(e)
            }

        }

        findViewById<LinearLayout>(R.id.chat_no_credits).setOnClickListener { presenter.onAddCreditsClick() }
        findViewById<LinearLayout>(R.id.chat_credits_panel).setOnClickListener { presenter.onAddCreditsClick() }
        findViewById<ImageView>(R.id.chat_button_remove_image).setOnClickListener { presenter.onImageRemoveClick() }

        // Handle any images attached when the activity starts
        val attachedImageUris = intent.getStringArrayListExtra(Param.IMAGE_URIS)
        // A null or empty list skips loading entirely.
        if (attachedImageUris != null && !attachedImageUris.isEmpty()) {
            presenter.onAttachedImageLoading()
            // Emits one AttachedImage for each URI that decodes and compresses. A URI that fails
            // is logged and skipped, so the other URIs still get a chance.
            attachImageDisposable = Observable
                    .create<AttachedImage> { emitter ->
                        attachedImageUris.forEach { uri ->
                            try {
                                val bitmap = BitmapUtils.getBitmapFromMediaStorage(this, Uri.parse(uri))
                                if (bitmap != null) {
                                    prepareAndStoreBitmap(bitmap)?.also { emitter.onNext(it) }
                                } else {
                                    Timber.e("Could not load bitmap: " + uri)
                                }
                            } catch (t: Throwable) {
                                Timber.e(t)
                            }
                        }

                        emitter.onComplete()
                    }
                    .subscribeInBackground { presenter.onImageAttached(it) }
        }
    }

    override fun onBackPressed() {
        // Back presses close panels first, from the top: the credits panel, then the photo vault
        // panel, and only then the activity itself. The photo vault panel clears its reference
        // when it hides, so the next back press reaches the activity.
        if (addCreditsPanel?.hide() == true) return
        // When a photo vault panel is showing, back only hides it. Otherwise the activity handles
        // the press normally.
        photoVaultPanel?.also {
            photoVaultPanel?.hide()
        } ?: run {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_chat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The null check makes a missing contact count as not a phone contact.
        val isPhoneContact = contact != null && contact?.isPhoneContact == true

        menu?.findItem(R.id.chat_add_contact)?.also {
            // Add contact is shown only for a known contact that is none of phone, Keepsafe or
            // special. A null contact hides it, because null == false is false.
            it.isVisible = !isPhoneContact && contact != null && contact?.isKeepsafeContact == false &&
                    contact?.isSpecialContact == false
        }

        menu?.findItem(R.id.chat_show_contact)?.also {
            it.isVisible = isPhoneContact
        }

        menu?.findItem(R.id.chat_call)?.also {
            // With a null contact both comparisons are false, so Call is hidden until showContact
            // supplies a contact.
            it.isVisible = contact?.isKeepsafeContact == false && contact?.isSpecialContact == false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item has no id and falls through to the superclass.
        return when (item?.itemId) {
            R.id.chat_add_contact -> {
                presenter.onAddContactClick()
                true
            }

            R.id.chat_show_contact -> {
                presenter.onViewContactClick()
                true
            }

            R.id.chat_call -> {
                presenter.onCallClick()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // onActivityResult runs before the activity resumes, so a pending result it recorded is
        // picked up here.
        if (imageToAttachUri != null || imageToAttachFilePath != null) {
            presenter.onAttachedImageLoading()
            // Any earlier load is disposed so only one load delivers to the presenter at a time.
            attachImageDisposable?.dispose()
            // Each pass handles one source and checks the gallery URI first. If both are set, the
            // file path waits for a later resume. Each field is cleared after its attempt, so a
            // later resume does not load the same image again.
            attachImageDisposable = Observable.create<AttachedImage>({ emitter ->
                if (imageToAttachUri != null) {
                    try {
                        val bitmap = BitmapUtils.getBitmapFromMediaStorage(this, imageToAttachUri!!)
                        if (bitmap != null) {
                            val attachedImage = prepareAndStoreBitmap(bitmap)
                            if (attachedImage != null) {
                                emitter.onNext(attachedImage)
                            }
                        } else {
                            Timber.e("Could not load bitmap: " + imageToAttachUri.toString())
                        }
                    } catch (t: Throwable) {
                        Timber.e(t)
                    }

                    imageToAttachUri = null

                } else if (imageToAttachFilePath != null) {
                    try {
                        val bitmap = BitmapUtils.getBitmapFromFile(imageToAttachFilePath!!)
                        if (bitmap != null) {
                            val attachedImage = prepareAndStoreBitmap(bitmap)
                            if (attachedImage != null) {
                                emitter.onNext(attachedImage)
                            }
                        } else {
                            Timber.e("Could not load bitmap: " + imageToAttachFilePath)
                        }
                    } catch (t: Throwable) {
                        Timber.e(t)
                    }

                    imageToAttachFilePath = null
                }

                emitter.onComplete()
            }).subscribeInBackground { presenter.onImageAttached(it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A gallery pick needs a data URI. A camera capture returns no URI here because the photo
        // was written to the EXTRA_OUTPUT file.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            imageToAttachUri = data.data
        } else if (requestCode == TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            if (imageFilePath != null) {
                // The path is moved into the pending field and cleared here, so the same capture
                // is queued at most once.
                imageToAttachFilePath = imageFilePath
                imageFilePath = null
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Disposing stops delivery from any load still running in the background.
        attachImageDisposable?.dispose()
    }

    override fun updateMessages(messages: List<ChatItem>) {
        // resetItems replaces the adapter's whole list with the presenter's current one.
        adapter.resetItems(messages)
    }

    override fun setSendButtonEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.chat_button_send).isEnabled = enabled
    }

    override fun setSendPanelVisible(visible: Boolean) {
        findViewById<LinearLayout>(R.id.chat_layout_send).visibleIf(visible)
    }

    override fun setNoCreditState() {
        findViewById<LinearLayout>(R.id.chat_no_credits).setVisible()
    }

    override fun clearNoCreditState() {
        findViewById<LinearLayout>(R.id.chat_no_credits).setGone()
    }

    override fun clearInputText() {
        // Clearing the Editable emits an empty string through textChanges, which reaches the
        // presenter.
        findViewById<EditText>(R.id.chat_text_message).text.clear()
    }

    override fun showNotEnoughCreditModal() {
        showSnackbar(R.string.not_enough_credits_error)
    }

    override fun showUnknownError() {
        showSnackbar(R.string.unknown_error)
    }

    override fun showContact(phoneNumber: String, contact: Contact?) {
        // The contact is stored before invalidateOptionsMenu, so the next onPrepareOptionsMenu
        // sees it.
        this.contact = contact
        if (contact == null) {
            findViewById<TextView>(R.id.chat_text_contact_name).text = phoneNumber
            // With no contact, the raw phone number and the default avatar are shown.
            findViewById<CircleImageView>(R.id.chat_imageview_contact_avatar).setImageResource(R.drawable.avatar)

        } else {
            findViewById<TextView>(R.id.chat_text_contact_name).text = contact.name
            contact.avatar?.also {
                findViewById<CircleImageView>(R.id.chat_imageview_contact_avatar).setImage(it)
            } ?: run {
                findViewById<CircleImageView>(R.id.chat_imageview_contact_avatar).setImageResource(R.drawable.avatar)
            }
        }

        invalidateOptionsMenu()
    }

    override fun showAddCreditsWindow(line: Line) {
        // Any existing credits panel is hidden before the new one replaces it, so only one is on
        // screen.
        addCreditsPanel?.also {
            it.hide()
        }

        // A fresh panel is built for the given line on each call.
        addCreditsPanel = AddCreditsPanel(line, app.syncRepository, app.paymentsProvider, app.userProvider)

        addCreditsPanel?.also {
            it.show(findViewById<View>(android.R.id.content) as ViewGroup,
                    this,
                    AddCreditsPanel.Mode.TEXTS)
        }
    }

    override fun clearSelection() {
        // Drops any message selection kept by the adapter, for example after a message menu
        // action.
        adapter.deselectAllItems()
    }

    private fun setupList() {
        findViewById<RecyclerView>(R.id.chatList).adapter = adapter

        // The row binders also attach the message menu.
        adapter.register<ChatMessageIncoming>(R.layout.item_chat_incoming, IncomingMessageBinder(this))
        adapter.register<ChatMessageOutgoing>(R.layout.item_chat_outgoing, OutgoingMessageRenderer(this))
        // Time headers are bound inline: the header's sentTime is formatted into the row's time
        // text.
        adapter.register<ChatTimeHeader>(R.layout.item_chat_time_header) { header, view, _ ->
            view.findViewById<TextView>(R.id.chat_text_time).text = header.sentTime.formatSentTime(this)
        }

        adapter.register<ChatMessageBeingSent>(R.layout.item_chat_sending, SendingMessageRenderer(this))
    }

    override fun showCredits(credits: Int) {
        // quantityString picks the plural form from credits and fills it with the grouped number,
        // e.g. 1 uses the singular form and 1200 the plural form with "1,200".
        findViewById<TextView>(R.id.chat_text_credits).text = quantityString(
                R.plurals.home_text_credits,
                credits,
                numberFormat.format(credits))
    }

    override fun setCreditsVisible(visible: Boolean) {
        findViewById<LinearLayout>(R.id.chat_credits_panel).visibleIf(visible)
    }

    override fun showLine(line: Line) {
        findViewById<TextView>(R.id.chat_text_line_name).text = line.description
        findViewById<TextView>(R.id.chat_text_line_number).text = line.friendly_name
    }

    override fun setPhotoVaultAppAvailable(available: Boolean) {
        photoAppAvailable = available
    }

    override fun showGetPhotoVault() {
        // Hiding the current panel runs its onHide, which also clears photoVaultPanel.
        photoVaultPanel?.also {
            photoVaultPanel?.hide()
        }

        SlidingPanel.show(R.layout.layout_get_photo_vault,
                findViewById<View>(android.R.id.content) as ViewGroup,
                SlidingPanel.Origin.BOTTOM,
                true).apply {

            // Stays true unless the store button was used, so closing the panel any other way
            // shows the photo app required snackbar.
            var showSnack = true
            view.findViewById<Button>(R.id.get_pv_button_done).setOnClickListener {
                hide()

                try {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        // The market scheme opens the Play Store app. If nothing handles it,
                        // ActivityNotFoundException falls back to the web listing.
                        data = Uri.parse("market://details?id=" + app.getString(R.string.photo_vault_package))
                    })
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getString(R.string.photo_vault_package))
                    })
                }

                // Don't show the snackbar if the intent resulted in an activity launch
                showSnack = false
            }

            // Clearing the field here means the next back press reaches the activity.
            setOnHide {
                photoVaultPanel = null
                if (showSnack) {
                    showSnackbar(R.string.chat_photo_app_required)
                }
            }

            // Stored so that onBackPressed and the next show call can hide this panel.
            photoVaultPanel = this
        }
    }

    override fun showUpdatePhotoVault() {
        photoVaultPanel?.also {
            photoVaultPanel?.hide()
        }

        SlidingPanel.show(R.layout.layout_update_photo_vault,
                findViewById<View>(android.R.id.content) as ViewGroup,
                SlidingPanel.Origin.BOTTOM,
                true).apply {

            var showSnack = true
            view.findViewById<Button>(R.id.update_pv_button_update).setOnClickListener {
                // Don't show the snackbar if the intent resulted in an activity launch
                showSnack = false
                hide()

                try {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("market://details?id=" + app.getString(R.string.photo_vault_package))
                    })
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getString(R.string.photo_vault_package))
                    })
                }
            }

            // The close button leaves showSnack true, so closing this way shows the snackbar.
            view.findViewById<ImageView>(R.id.update_pv_button_close).setOnClickListener {
                hide()
            }

            setOnHide {
                photoVaultPanel = null
                if (showSnack) {
                    showSnackbar(R.string.chat_photo_app_required)
                }
            }

            photoVaultPanel = this
        }
    }

    override fun showPhotoDownloadConfirm() {
        showSnackbar(R.string.chat_download_confirm)
    }

    override fun showSaveToPhotoVaultConfirm() {
        showSnackbar(R.string.chat_import_pv_confirm)
    }


    override fun clearAttachedImage(image: AttachedImage, removedByUser: Boolean) {
        val imageFile = File(image.file)
        // The file, its cache entry and the bitmap are released only when the user removed the
        // image. Otherwise all three are left in place. Once recycled, the bitmap must not be
        // drawn again.
        if (imageFile.exists() && removedByUser) {
            imageFile.delete()
            app.bitmapCache.remove(image.file)
            image.image.recycle()
        }

        // Resource 0 clears the drawable so the image view no longer refers to the bitmap.
        findViewById<ImageView>(R.id.chat_image_message).setImageResource(0)
        findViewById<EditText>(R.id.chat_text_message).hint =
                getString(R.string.chat_input_hint)
        findViewById<ImageView>(R.id.chat_image_message).setGone()
        findViewById<ImageView>(R.id.chat_button_remove_image).setGone()
    }

    override fun showAttachedImage(image: Bitmap) {
        findViewById<ImageView>(R.id.chat_image_message).setImageBitmap(image)
        // The hint is blanked while an image is attached and restored by clearAttachedImage.
        findViewById<EditText>(R.id.chat_text_message).hint = ""
        findViewById<ImageView>(R.id.chat_image_message).setVisible()
        findViewById<ImageView>(R.id.chat_button_remove_image).setVisible()
        // Hides the spinner that showAttachedImageLoading turned on.
        findViewById<ProgressBar>(R.id.chat_progress_image_loading).setGone()
    }

    override fun showAttachedImageLoading() {
        findViewById<ProgressBar>(R.id.chat_progress_image_loading).setVisible()
        // The hint is blanked during loading so it does not show behind the spinner.
        findViewById<EditText>(R.id.chat_text_message).hint = ""
    }

    /**
     * The send button is not touched here; setSendButtonEnabled controls it separately.
     */
    override fun setMessageControlsEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.chat_button_camera).isEnabled = enabled
        findViewById<ImageView>(R.id.chat_button_image).isEnabled = enabled
        findViewById<EditText>(R.id.chat_text_message).isEnabled = enabled
    }


    internal fun loadImage(mediaUrl: String, imageView: ImageView) {
        // Glide loads asynchronously into the view and shows the placeholder meanwhile. The
        // override limits the decoded size to 250dp square in pixels, e.g. 500x500 at density 2.
        GlideApp.with(this).load(mediaUrl)
                .placeholder(R.drawable.chat_image_placeholder)
                .override(dp(250f).toInt(), dp(250f).toInt())
                .into(imageView)
    }

    internal fun registerMenu(view: View, message: ChatMessage, imageView: ImageView?) {
        // registerMenu and showMenu each build a fresh MessageMenuListener for the given message.
        view.registerCustomMenu(createCustomMenuListener(message))
    }

    internal fun showMenu(view: View, message: ChatMessage, coordinateX: Float, coordinateY: Float) {
        // The touch coordinates are truncated to whole pixels for placing the menu.
        createMenu(createCustomMenuListener(message), view, coordinateX.toInt(), coordinateY.toInt())
    }

    private fun createCustomMenuListener(message: ChatMessage): MessageMenuListener {
        return MessageMenuListener(this, message)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // A camera folder inside the app cache. mkdirs does nothing when it already exists.
        val storageDir = File(cacheDir, "camera")
        storageDir.mkdirs()
        // createTempFile adds a random part between prefix and suffix, so each capture gets its
        // own file.
        val image = File.createTempFile("camera-", ".jpg", storageDir)

        imageFilePath = image.absolutePath
        return image
    }

    @Throws(IOException::class)
    internal fun prepareAndStoreBitmap(bitmap: Bitmap): AttachedImage? {
        // getDir creates, if needed, a private directory named with an "app_" prefix.
        val dir = getDir(IMAGES_TO_SEND_FOLDER, Context.MODE_PRIVATE)
        // A random UUID name keeps attachments from overwriting each other.
        val fileName = UUID.randomUUID().toString()
        val file = File(dir, fileName)

        // Tries JPEG quality 80, 70 and so on down to 10, eight tries, and keeps the first
        // encoding under 5 MiB (5,242,880 bytes). For example, if 80 gives 6 MB and 70 gives 4.8
        // MB, the quality-70 bytes are written. If even 10 is too large, the method returns null
        // and the callers emit nothing.
        for (q in 80 downTo 10 step 10) {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, outputStream)
            if (outputStream.size() < 5 * 1024 * 1024) {
                // Bitmap is the appropriate size to send
                FileOutputStream(file).use { outputStream.writeTo(it) }
                // The cache key is the file's absolute path, the same key clearAttachedImage
                // removes.
                app.bitmapCache.cache(bitmap, file.absolutePath)
                // The returned image is the original bitmap, while the file holds the compressed
                // JPEG.
                return AttachedImage(bitmap, file.absolutePath, "image/jpeg")
            }
        }
        return null
    }

    companion object {
        /**
         * These request codes tell gallery results apart from camera results in onActivityResult.
         */
        const val PICK_IMAGE_REQUEST = 42
        const val TAKE_PHOTO_REQUEST = 43

        /**
         * Folder name passed to getDir for compressed images waiting to be sent.
         */
        const val IMAGES_TO_SEND_FOLDER = "imagesToSend"
    }
}
