package net.lanretra.animemaker.model

import android.graphics.Bitmap

/**
 * Returns null when the file has no frames. Otherwise the thumbnail comes from the first frame
 * only.
 */
fun AnimeFile.createThumbnailBitmap(): Bitmap? {
    return frames.firstOrNull()?.let { AnimeFrame.getThumbnailBitmap(it) }
}
