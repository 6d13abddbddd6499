/*
 * Converts a synced forwarding-number update into the Room entity, and that entity into the domain
 * model, copying the same four fields in the same order.
 */
package com.getkeepsafe.unlisted.data.lines.db

import com.getkeepsafe.unlisted.data.sync.model.ForwardingNumberUpdate
import com.getkeepsafe.unlisted.domain.lines.model.ForwardingNumber

fun ForwardingNumberUpdate.asEntity(): ForwardingNumberEntity {
    return ForwardingNumberEntity(id, phone_number, friendly_name, description)
}

fun ForwardingNumberEntity.asDomain(): ForwardingNumber {
    return ForwardingNumber(id, phone_number, friendly_name, description)
}
