/*
 * Names two kinds of voicemail greeting: the default one or a custom one.
 */
package com.getkeepsafe.unlisted.domain.voicemails

enum class GreetingType {
    DEFAULT,
    CUSTOM
}
