/*
 * Lists stored animations and handles their deletion. loadFiles first purges empty animations,
 * then reads every AnimeFile newest first on the IO dispatcher and publishes plain Anime snapshots
 * through the state flow. getThumbnail renders a file's first frame on demand. A Remove event
 * deletes the file in a Realm write and then reloads the list, so the state matches storage after
 * each removal.
 */
package net.lanretra.animemaker.activity.files

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.realm.kotlin.Realm
import io.realm.kotlin.ext.query
import io.realm.kotlin.query.Sort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer

class FilesViewModel(
    private val realm: Realm,
    private val renderer: CachingRenderer
) : ViewModel() {

    data class State (val animes: List<Anime>)
    /**
     * A Parcelable snapshot holding only the fields the list needs, built from an AnimeFile.
     */
    data class Anime(
        val id: String,
        val frameCount: Int,
        val updatedDate: LocalDateTime,
        val frameRatio: Float,
        val size: Size?
    ) : Parcelable {

        /**
         * Reads in the same order writeToParcel writes. The int before the size is a presence
         * flag: 0 means null and nothing follows, while any other value means a Size comes next.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readSerializable() as LocalDateTime,
            parcel.readFloat(),
            if (parcel.readInt() == 0) null else Size.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeInt(frameCount)
            parcel.writeSerializable(updatedDate)
            parcel.writeFloat(frameRatio)
            // Writes 1 before a present Size and 0 for null. For example, a null size writes just
            // 0, and the reader then stops without reading a Size.
            parcel.writeInt(size?.let { 1 } ?: 0)
            size?.writeToParcel(parcel, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Anime> {
            override fun createFromParcel(parcel: Parcel): Anime {
                return Anime(parcel)
            }

            override fun newArray(size: Int): Array<Anime?> {
                return arrayOfNulls(size)
            }
        }
    }

    sealed class Event {
        data class Remove(val anime: Anime) : Event()
    }

    sealed class Transition {
        data class Canvas(val fileId: String) : Transition()
    }

    private val _state = MutableStateFlow(State(emptyList()))
    val state: StateFlow<State> = _state.asStateFlow()


    fun loadFiles() {
        viewModelScope.launch(Dispatchers.IO) {

            // Drop animations without content before listing
            realm.write {
                Storage.deleteEmptyAnimes(this)
            }

            // TRUEPREDICATE matches every AnimeFile. Sorting on _updatedDate descending puts the
            // most recently updated file first.
            val files = realm
                .query<AnimeFile>("TRUEPREDICATE")
                .sort("_updatedDate", Sort.DESCENDING)
                .find()
            val animes = mutableListOf<Anime>()
            files.forEach {
                val anime = Anime(
                    id = it.id,
                    frameCount = it.frames.size,
                    updatedDate = it.updatedDate,
                    frameRatio = it.aspectRatio,
                    size = it.size
                )
                animes.add(anime)
            }
            // Replaces the whole list, so removed files drop out of the state.
            _state.value = _state.value.copy(animes = animes)
        }
    }

    suspend fun getThumbnail(anime: Anime): ImageBitmap? {
        return withContext(Dispatchers.IO) {
            val file = Storage.findAnimeFile(realm, anime.id)
            // A file with no frames returns null without calling the renderer.
            val frame = file.frames.firstOrNull() ?: return@withContext null

            renderer.getThumbnailBitmapCache(file, frame, true)?.asImageBitmap()
        }
    }

    fun onReceiveEvent(event: Event) {
        when (event) {
            is Event.Remove -> {
                viewModelScope.launch {
                    // Both calls run in order in one coroutine, so the reload starts only after
                    // the delete transaction has finished.
                    removeAnime(event.anime)
                    loadFiles()
                }
            }
        }
    }

    private suspend fun removeAnime(anime: Anime) {
        realm.write {
            // An unknown id ends the write with no change. findLatest resolves the object within
            // this write transaction before it is deleted.
            val file = Storage.findAnimeFile(this, anime.id) ?: return@write
            findLatest(file)?.apply {
                delete(this)
            }
        }
    }

}
