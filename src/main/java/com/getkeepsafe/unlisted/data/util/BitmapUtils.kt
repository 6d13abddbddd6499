/*
 * Loads a bitmap from a content URI or a file path and returns it rotated upright by its EXIF
 * orientation and scaled down so its longer side is at most MAX_SIZE pixels. Both public methods
 * pass lambdas into one shared pipeline, which returns null if decoding or transforming fails.
 */
package com.getkeepsafe.unlisted.data.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore

import timber.log.Timber

object BitmapUtils {

  const val MAX_SIZE = 1980

  fun getBitmapFromMediaStorage(context: Context, uri: Uri): Bitmap? {
    return getBitmap(
        { ExifInterface(context.contentResolver.openInputStream(uri)!!) },
        { MediaStore.Images.Media.getBitmap(context.contentResolver, uri) }
    )
  }

  fun getBitmapFromFile(filePath: String): Bitmap? {
    return getBitmap(
        { ExifInterface(filePath) },
        { BitmapFactory.decodeFile(filePath) }
    )
  }

  private fun getBitmap(getExif: () -> ExifInterface, getBitmap: () -> Bitmap): Bitmap? {
    // Any failure while reading EXIF, including a null stream hitting !!, falls back to no
    // rotation instead of aborting the load.
    val rotation = try {
      when (getExif().getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }
    } catch (error: Throwable) {
      0
    }

    var bitmap: Bitmap = try {
      getBitmap()
    } catch (error: Throwable) {
      Timber.e(error)
      return null
    }

    return try {
      // Capped at 1.0 so small images are never enlarged; a 3960x2000 image gives 1980/3960 = 0.5.
      val scale = Math.min(MAX_SIZE.toDouble() / Math.max(bitmap.width.toDouble(), bitmap.height.toDouble()), 1.0)

      if (rotation != 0 || scale < 1.0) {
        val matrix = Matrix()
        matrix.postScale(scale.toFloat(), scale.toFloat())
        matrix.postRotate(rotation.toFloat())

        // The source is recycled only after the new bitmap exists; for 90 or 270 degrees the
        // output width and height are swapped.
        val transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        bitmap.recycle()
        bitmap = transformed
      }

      bitmap
    } catch (error: Throwable) {
      Timber.e(error)
      null
    }
  }
}
