/*
 * Loads the saved anime files from Realm into a list of cells for a file list screen, and turns
 * taps into LiveData events. Realm work runs on Dispatchers.Default with its own Realm instance,
 * and each reload reaches the UI through cells. A tap on a file cell posts its id to openCanvas,
 * and a long press posts it to deleteConfirm; delete then removes that file and rebuilds the list.
 * The extension renders a file's first frame as a thumbnail in the background and hands it to a
 * callback on the main thread.
 */
package net.lanretra.animemaker.activity.files

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.perf.FirebasePerformance

import io.realm.Realm

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer

class FileListViewModel: ViewModel() {

    /**
     * Once loaded, this is never empty: a single EmptyCell is posted when no file qualifies.
     */
    val cells = MutableLiveData<List<FileListCell>>()
    val openCanvas = MutableLiveData<String>()
    val deleteConfirm = MutableLiveData<String>()

    /**
     * "HH" is the 24-hour clock, so 14:05 shows as 14:05.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun onCreate() {
        viewModelScope.launch(Dispatchers.Default) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // This runs in the same transaction as the reload, so the list is built after
                    // empty animes are removed.
                    Storage.deleteEmptyAnimes(realm)
                    reloadCells(realm)
                }
            }
        }
    }

    private fun reloadCells(realm: Realm) {
        val trace = FirebasePerformance.getInstance().newTrace("load_cell_items")
        trace.start()
        val newCells = mutableListOf<FileListCell>()
        Storage
            .allFiles()
            .forEach {
                // Files without an id or created date are skipped; a file whose frames are null
                // gets the text "null" as its frame count.
                val id = it.id ?: return@forEach
                val frameCount = it.frames?.size.toString()
                val date = it.createdDate ?: return@forEach
                val createdDate = dateFormat.format(date)
                newCells += AnimeFileCell(id, frameCount, createdDate)
            }
        if (newCells.isEmpty()) {
            newCells += EmptyCell
        }
        trace.stop()
        // postValue is used because callers run this on a background dispatcher.
        cells.postValue(newCells)
    }

    fun onItemClick(position: Int) {
        // Throws IllegalArgumentException before the first list is posted; a position past the end
        // throws from get.
        val cell = cells.value?.get(position) ?: throw IllegalArgumentException()
        when (cell) {
            is AnimeFileCell -> {
                // Setting value requires the main thread, as LiveData does for setValue.
                openCanvas.value = cell.animeFileId
            }
            is EmptyCell -> {}
        }
    }

    fun onItemLongClick(position: Int) {
        val cell = cells.value?.get(position) ?: throw IllegalArgumentException()
        when (cell) {
            is AnimeFileCell -> {
                deleteConfirm.value = cell.animeFileId
            }
            is EmptyCell -> {}
        }
    }

    fun delete(animeFileId: String) {
        viewModelScope.launch(Dispatchers.Default) {
            Realm.getDefaultInstance().use { realm ->
                Storage.deleteAnime(animeFileId)
                reloadCells(realm)
            }
        }
    }

}

/**
 * Runs on GlobalScope, so it is not cancelled with any ViewModel; completion is never called when
 * the file, its first frame or the bitmap is missing.
 */
fun AnimeFileCell.loadThumbnail(
    renderer: CachingRenderer,
    completion: (animeFileId: String, thumbnail: Bitmap) -> Unit
) {
    GlobalScope.launch {
        Realm.getDefaultInstance().use { realm ->
            val file = Storage.findAnimeFile(realm, animeFileId) ?: return@launch
            val frame = file.frames.firstOrNull() ?: return@launch
            val thumbnail = renderer.getThumbnailBitmapCache(file, frame, true) ?: return@launch
            // completion runs on the main thread, while the lookup and rendering above stay on the
            // background dispatcher.
            GlobalScope.launch(context = Dispatchers.Main) {
                completion(animeFileId, thumbnail)
            }
        }
    }
}
