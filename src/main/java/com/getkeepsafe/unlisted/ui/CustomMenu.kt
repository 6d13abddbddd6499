/*
 * Shows a popup menu anchored where a view was long-pressed. registerCustomMenu remembers the last
 * touch-down position and, when the view asks for a context menu, passes it to createMenu.
 * createMenu runs the caller's builder lambda to fill a CustomMenu, opens the popup through
 * showPopup and adds one row per item. Clicking a row runs its action and dismisses the popup, and
 * dismissal calls the menu's onClose.
 */
package com.getkeepsafe.unlisted.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.getkeepsafe.unlisted.util.setGone
import com.unlistedmobile.unlisted.R

class CustomMenu(private val context: Context) {
  val items = arrayListOf<CustomMenuItem>()
  /**
   * Called from the popup's dismiss listener, whether a row was clicked or the popup was closed
   * another way.
   */
  var onClose: () -> Unit = {}

  fun add(titleRes: Int, listener: () -> Unit) = add(context.getString(titleRes), listener)

  fun add(title: String, listener: () -> Unit) {
    items.add(CustomMenuItem(
      title = title,
      onClickListener = listener
    ))
  }

  fun add(titleRes: Int, iconRes: Int, listener: () -> Unit) = add(context.getString(titleRes), iconRes, listener)

  fun add(title: String, iconRes: Int, listener: () -> Unit) {
    items.add(CustomMenuItem(
      title = title,
      iconRes = iconRes,
      onClickListener = listener
    ))
  }

  /**
   * The item's layout is inflated as-is; onCreateListener receives the inflated view to fill it,
   * and onClickListener runs on tap before the popup closes.
   */
  fun addCustom(
    layoutRes: Int,
    onClickListener: () -> Unit,
    onCreateListener: (View) -> Unit = {}
  ) {
    items.add(CustomViewMenuItem(
      layoutRes,
      onCreateListener,
      onClickListener
    ))
  }
}

fun View.registerCustomMenu(listener: CustomMenu.(View) -> Unit) {
    // Sadly there is no simple way to get the x,y of the long press
    // we read all "down" events and always show the custom, anchored
    // menu at the last long press position.
    // We need two vars here because key events (which are indicated by 0,0)
    // would otherwise unset/"break" the long press position.
    var lastTouchDownX = 0
    var lastTouchDownY = 0
    this.setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchDownX = event.x.toInt()
            lastTouchDownY = event.y.toInt()
        }

        // Returning false leaves the event unconsumed so the view's normal click and long-press
        // handling still runs.
        return@setOnTouchListener false
    }

    // Both positions stay 0 until the first touch-down, so a context-menu request before any touch
    // shows no popup.
    this.setOnCreateContextMenuListener { _, _, _ ->
        if (lastTouchDownX > 0 || lastTouchDownY > 0) {
            createMenu(listener, this, lastTouchDownX, lastTouchDownY)
        }
    }
}

fun createMenu(listener: CustomMenu.(View) -> Unit, view: View, touchX: Int, touchY: Int) {
    // The builder lambda gets the menu as receiver and the anchor view as argument.
    val customMenu = CustomMenu(view.context).also { menu ->
        listener(menu, view)
    }

    val popupView = LayoutInflater.from(view.context).inflate(R.layout.layout_custom_menu, null)
    // The popup is shown before its rows are added; rows go into the custom_menu_items container.
    val popup = showPopup(view, popupView, touchX, touchY)
    val inflater = LayoutInflater.from(view.context)
    customMenu.items.forEach { item ->
        if (item is CustomViewMenuItem) {
            val itemView =
                inflater.inflate(item.layoutRes, popupView.findViewById<LinearLayout>(R.id.custom_menu_items), false)
            popupView.findViewById<LinearLayout>(R.id.custom_menu_items).addView(itemView)
            // Called after the view is added to the container, so the listener can bind data to
            // it.
            item.onCreateListener(itemView)
            itemView.setOnClickListener { _ ->
                item.onClickListener()
                popup.dismiss()
            }
        } else {
            val itemView =
                inflater.inflate(R.layout.item_custom_menu, popupView.findViewById<LinearLayout>(R.id.custom_menu_items), false)
            itemView.findViewById<TextView>(R.id.custom_menu_title).text = item.title
            val iconRes = item.iconRes
            if (iconRes != null) {
                itemView.findViewById<ImageView>(R.id.custom_menu_icon).setImageResource(iconRes)
            } else {
                // Items without an icon hide the icon view.
                itemView.findViewById<ImageView>(R.id.custom_menu_icon).setGone()
            }
            itemView.setOnClickListener { _ ->
                item.onClickListener()
                popup.dismiss()
            }
            popupView.findViewById<LinearLayout>(R.id.custom_menu_items).addView(itemView)
        }
    }

    popup.setOnDismissListener {
        customMenu.onClose()
    }
}

fun showPopup(view: View, popupView: View, touchX: Int, touchY: Int): PopupWindow {
    return PopupWindow(view.context).apply {
        contentView = popupView

        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT

        // A tap outside dismisses the popup, and being focusable lets it receive key events such
        // as back.
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(
            ResourcesCompat.getDrawable(
                view.context.resources,
                R.drawable.shape_custom_menu_background,
                null
            )
        )
    }.also { popup ->
        // shift the menu up by the anchor height so it starts at the touched
        // position instead of below the anchor
        popup.showAsDropDown(view, touchX, touchY - (view.height))
    }
}
