/*
 * Debug helpers that map a view's id and a visibility constant to readable names.
 */
package com.getkeepsafe.unlisted.util

import android.view.View

@Throws(IllegalAccessException::class)
fun <T> View.getIdName(resClass: Class<T>): String {
  resClass.classes.forEach { cls ->
    if (cls.simpleName == "id") {
      cls.fields.forEach { field ->
        if (id == field.getInt(null)) {
          return field.name
        }
      }
    }
  }

  return "unknown"
}

fun visibilityName(visibility: Int): String {
  return when (visibility) {
    View.VISIBLE -> "VISIBLE"
    View.INVISIBLE -> "INVISIBLE"
    View.GONE -> "GONE"
    else -> "UNKNOWN"
  }
}
