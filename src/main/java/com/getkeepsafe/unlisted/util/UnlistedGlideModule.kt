/*
 * Empty annotated module that lets Glide's annotation processor generate the app's Glide setup.
 */
package com.getkeepsafe.unlisted.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class UnlistedGlideModule : AppGlideModule()
