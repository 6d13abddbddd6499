/*
 * Lists the three permissions that can be checked or requested.
 */
package com.getkeepsafe.unlisted.domain.permissions

enum class Permission {
    READ_CONTACTS,
    RECORD_AUDIO,
    WRITE_EXTERNAL_STORAGE,
}
