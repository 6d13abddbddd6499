/*
 * Shows a single web page inside the app, with a toolbar, a progress bar and an error text.
 * Callers build the launch Intent with intent(); onCreate reads those extras back to set the cache
 * mode, URL, title, background and error text styling. The two WebView clients share progressDone.
 * The progress callback sets it once loading reaches 100. The page-finished callback then uses it
 * to choose whether to fade in the page or the error text. Back presses walk the WebView history
 * before leaving, while the toolbar's up arrow closes the screen directly.
 */
package com.getkeepsafe.unlisted.hub

import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import com.unlistedmobile.unlisted.R
import kotlinx.android.synthetic.main.activity_webview.*
import timber.log.Timber

class WebActivity : AppCompatActivity() {

    companion object {
        private const val URL = "url"
        private const val CACHE_MODE = "cache_mode"
        private const val TITLE = "title"
        private const val BACKGROUND = "background"
        private const val ERROR_TEXT = "error_text"
        private const val ERROR_STYLE = "error_style"

        /**
         * Title and background are only stored when given, so onCreate falls back to the layout's
         * title and background. An empty errorText or an errorStyle of -1 likewise leaves the
         * layout's error text unchanged.
         */
        fun intent(context: Context,
                   url: String,
                   title: String? = null,
                   @ColorRes backgroundColorId: Int = 0,
                   cacheMode: Int = WebSettings.LOAD_NO_CACHE,
                   errorText: String = "",
                   errorStyle: Int = -1) : Intent {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(URL, url)
            intent.putExtra(CACHE_MODE, cacheMode)
            intent.putExtra(ERROR_TEXT, errorText)
            intent.putExtra(ERROR_STYLE, errorStyle)

            if (title != null) {
                intent.putExtra(TITLE, title)
            }

            if (backgroundColorId != 0) {
                intent.putExtra(BACKGROUND, backgroundColorId)
            }

            return intent
        }
    }

    /**
     * Set once progress first reaches 100 and never reset afterwards, so later pages in the same
     * screen keep it true.
     */
    private var progressDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        web_view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar is only reshown while a load is under way, so a repeated 100 report does
                // not make it flash.
                if (newProgress < 100) {
                    if (findViewById<ProgressBar>(R.id.progress_bar).visibility == View.GONE) {
                        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                    }
                }
                findViewById<ProgressBar>(R.id.progress_bar).progress = newProgress

                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    progressDone = true
                }
            }
        }

        web_view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try{
                    // mailto links are handed to an e-mail app instead of being loaded
                    if (url.startsWith("mailto:")) {
                        val mailTo = MailTo.parse(url)
                        val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                        mailIntent.putExtra(Intent.EXTRA_CC, mailTo.cc)
                        mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                        startActivity(Intent.createChooser(mailIntent, getString(R.string.action_contact_support)))
                        // Reloads the page so it stays on the current content after handing off
                        // the mailto link; true keeps the WebView from loading the link itself.
                        view.reload()

                        return true

                    } else {
                        // Any other URL is loaded into this same WebView, and the method then
                        // falls through to return false.
                        Timber.d("WV: Redirect url to: %s", url)
                        view.loadUrl(url)
                    }
                } catch (e: Throwable) {
                    // Any failure, including from MailTo.parse or startActivity, is only logged,
                    // and the method returns false.
                    Timber.e(e)
                }

                return false;
            }

            override fun onPageFinished(view: WebView, url: String) {
                Timber.d("Finished loading: %s", url)
                // The page only fades in after progress reached 100, and only once. A finish
                // before progress reached 100 fades in the error text instead.
                if (progressDone && findViewById<WebView>(R.id.web_view).visibility != View.VISIBLE) {
                    findViewById<WebView>(R.id.web_view).apply {
                        alpha = 0f
                        animate()
                            .alpha(1f)
                            .start()
                        visibility = View.VISIBLE
                    }
                } else if (!progressDone) {
                    findViewById<TextView>(R.id.textview_error).apply {
                        alpha = 0f
                        animate()
                            .alpha(1f)
                            .start()
                        visibility = View.VISIBLE
                    }
                }
            }
        }

        // getInt yields 0 for a missing key, so LOAD_DEFAULT applies only when the intent has no
        // extras at all. Intents built by intent() always carry a cache mode.
        val cacheMode = intent?.extras?.getInt(CACHE_MODE) ?: WebSettings.LOAD_DEFAULT
        web_view.settings.cacheMode = cacheMode
        web_view.settings.javaScriptEnabled = true

        // Without a URL nothing is loaded, so no progress arrives and neither the page nor the
        // error text is faded in.
        val url = intent?.extras?.getString(URL) ?: ""
        if (url.isNotEmpty()) {
            web_view.loadUrl(url)
        }

        val title = intent?.extras?.getString(TITLE)
        if (title != null) {
            toolbar.title = title
        }

        val background = intent?.getIntExtra(BACKGROUND, 0) ?: 0
        if (background != 0) {
            // The extra holds a color resource id, not a color value, so it is resolved through
            // resources here.
            layout_frame.setBackgroundColor(resources.getColor(background))
        }

        val errorText = intent?.getStringExtra(ERROR_TEXT) ?: ""
        if (errorText.isNotBlank()) {
            textview_error.text = errorText
        }

        val errorStyle = intent?.getIntExtra(ERROR_STYLE, -1) ?: -1
        if (errorStyle != -1) {
            TextViewCompat.setTextAppearance(textview_error, errorStyle)
        }

    }

    override fun onBackPressed() {
        if (web_view.canGoBack()) {
            web_view.goBack();
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Uses the activity's own back handling and skips the WebView history, so up always leaves the
     * screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }
}
