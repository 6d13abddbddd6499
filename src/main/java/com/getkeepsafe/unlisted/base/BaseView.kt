/*
 * Contract for any view a presenter drives: it must be able to close itself.
 */
package com.getkeepsafe.unlisted.base

interface BaseView {
  fun close()
}
