/*
 * Screen that receives image share intents and lets the user pick a line to share them to. It
 * builds a SharePresenter from the app's lines provider and navigator, registers itself as that
 * presenter's view, then prepares the list. The presenter reads the share kind and stream URIs
 * back through action and uris and pushes lines into showLines. It also receives each row click
 * through onLineClick.
 */
package com.getkeepsafe.unlisted.share

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.base.theme.AppTheme
import com.getkeepsafe.unlisted.domain.lines.model.Line
import com.getkeepsafe.unlisted.domain.share.ShareAction
import com.getkeepsafe.unlisted.util.setGone
import com.github.ajalt.flexadapter.FlexAdapter
import com.unlistedmobile.unlisted.R

class ShareActivity : BaseActivity(), ShareView {

  private lateinit var presenter: SharePresenter
  private val linesAdapter = FlexAdapter<Line>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_line)

    // The click handlers set up in setupList read presenter only when a row is tapped, so it just
    // has to be assigned before any click arrives.
    presenter = SharePresenter(app.linesProvider, navigator)

    registerPresenter(presenter, this)

    setupList()
  }

  /**
   * Only a single or multiple send with an image/ MIME type maps to an action. Any other intent
   * gives null, which makes the presenter close the screen.
   */
  override val action: ShareAction? get() = when {
    intent.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true -> ShareAction.SHARE_IMAGE
    intent.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith("image/") == true -> ShareAction.SHARE_MULTIPLE_IMAGES
    else -> null
  }

  /**
   * Merges the single-stream and multi-stream extras into one list of URI strings. An empty list
   * means neither extra produced a Uri.
   */
  override val uris: ArrayList<String> get() {
    val uris = ArrayList<String>()

    (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.apply {
      uris.add(toString())
    }

    intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.apply {
      uris.addAll(map { (it as Uri).toString() })
    }

    return uris
  }

  override fun showLines(lines: List<Line>) {
    linesAdapter.resetItems(lines)
  }

  override fun setThemeColor(color: String) {
    app.themeSettings.theme = AppTheme.fromColor(color)
  }

  private fun setupList() {
    linesAdapter.registerType(Line::class.java, R.layout.item_line) { item, view, viewType ->
      val line = item as Line
      // In this list every row hides the unread marker and the updates text.
      view.findViewById<FrameLayout>(R.id.line_red_marker).setGone()
      view.findViewById<TextView>(R.id.line_textview_updates).setGone()

      view.findViewById<TextView>(R.id.line_name).text = line.description
      view.findViewById<TextView>(R.id.line_number).text = line.friendly_name

      // Lines without a color fall back to the primary color. Otherwise the color string is mapped
      // through AppTheme to a color resource.
      val color = line.color?.let { AppTheme.fromColor(it).color } ?: R.color.colorPrimary
      view.findViewById<TextView>(R.id.line_name)
          .setTextColor(ResourcesCompat.getColor(resources, color, null))

      view.setOnClickListener { presenter.onLineClick(line) }
    }

    findViewById<RecyclerView>(R.id.select_line_recycler).apply {
      layoutManager = LinearLayoutManager(context)
      adapter = linesAdapter
    }
  }
}
