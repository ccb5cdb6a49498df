package net.lanretra.animemaker.renderer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeFrame
import timber.log.Timber

/**
 * Draws frames with [Renderer] and keeps the bitmaps as PNG files under cacheDir/renderer, one
 * folder per anime. A cached bitmap is named after what it shows (frame, number of lines, size,
 * background), so a frame that changed is drawn again instead of being read from the cache.
 */
class CachingRenderer(val cacheDir: File) {

    private val rendererDir = File(cacheDir, "renderer")

    /**
     * The frame's drawing at the anime's size; cached unless shouldCache is false (an undone
     * state, not worth keeping).
     */
    fun getBitmap(file: AnimeFile, frame: AnimeFrame, shouldCache: Boolean = true, withBackground: Boolean = false): Bitmap? {
        val cache = cacheFile(file, frame, withBackground, "")
        if (cache.exists()) {
            // A cache file that cannot be decoded gives null and falls through, so the frame is
            // drawn again and, when cached, the file is overwritten.
            BitmapFactory.decodeFile(cache.path)?.let { return it }
        }
        val bitmap = Renderer.getBitmap(file, frame, withBackground) ?: return null
        if (shouldCache) write(cache, bitmap)
        return bitmap
    }

    /**
     * The frame's pixels (ARGB_8888) for the canvas view, to be read from the start.
     */
    fun getBuffer(file: AnimeFile, frame: AnimeFrame, shouldCache: Boolean, withBackground: Boolean): Buffer? {
        val bitmap = getBitmap(file, frame, shouldCache, withBackground) ?: return null
        // copyPixelsToBuffer leaves the position at the end, so the buffer is rewound for the
        // reader to start at the first pixel.
        return ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }
    }

    /**
     * A small copy of the frame's drawing, for lists.
     */
    fun getThumbnailBitmapCache(file: AnimeFile, frame: AnimeFrame, withBackground: Boolean): Bitmap? {
        val cache = cacheFile(file, frame, withBackground, "-thumbnail")
        if (cache.exists()) {
            BitmapFactory.decodeFile(cache.path)?.let { return it }
        }
        // Goes through getBitmap with caching on, so the full-size bitmap is cached as well and a
        // later getBitmap for this frame reads it.
        val bitmap = getBitmap(file, frame, true, withBackground) ?: return null
        // Only scales down: a 1280-wide bitmap gets 0.25 (320 pixels wide), while a 200-wide one
        // keeps 1.
        val scale = minOf(1f, THUMBNAIL_WIDTH.toFloat() / bitmap.width)
        // Each side is kept at least 1 pixel, since a wide, short bitmap can scale to a height of
        // 0 and createScaledBitmap does not take 0.
        val thumbnail = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        )
        write(cache, thumbnail)
        return thumbnail
    }

    fun deleteAnimeCache(file: AnimeFile) {
        deleteAnimeCache(file.id)
    }

    fun deleteAnimeCache(fileId: String) {
        // Removes the anime's whole folder, full-size bitmaps and thumbnails alike.
        File(rendererDir, fileId).deleteRecursively()
    }

    /**
     * Ids of the animes that have cached bitmaps.
     */
    fun cachedAnimeIds(): List<String> = rendererDir.list()?.toList() ?: emptyList()

    fun deleteCacheDir() {
        rendererDir.deleteRecursively()
    }

    private fun cacheFile(file: AnimeFile, frame: AnimeFrame, withBackground: Boolean, suffix: String): File {
        val background = if (withBackground) "-bg${file.backgroundFrame?.lines?.size ?: 0}" else ""
        // For example, frame f1 with 3 lines, a 640 x 480 anime, a background of 2 lines and the
        // thumbnail suffix gives f1-3-640x480-bg2-thumbnail.png.
        val name = "${frame.id}-${frame.lines.size}-${file.width}x${file.height}$background$suffix.png"
        return File(File(rendererDir, file.id), name)
    }

    private fun write(cache: File, bitmap: Bitmap) {
        try {
            // The anime's folder is made on its first write.
            cache.parentFile?.mkdirs()
            cache.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object {
        private const val THUMBNAIL_WIDTH = 320
    }
}
