@file:JvmName("FileListViewModelKt")

package net.lanretra.animemaker.activity.files

import android.graphics.Bitmap

import io.realm.Realm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer

fun AnimeFileCell.loadThumbnail(
    renderer: CachingRenderer,
    completion: (animeFileId: String, caching: Bitmap) -> Unit
) {
    // The Realm is opened and closed on this background thread; only the finished Bitmap and id
    // cross to Main.
    GlobalScope.launch {
        Realm.getDefaultInstance().use { realm ->
            val file = Storage.findAnimeFile(realm, animeFileId) ?: return@launch
            val frame = file.frames.firstOrNull() ?: return@launch
            val thumbnail = renderer.getThumbnailBitmapCache(file, frame, true) ?: return@launch
            // Completion always runs on the main thread so callers can touch views.
            GlobalScope.launch(context = Dispatchers.Main) {
                completion(animeFileId, thumbnail)
            }
        }
    }
}
