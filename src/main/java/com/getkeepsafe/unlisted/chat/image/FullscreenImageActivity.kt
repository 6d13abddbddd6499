/*
 * Shows one image full screen from a URL passed as an intent extra, with a close icon as the up
 * button and a download button. onCreate creates and registers the presenter first, then reads the
 * URL. If the extra is missing it finishes the screen; otherwise it loads the image with Glide
 * into a zoomable view. Download clicks go to the presenter, which reads the URL back through
 * imageUrl.
 */
package com.getkeepsafe.unlisted.chat.image

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.ui.SlidingPanel
import com.getkeepsafe.unlisted.util.GlideApp
import com.otaliastudios.zoom.ZoomImageView
import com.unlistedmobile.unlisted.R

class FullscreenImageActivity : BaseActivity(), FullscreenImageView {
    private lateinit var presenter: FullscreenImagePresenter
    private var photoVaultPanel: SlidingPanel? = null

    companion object {
        /**
         * Intent extra key for the image URL, read both in onCreate and by the imageUrl getter.
         */
        const val KEY_URL = "KEY_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        presenter = FullscreenImagePresenter(app.filesProvider, app.environment, navigator, app.analytics)
        registerPresenter(presenter, this)

        val imageUrl = intent.getStringExtra(KEY_URL)
        if (imageUrl == null) {
            finish()
            return
        }

        GlideApp.with(this)
                .load(imageUrl)
                .into(findViewById<ZoomImageView>(R.id.fullscreen_image_view_image))
        findViewById<ImageView>(R.id.fullscreen_button_download).setOnClickListener { presenter.onDownloadClick() }
    }

    override fun onBackPressed() {
        // Copied to a local so the null check smart-casts the mutable property.
        val photoVaultPanel = photoVaultPanel
        if (photoVaultPanel != null) {
            photoVaultPanel.hide()
            return
        }

        super.onBackPressed()
    }

    override val imageUrl: String?
        get() = intent.getStringExtra(KEY_URL)
}
