/*
 * Lists the four call forwarding options: normal, voicemail, disable and forward.
 */
package com.getkeepsafe.unlisted.domain.user.model

enum class CallForwardingOption {
    NORMAL,
    VOICEMAIL,
    DISABLE,
    FORWARD
}
