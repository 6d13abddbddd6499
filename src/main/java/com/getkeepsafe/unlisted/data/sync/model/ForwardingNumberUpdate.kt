/*
 * Holds one forwarding number's id, number, friendly name and description.
 */
package com.getkeepsafe.unlisted.data.sync.model

data class ForwardingNumberUpdate(
        val id: Long,
        val phone_number: String,
        val friendly_name: String,
        val description: String)
