/*
 * Image variant that refers to an image by integer resource id.
 */
package com.getkeepsafe.unlisted.domain.contacts.model

class ImageRes(val resId: Int) : Image()
