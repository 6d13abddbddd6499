/*
 * Holds a single phone number in a field named phone_number.
 */
package com.getkeepsafe.unlisted.data.calls.model

data class CallInfoRequest(val phone_number: String)
