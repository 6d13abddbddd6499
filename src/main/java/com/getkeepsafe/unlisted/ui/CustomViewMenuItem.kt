/*
 * Menu item that shows an inflated layout instead of a title.
 */
package com.getkeepsafe.unlisted.ui

import android.view.View

class CustomViewMenuItem(val layoutRes: Int, val onCreateListener: (View) -> Unit, onClickListener: () -> Unit = {}) : CustomMenuItem("", 0, null, onClickListener)
