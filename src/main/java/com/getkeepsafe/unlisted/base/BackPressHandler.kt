/*
 * Contract for a component that reports whether it consumed a back press.
 */
package com.getkeepsafe.unlisted.base

interface BackPressHandler {
  fun onBackPressed(): Boolean
}
