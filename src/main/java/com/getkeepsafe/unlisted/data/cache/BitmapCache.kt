/*
 * Keeps up to five decoded bitmaps in memory, keyed by file path and, once assignUrl links one, by
 * URL. cache adds entries and evicts the one with the oldest timestamp. getFromFile refreshes that
 * timestamp and reloads a missing bitmap from disk. getFromUrl finds an entry only after assignUrl
 * has run on its path.
 */
package com.getkeepsafe.unlisted.data.cache

import android.content.Context
import android.graphics.Bitmap

import com.getkeepsafe.unlisted.data.util.BitmapUtils

class BitmapCache(private val context: Context) {
    /**
     * Eviction starts when a sixth entry is added, so at most five stay.
     */
    private val maxSize = 5
    private val entries = ArrayList<CacheEntry>()

    private class CacheEntry {
        var bitmap: Bitmap? = null
        var file: String? = null
        var url: String? = null
        // Set by cache and getFromFile in milliseconds; eviction picks the smallest value.
        var time: Long = 0
    }

    fun cache(bitmap: Bitmap, file: String) {
        // A path already cached gets the new bitmap in a fresh entry, so it is never listed twice.
        remove(file)
        val entry = CacheEntry()
        entry.bitmap = bitmap
        entry.file = file
        entry.time = System.currentTimeMillis()

        entries.add(entry)
        if (entries.size > maxSize) {
            // Evict the least recently used entry
            val oldest = entries.minBy { it.time }
            // recycle frees the pixel memory, so a caller still holding this bitmap must not draw
            // it after eviction.
            oldest?.bitmap?.recycle()
            entries.remove(oldest)
        }
    }

    fun remove(file: String) {
        val entry = entries.find { it.file == file }
        entry?.let { entries.remove(entry) }
    }

    fun getFromFile(file: String): Bitmap? {
        val entry = entries.find { it.file == file }

        var bitmap = entry?.bitmap
        if (bitmap == null) {
            bitmap = BitmapUtils.getBitmapFromFile(file)
            // With no entry for the path, the loaded bitmap is returned but not stored, so the
            // next call reads the file again.
            entry?.bitmap = bitmap
        }
        entry?.time = System.currentTimeMillis()
        return bitmap
    }

    fun getFromUrl(url: String): Bitmap? {
        val entry = entries.find { it.url == url }
        return entry?.bitmap
    }

    fun assignUrl(file: String, url: String) {
        val entry = entries.find { it.file == file }
        // Re-caching the same path replaces the entry, so the URL must be assigned again
        // afterwards.
        entry?.url = url
    }
}
