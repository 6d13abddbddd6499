/*
 * Wraps a list of Long message ids; equality compares the list contents.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class MessagesIds(val ids: List<Long>)
