/*
 * Sealed base for avatar sources such as a resource id or a URL.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

sealed class Image
