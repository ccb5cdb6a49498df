/*
 * Renders one animation frame to a bitmap, writes it as a PNG temp file in the given cache
 * directory, and later deletes those files by matching the same name pattern. export returns null
 * when rendering, compression or file I/O fails, and deleteTmpFiles depends on the prefix and
 * suffix that export uses.
 */
package net.lanretra.animemaker.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.renderer.Renderer
import timber.log.Timber

class PNGExporter {

    companion object {

        private const val tmpFileNamePrefix = "frame"
        private const val tmpFileNameSuffix = "png"

        fun export(cacheDir: File, animeFile: AnimeFile, animeFrame: AnimeFrame): File? {
            val bmp = Renderer.drawBitmap(
                animeFile,
                currentframe = animeFrame,
                isExport = true
            ) ?: return null
            try {
                // The suffix has no leading dot, so names look like frame123png, which is the
                // shape deleteTmpFiles matches.
                val file = File.createTempFile(tmpFileNamePrefix, tmpFileNameSuffix, cacheDir)
                Timber.d("export: %s", file.absolutePath)
                val fos = FileOutputStream(file)
                val written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.close()
                return if (written) file else null
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        fun deleteTmpFiles(cacheDir: File) {
            // walk() also descends into subdirectories, so matching files anywhere under cacheDir
            // are deleted.
            File(cacheDir.absolutePath).walk().forEach {
                val fileName = it.name
                if (fileName.startsWith(tmpFileNamePrefix) &&
                    fileName.endsWith(tmpFileNameSuffix)) {
                    it.delete()
                }
            }
        }
    }
}
