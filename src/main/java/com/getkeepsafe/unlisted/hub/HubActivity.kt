/*
 * Shows a hub screen as one RecyclerView of account and help rows, built from marker objects that
 * FlexAdapter maps to layouts and binders. onCreate creates the HubPresenter and registers it with
 * this activity as its HubView. Each setData call then stores the email, registers every row type
 * and resets the adapter's items, in that order. Row taps forward to presenter methods, and
 * openApp either launches an installed package or opens its store page.
 */
package com.getkeepsafe.unlisted.hub

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.unlisted.base.BaseActivity
import com.getkeepsafe.unlisted.util.isPackageInstalled
import com.getkeepsafe.unlisted.util.launchApp
import com.getkeepsafe.unlisted.util.launchPlayStore
import com.getkeepsafe.unlisted.util.setGone
import com.getkeepsafe.unlisted.util.setVisible
import com.github.ajalt.flexadapter.FlexAdapter
import com.unlistedmobile.unlisted.R

class HubActivity : BaseActivity(), HubView {
  /**
   * Assigned in onCreate before registerPresenter; the row click lambdas read it only when a row
   * is tapped.
   */
  private lateinit var presenter: HubPresenter
  private val adapter = FlexAdapter<Any>()
  /**
   * Holds the last email passed to setData; setupList copies it into the ItemEmail binder.
   */
  private var email = ""

  /**
   * Marker singletons used as list items: the adapter picks a layout and binder from each object's
   * type, so one instance per row kind is enough.
   */
  object HeaderAccount
  object ItemEmail
  object ItemLogout
  object HeaderHelp
  object ItemFAQ
  object ItemSupport
  object ItemPP
  object ItemTOS

  private object Gap
  private object Divider
  private object Footer

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_generic_list)

    presenter = HubPresenter(navigator, app.userProvider, app.emailProvider)
    registerPresenter(presenter, this)
  }

  /**
   * Rebuilds the whole list on every call. The email must be stored before setupList so the email
   * row captures the new value, and types are registered before resetItems so every item already
   * has a binder.
   */
  override fun setData(email: String, apps: List<HubApp>) {
    this.email = email
    val list = mutableListOf<Any>(
        HeaderAccount,
        ItemEmail,
        ItemLogout,
        Divider,
        HeaderHelp,
        ItemFAQ,
        ItemSupport,
        ItemPP,
        ItemTOS,
        Footer
    )
    setupList()
    adapter.resetItems(list)
  }

  override fun openApp(app: HubApp) {
    if (isPackageInstalled(this, app.pkg)) {
      launchApp(this, app.pkg)
    } else {
      launchPlayStore(this, app.pkg, "com.unlistedmobile.unlisted-hub")
    }
  }

  private fun setupList() {
    adapter.registerType<HeaderAccount>(R.layout.item_list_generic_header) { _, v, _ ->
      v.findViewById<TextView>(R.id.item_header_text_title).setText(R.string.hub_account_title)
      v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
    }
    adapter.registerType<HeaderHelp>(R.layout.item_list_generic_header) { _, v, _ ->
      v.findViewById<TextView>(R.id.item_header_text_title).setText(R.string.hub_help_title)
      v.findViewById<TextView>(R.id.item_header_text_hint).setGone()
    }

    // Shared binder for active rows. Row views are recycled, so a non-null hint must show the hint
    // view again in case an earlier null-hint binding hid it. The click listener is replaced on
    // every bind, so a recycled view never keeps an earlier row's action.
    val bindItem = { v: View, title: Int, hint: String?, onClick: (() -> Unit)? ->
      v.findViewById<TextView>(R.id.item_generic_text_title).setText(title)
      if (hint == null) v.findViewById<TextView>(R.id.item_generic_text_hint).setGone()
      else v.findViewById<TextView>(R.id.item_generic_text_hint).run { setVisible(); setText(hint) }
      v.setOnClickListener { onClick?.invoke() }
    }

    // The email shown is the one set when the list was registered
    val currentEmail = email
    adapter.registerType<ItemEmail>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_account_email_title, currentEmail) { presenter.onEmailClicked() }
    }
    adapter.registerType<ItemLogout>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_account_item_logout, null) { presenter.onLogoutClicked() }
    }
    adapter.registerType<ItemFAQ>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_help_item_faq, null) { presenter.onFAQClicked() }
    }
    adapter.registerType<ItemSupport>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_help_item_support, null) { presenter.onSupportClicked() }
    }
    adapter.registerType<ItemPP>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_help_item_pp, null) { presenter.onPPClicked() }
    }
    adapter.registerType<ItemTOS>(R.layout.item_list_generic_item_active) { _, v, _ ->
      bindItem(v, R.string.hub_help_item_tos, null) { presenter.onTOSClicked() }
    }
    adapter.registerType<Gap>(R.layout.item_list_generic_gap)
    adapter.registerType<Divider>(R.layout.item_list_generic_divider)
    // Footer reuses the divider layout rather than having a layout of its own.
    adapter.registerType<Footer>(R.layout.item_list_generic_divider)
    // Runs on every setupList call, so it attaches a new LinearLayoutManager and the same adapter
    // each time.
    findViewById<RecyclerView>(R.id.hub_recycler_view).layoutManager = LinearLayoutManager(this)
    findViewById<RecyclerView>(R.id.hub_recycler_view).adapter = adapter
  }
}
