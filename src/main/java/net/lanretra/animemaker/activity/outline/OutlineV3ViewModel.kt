/*
 * Keeps the rows of one stored file's frames in a StateFlow and rebuilds them from Realm in
 * loadFrames after every change. Screen events enter through onReceiveEvent, which either forwards
 * a selection to transitionHandler or runs a tab switch, add, copy, remove or move. Each of these
 * works on the IO dispatcher, writes inside realm.write and then reloads. Billing checks can stop
 * add, copy and any non-canvas tab, and send a premium guidance transition instead.
 * selectedFrameId is shared between removal, which moves it, and loading, which marks the matching
 * row as selected.
 */
package net.lanretra.animemaker.activity.outline

import android.os.Parcelable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.realm.kotlin.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.parcelize.Parcelize
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import org.burnoutcrew.reorderable.ItemPosition
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * layerMode only seeds the first State. selectedFrameId is a var because removeFrame moves the
 * selection to a surviving frame.
 */
class OutlineV3ViewModel(
    private val realm: Realm,
    private val billingManager: BillingManager,
    private val renderer: CachingRenderer,
    private val fileId: String,
    private var selectedFrameId: String,
    private val transitionHandler: (Transition) -> Unit,
    layerMode: LayerMode
) : ViewModel() {

    data class Params(
        val fileId: String,
        var selectedFrameId: String,
        var layerMode: LayerMode,
        var screenSize: Size
    )

    /**
     * Each event is dispatched in onReceiveEvent. Every variant except SelectTab carries the
     * frameId of a row in the current state.
     */
    sealed class Event {
        data class SelectTab(val tab: LayerMode) : Event()
        data class Add(val frameId: String) : Event()
        data class Copy(val frameId: String) : Event()
        data class Remove(val frameId: String) : Event()
        data class Select(val frameId: String) : Event()

        /**
         * Only the index of each position is used, passed unchanged to switchFramePosition.
         */
        data class MoveFrame(val from: ItemPosition, val to: ItemPosition) : Event()
    }

    /**
     * Values handed to transitionHandler. PremiumGuidance is posted from a separate
     * viewModelScope.launch, so it runs on that scope's main dispatcher rather than on IO.
     */
    sealed class Transition {
        data class ShowFrame(val frameId: String, val layerMode: LayerMode) : Transition()

        data class PremiumGuidance(val type: PremiumGuidanceType) : Transition()

        enum class PremiumGuidanceType {
            MoreFrame,
            UseLayer
        }
    }

    /**
     * The flags are worked out per layer in loadFrames. Background rows are always selected and
     * none of their actions are enabled.
     */
    @Parcelize
    data class Frame(
        val frameId: String,
        val indexLabel: String,
        val isSelected: Boolean,
        val isRemovable: Boolean,
        val isAddable: Boolean,
        val isCopyable: Boolean,
        val timestamp: String
    ) : Parcelable

    /**
     * Before the first load there are no rows and frameRatio is 2/3. Each load replaces it with
     * the file's width divided by its height.
     */
    data class State(
        val frameRatio: Float = 2f / 3f,
        val selectedLayer: LayerMode = LayerMode.Canvas,
        val frames: List<Frame> = emptyList()
    ) {
        /**
         * Returns -1 when no row is selected, for instance in canvas mode when selectedFrameId
         * matches no frame in the file.
         */
        fun selectedFrameIndex() = frames.indexOfFirst { it.isSelected }
    }

    /**
     * Seeded with the constructor's layer. frames stays empty until loadFrames completes.
     */
    private val _state: MutableStateFlow<State> = MutableStateFlow(State(selectedLayer = layerMode))
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Frame timestamps are offsets from zero formatted as minutes, seconds and milliseconds, so
     * the hour part is dropped; an offset of 61500 ms shows as "01:01.500". Each load takes its own
     * formatter in UTC, so no local zone offset is added and loads running at once share none.
     */
    private val timestampFormat: SimpleDateFormat
        get() = SimpleDateFormat("mm:ss.SSS", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Builds rows in file order. Example: canvas mode with 3 frames at 100 ms gives the second row
     * the label "2 / 3" and the timestamp "00:00.100". All three rows are removable because there
     * is more than one. Background mode yields one row, or none when there is no background frame.
     */
    fun loadFrames() {
        viewModelScope.launch(Dispatchers.IO) {
            val file = Storage.findAnimeFile(realm, fileId)
            val target = when (state.value.selectedLayer) {
                LayerMode.Canvas -> file.frames.toList()
                LayerMode.Background -> listOfNotNull(file.backgroundFrame)
            }
            // i * interval is truncated by toLong. At 83.33 ms, i = 3 gives 249.99, which shows as
            // 249 ms.
            val intervalMillSec = file.intervalMillSecFloat
            val format = timestampFormat
            val frames: List<Frame> = target.mapIndexed { i, frame ->
                Frame(
                    frameId = frame.id,
                    indexLabel = when (state.value.selectedLayer) {
                        LayerMode.Canvas -> {
                            val total = target.size
                            "${i + 1} / $total"
                        }

                        LayerMode.Background -> ""
                    },
                    isSelected = when (state.value.selectedLayer) {
                        LayerMode.Canvas -> {
                            frame.id == selectedFrameId
                        }

                        LayerMode.Background -> true
                    },
                    isRemovable = when (state.value.selectedLayer) {
                        LayerMode.Canvas -> {
                            target.size > 1
                        }

                        LayerMode.Background -> false
                    },
                    isAddable = when (state.value.selectedLayer) {
                        LayerMode.Canvas -> true
                        LayerMode.Background -> false
                    },
                    isCopyable = when (state.value.selectedLayer) {
                        LayerMode.Canvas -> true
                        LayerMode.Background -> false
                    },
                    timestamp = format.format(Date((i * intervalMillSec).toLong()))
                )
            }
            val aspectRatio = file.width.toFloat() / file.height.toFloat()
            // Keeps selectedLayer as it is and replaces only the ratio and the rows.
            _state.value = _state.value.copy(
                frameRatio = aspectRatio,
                frames = frames
            )
        }
    }

    /**
     * Select does not change selectedFrameId here. It only reports the frame together with the
     * current layer.
     */
    fun onReceiveEvent(event: Event) {
        Timber.d(event.toString())
        when (event) {
            is Event.SelectTab -> {
                selectTab(event.tab)
            }
            is Event.Add -> {
                addFrame(event.frameId)
            }
            is Event.Copy -> {
                copyFrame(event.frameId)
            }
            is Event.Remove -> {
                removeFrame(event.frameId)
            }
            is Event.Select -> {
                transitionHandler(
                    Transition.ShowFrame(
                        frameId = event.frameId,
                        layerMode = state.value.selectedLayer
                    )
                )
            }
            is Event.MoveFrame -> {
                moveFrame(event.from, event.to)
            }
        }
    }

    /**
     * Canvas is always allowed. Any other tab needs canUseBackgroundLayer to pass for this file.
     */
    private fun selectTab(tab: LayerMode) {
        viewModelScope.launch(Dispatchers.IO) {
            val file = Storage.findAnimeFile(realm, fileId)
            if (!billingManager.canUseBackgroundLayer(file)
                && tab != LayerMode.Canvas
            ) {
                viewModelScope.launch {
                    transitionHandler(Transition.PremiumGuidance(Transition.PremiumGuidanceType.UseLayer))
                }
                return@launch
            }
            // The layer is set before loadFrames so that the reload reads the new tab.
            _state.value = _state.value.copy(selectedLayer = tab)
            loadFrames()
        }
    }

    /**
     * The index comes from the current rows on the calling thread before launching. An unknown id
     * returns with no write and no reload.
     */
    private fun copyFrame(frameId: String) {
        val index = _state.value.frames.indexOfFirst { it.frameId == frameId }.takeIf {
            it != -1
        } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val file = Storage.findAnimeFile(realm, fileId)
            if (!billingManager.canAddFrame(file)) {
                viewModelScope.launch {
                    transitionHandler(
                        Transition.PremiumGuidance(
                            Transition.PremiumGuidanceType.MoreFrame
                        )
                    )
                }
                return@launch
            }
            realm.write {
                // findLatest turns the queried file into its live, writable version inside the
                // transaction. If it returns null, nothing is copied but the reload still runs.
                findLatest(file)?.copyFrame(billingManager, index)
            }
            loadFrames()
        }
    }

    /**
     * Runs the query on the MutableRealm of the write block, so the file is already writable. Row
     * positions match file.frames because canvas rows are built in list order.
     */
    private fun moveFrame(from: ItemPosition, to: ItemPosition) {
        viewModelScope.launch(Dispatchers.IO) {
            realm.write {
                Storage.findAnimeFile(this, fileId).switchFramePosition(from.index, to.index)
            }
            loadFrames()
        }
    }

    /**
     * Example: with frames [A, B, C], removing A (index 0) selects B, now at index 0, and removing
     * C (index 2) selects B at index 1. With a single frame, that frame is removed and
     * selectedFrameId stays unchanged.
     */
    private fun removeFrame(frameId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val fromIndex = _state.value.frames.indexOfFirst { it.frameId == frameId }.takeIf {
                it != -1
            } ?: return@launch
            val file = Storage.findAnimeFile(realm, fileId)
            // Select the frame before the removed one, or the new first frame
            val afterIndex = if (fromIndex == 0) fromIndex else fromIndex - 1
            val removedFrame = file.frames.getOrNull(fromIndex)
            val nextFrame = file.frames.getOrNull(afterIndex)
            // If either index is missing from the stored list, nothing is written, but the rows
            // are still reloaded.
            if (removedFrame != null && nextFrame != null) {
                realm.write {
                    findLatest(file)?.frames?.remove(removedFrame)
                    // Read after the removal, so index afterIndex now holds the frame before the
                    // removed one, or the new first frame.
                    findLatest(file)?.frames?.getOrNull(afterIndex)?.let {
                        selectedFrameId = it.id
                    }
                }
            }
            loadFrames()
        }
    }

    /**
     * Inserts a new, empty AnimeFrame at the position of the given row, after the same billing
     * check that copyFrame uses.
     */
    private fun addFrame(frameId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val index = _state.value.frames.indexOfFirst { it.frameId == frameId }.takeIf {
                it != -1
            } ?: return@launch
            val file = Storage.findAnimeFile(realm, fileId)
            if (!billingManager.canAddFrame(file)) {
                viewModelScope.launch {
                    transitionHandler(
                        Transition.PremiumGuidance(
                            Transition.PremiumGuidanceType.MoreFrame
                        )
                    )
                }
                return@launch
            }
            realm.write {
                val frame: AnimeFrame = AnimeFrame()
                findLatest(file)?.insert(frame, index, billingManager)
            }
            loadFrames()
        }
    }

    /**
     * Delegates to TopScreenThumbnailLoader, which is built with this view model and called with
     * the row.
     */
    suspend fun thumbnail(frame: Frame): ImageBitmap? = TopScreenThumbnailLoader(this)(frame)

    /**
     * Returns null when the frame id is not found or the renderer has no bitmap. Otherwise the
     * Android Bitmap is wrapped as a Compose ImageBitmap.
     */
    suspend fun getThumbnail(frameId: String): ImageBitmap? = withContext(Dispatchers.IO) {
        val frame = Storage.findAnimeFrame(realm, frameId) ?: return@withContext null
        val file = Storage.findAnimeFile(realm, fileId)
        return@withContext renderer.getThumbnailBitmapCache(
            file,
            frame,
            false
        )?.asImageBitmap()
    }
}
