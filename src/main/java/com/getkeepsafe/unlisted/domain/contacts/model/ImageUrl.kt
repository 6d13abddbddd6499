/*
 * Image variant that refers to an image by a URL string.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

class ImageUrl(val url: String) : Image()
