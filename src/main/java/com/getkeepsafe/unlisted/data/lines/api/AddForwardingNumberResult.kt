/*
 * Response wrapper for adding a forwarding line, holding the created number.
 */
package com.getkeepsafe.unlisted.data.lines.api

import com.getkeepsafe.unlisted.data.sync.model.ForwardingNumberUpdate

data class AddForwardingNumberResult(val forwarding_lines: ForwardingNumberUpdate)
