/*
 * Backs an outline screen that lists the frames of one anime file stored in Realm: either all
 * canvas frames or the single background frame, depending on the layer mode. Move, remove, copy
 * and add each run as an async Realm transaction, and each success callback calls loadFrames,
 * which rebuilds and posts the Frame rows. Navigation, dialogs and guidance are signalled through
 * the public MutableLiveData fields, which the view observes. The Realm opened at construction is
 * shared by these methods until onCleared closes it.
 */
package net.lanretra.animemaker.activity.outline

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.realm.Realm
import java.io.File
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.LayerMode
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager

class OutlineV2ViewModel(private val billingManager: BillingManager, private val cacheDir: File, params: Params) : ViewModel() {
    data class Params(val fileId: String, var selectedFrameId: String, var layerMode: LayerMode)
    data class Pos(val from: Int, val to: Int)
    /**
     * In Canvas mode isRemovable is true only when the file has more than one frame. Background
     * rows are always selected and allow no remove, add or copy.
     */
    data class Frame(val frameId: String, val indexLabel: String, val isSelected: Boolean, val isRemovable: Boolean, val isAddable: Boolean, val isCopyable: Boolean)
    data class SelectedFrame(val layerMode: LayerMode, val frameId: String)

    override fun onCleared() {
        super.onCleared()
        realm.close()
    }

    class ViewModelFactory(private val billingManager: BillingManager, private val cacheDir: File, private val params: Params) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return OutlineV2ViewModel(billingManager, cacheDir, params) as T
        }
    }

    /**
     * The async transactions below are started from this instance, and their OnSuccess callbacks
     * run loadFrames against it.
     */
    private val realm = Realm.getDefaultInstance()
    private val mutableFrames = MutableLiveData<List<Frame>>()
    val frames: LiveData<List<Frame>> get() = mutableFrames
    private val fileId = params.fileId
    /**
     * Starts from the params and is reassigned by removeFrame inside its transaction block.
     */
    private var selectedFrameId= params.selectedFrameId
    private var layerMode = params.layerMode

    internal val renderer: CachingRenderer = CachingRenderer(cacheDir)

    val showRemoveConfirm = MutableLiveData<Int>() // frame position
    val showFrame = MutableLiveData<SelectedFrame>()
    val selectedLayoutMode = MutableLiveData<LayerMode>()
    val showPremiumGuidance = MutableLiveData<String>()
    val startSettingActivity = MutableLiveData<Unit>()
    val showRewardedAd = MutableLiveData<Unit>()

    fun onCreated() {
        loadFrames()
    }

    /**
     * The method returns without posting if the file, the frame list, the background frame or any
     * frame id is missing. In that case observers keep the previous list.
     */
    private fun loadFrames() {
        selectedLayoutMode.value = layerMode
        val file = Storage.findAnimeFile(realm, fileId) ?: return
        val targetFrames: List<AnimeFrame> = when (layerMode) {
            LayerMode.Canvas -> file.frames?.toList() ?: return
            LayerMode.Background -> listOf(file.backgroundFrame ?: return)
        }
        val viewModels = targetFrames.mapIndexed { i, frame ->
            val id = frame.id ?: return
            // Labels are 1-based, so the second of three frames reads "2 / 3".
            val index = i + 1
            when (layerMode) {
                LayerMode.Canvas -> {
                    Frame(
                        id, "$index / ${targetFrames.size}", frame.id == selectedFrameId,
                        targetFrames.size > 1, true, true
                    )
                }
                LayerMode.Background -> {
                    Frame(id, "", true, false, false, false)
                }
            }
        }
        mutableFrames.postValue(viewModels)
    }

    fun layerModeButtonDidTap(context: Context, mode: LayerMode) {
        val file = Storage.findAnimeFile(realm, fileId) ?: return
        when (mode) {
            LayerMode.Background -> {
                // Only Background is gated by billing. On refusal the mode stays unchanged and
                // only the guidance message is emitted.
                if (!billingManager.canUseBackgroundLayer(file)) {
                    showPremiumGuidance.value = context.getString(R.string.background_layer_premium_guidance_message)
                    return
                }
            }
            else -> {}
        }

        layerMode = mode
        selectedLayoutMode.postValue(layerMode)
        loadFrames()
    }

    fun moveFrame(pos: Pos?) {
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            if (pos == null) return@Transaction
            val file = Storage.findAnimeFile(realm, fileId) ?: return@Transaction
            file.switchFramePosition(pos.from, pos.to)
        }, Realm.Transaction.OnSuccess {
            loadFrames()
        })
    }

    fun removeFrameWithConfirm(position: Int) {
        showRemoveConfirm.value = position
    }

    fun removeFrame(pos: Int) {
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            val file = Storage.findAnimeFile(realm, fileId) ?: throw IllegalArgumentException()
            val selNext = if(pos == 0) 0 else pos-1
            val frame    = file.frames?.getOrNull(pos)
            val nextSel  = file.frames?.getOrNull(selNext)
            if (frame == null || nextSel == null) return@Transaction
            file.frames?.remove(frame)
            selectedFrameId = file.frames?.getOrNull(selNext)?.id ?: return@Transaction
        }, Realm.Transaction.OnSuccess {
            loadFrames()
        })
    }

    fun show(frameId: String) {
        showFrame.value = SelectedFrame(layerMode, frameId)
    }

    fun copyFrame(context: Context, pos: Int) {
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            val file = Storage.findAnimeFile(realm, fileId) ?: throw IllegalArgumentException()
            // This block runs inside executeTransactionAsync, so the guidance is posted with
            // postValue. OnSuccess still reloads the list even when nothing was copied.
            if (billingManager.canAddFrame(file)) {
                file.copyFrame(billingManager, pos)
            } else {
                showPremiumGuidance.postValue(context.getString(R.string.more_frames_premium_guidance_message))
            }
        }, Realm.Transaction.OnSuccess {
            loadFrames()
        })
    }

    fun addFrame(context: Context, pos: Int) {
        realm.executeTransactionAsync(Realm.Transaction { realm ->
            val file = Storage.findAnimeFile(realm, fileId) ?: throw IllegalArgumentException()
            if (billingManager.canAddFrame(file)) {
                // The frame is inserted at pos only when billing allows another frame. Otherwise
                // the same guidance as for copying is posted.
                file.insert(AnimeFrame(), pos, billingManager)
            } else {
                showPremiumGuidance.postValue(context.getString(R.string.more_frames_premium_guidance_message))
            }
        }, Realm.Transaction.OnSuccess {
            loadFrames()
        })
    }

    fun getThumbnailBitmapAsync(frameId: String, completion: (bitmap: Bitmap) -> Unit) {
        GlobalScope.launch {
            // A separate Realm instance is opened here because this coroutine runs off the thread
            // that owns realm. The use block closes it after rendering.
            Realm.getDefaultInstance()!!.use {
                val frame = Storage.findAnimeFrame(it, frameId) ?: return@launch
                val file = Storage.findAnimeFile(it, frame.fileId ?: return@launch) ?: return@launch
                // The completion runs on the main dispatcher, and only when the renderer returns a
                // bitmap. A missing frame, fileId or file means the completion is never called.
                renderer.getThumbnailBitmapCache(file, frame, false)?.let { bitmap ->
                    GlobalScope.launch(Dispatchers.Main) { completion(bitmap) }
                }
            }
        }
    }

    fun joinPremiumButtonDidTap() {
        // Unit is sent as a one-shot signal, the same pattern used for showRewardedAd below.
        startSettingActivity.value = Unit
    }

    fun onWatchRewardAdButtonDidTap() {
        showRewardedAd.value = Unit
    }
}
