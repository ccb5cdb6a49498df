/*
 * Holds the drawing screen's state for one anime file and turns canvas events, button taps and
 * outline results into Realm writes and redraw signals. The file is looked up in Realm by fileId
 * each time it is used. onCreate starts three collectors: isPlaying drives the playback loop and
 * the watermark, latestCanvasEvent dispatches touch, line, zoom and surface events, and
 * currentFrameId keeps the frame index and count in step while clearing redo history. Strokes are
 * written through realm.write and findLatest into the editing frame, which layerMode and
 * currentFrameId choose, and redrawCanvas then renders it through the caching renderer. Canvas
 * output stays off until onSurfaceCreated sets ready, so surface creation must come before any
 * rendering reaches the screen.
 */
package net.lanretra.animemaker.activity.canvas

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.kotlin.Realm
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView
import net.lanretra.animemaker.activity.canvas.view.CanvasViewEvent
import net.lanretra.animemaker.activity.outline.OutlineV3Activity
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.AdManager
import net.lanretra.animemaker.service.BillingManager
import timber.log.Timber

class CanvasViewModel(
        private val fileId: String,
        var latestCanvasEvent: StateFlow<CanvasViewEvent?>,
        private val realm: Realm,
        private val billingManager: BillingManager,
        val cacheDir: File) : ViewModel() {

    // utils
    private val renderer = CachingRenderer(cacheDir)
    /**
     * Holds copies of lines removed by undo; the last element is redone first. It is cleared when
     * a line is saved, when currentFrameId changes, or when the layer switches, so redo only
     * restores into the frame the lines came from.
     */
    internal val redoStack = mutableListOf<Line>()
    /**
     * Stays at the Size() default until onSurfaceCreated, then feeds minZoomScale and the outline
     * parameters.
     */
    private var screenSize: net.lanretra.animemaker.model.Size = Size()
    /**
     * True from SurfaceCreated until SurfaceDestroyed; redrawCanvas does nothing while it is
     * false.
     */
    val ready = MutableStateFlow(false)


    // From UI
    var line = MutableStateFlow<Line?>(null)
    val currentPenWidth = MutableStateFlow(20)
    val currentEraserWidth = MutableStateFlow(20)
    /**
     * Derived from currentFrameId by the collector in onCreate; indexOfFirst yields -1 when the id
     * is not among the frames.
     */
    var currentFrameIndex = MutableStateFlow(0)
    val layerMode = MutableStateFlow(LayerMode.Canvas)
    var isPlaying = MutableStateFlow(false)
    var undoButtonEnable = MutableStateFlow(false)
    var redoButtonEnable = MutableStateFlow(false)
    /**
     * Seeded from the stored speed in init and updated only after updateFPS has written the new
     * value.
     */
    val currentSpeed = MutableLiveData<Int>(0)

    // Pen & Eraser
    var currentPenColor = MutableStateFlow(Color.BLACK)

    var drawMode: MutableStateFlow<AnimeLine.PenMode> = MutableStateFlow(AnimeLine.PenMode.Pen)
    var minZoom = MutableStateFlow(1.0f)
    var canvasSize = MutableStateFlow(Size(width = 0, height = 0))

    // for redraw
    var redrawCanvas = MutableStateFlow<Buffer>(ByteBuffer.allocate(0))
    /**
     * Pairs the rendered buffer with the file's width and height so the view can interpret the
     * pixels.
     */
    var redrawCommand = MutableStateFlow<RedrawCommand?>(null)
    /**
     * Set to null while playing, when the file has one frame or fewer, or when the frame to show
     * has no lines.
     */
    var redrawWatermarkCanvas = MutableLiveData<Bitmap?>()
    var redrawBackgroundCanvas = MutableLiveData<Bitmap?>()
    /**
     * Receives a white bitmap at the file's size on every surface creation.
     */
    var redrawBaseCanvas = MutableStateFlow<Bitmap?>(null)

    val showOutline = MutableLiveData<OutlineV3ViewModel.Params>()
    var showPaletteView = MutableLiveData<Int>()
    val showUploadActivity = MutableLiveData<String>()

    var showPenChooser = MutableLiveData<Int>()
    var showEraserChooser = MutableLiveData<Unit>()
    var showSpeedChooser = MutableLiveData<Unit>()
    var showPremiumGuidance = MutableLiveData<Unit>()
    val startSettingActivity = MutableLiveData<Unit>()
    /**
     * The listener starts the premium trial when the user earns the reward.
     */
    val showRewardedAd = MutableLiveData<Pair<RewardedAd, OnUserEarnedRewardListener>>()
    var showPremiumTrialStartMessage = MutableLiveData<Unit>()
    val showMessage = MutableLiveData<String>() // message text

    /**
     * Mirrors the scale of the latest ZoomChanged, copied by zoomLevelObserver.
     */
    var zoomLevel = MutableStateFlow<Float>(0.0f)

    var changeZoomLevel = MutableLiveData<CanvasViewEvent.ZoomChanged>()

    /**
     * Registered with observeForever in init because a ViewModel has no lifecycle owner; onCleared
     * removes it so the LiveData stops holding this instance.
     */
    private val zoomLevelObserver = Observer<CanvasViewEvent.ZoomChanged>{
        zoomLevel.value = it.scale
    }

    var frameCount = MutableStateFlow(0)

    /**
     * Queries Realm on every access, so each read reflects writes made since the previous one.
     */
    internal val animeFile
        get() = Storage.findAnimeFile(realm, fileId)

    val isPremium: Boolean
        get() = animeFile.isPremium

    /**
     * The current frame's source of truth. Because StateFlow ignores an assignment equal to its
     * current value, setting the same id again does not rerun the collector or clear redoStack.
     */
    private val currentFrameId = MutableStateFlow("")

    /**
     * Canvas mode resolves currentFrameId within the file, and Background mode uses the file's
     * background frame. It throws when that lookup is null, so a stale frame id must be replaced
     * (as onResume does) before this is read.
     */
    private val editingFrame: AnimeFrame
        get() {
            return when (layerMode.value) {
                LayerMode.Canvas -> animeFile.getFrame(currentFrameId.value)
                LayerMode.Background -> animeFile.backgroundFrame
            } ?: throw IllegalArgumentException("editingFrame is not found")
        }

    /**
     * Redraws as soon as the watermark surface exists, so the overlay appears without waiting for
     * another event.
     */
    val watermarkCanvasEventHandler: ((BackgroundCanvasView.Event) -> Unit) = { event ->
        when (event) {
            BackgroundCanvasView.Event.SurfaceCreated -> redrawWatermarkCanvas()
        }
    }

    val backgroundCanvasEventHandler: ((BackgroundCanvasView.Event) -> Unit) = { event ->
        when (event) {
            BackgroundCanvasView.Event.SurfaceCreated -> redrawBackgroundCanvas()
        }
    }

    /**
     * frames.first() throws NoSuchElementException if the file has no frames, so the file must
     * already hold at least one frame when the ViewModel is built.
     */
    init {
        currentSpeed.value = animeFile.speed
        changeZoomLevel.observeForever(zoomLevelObserver)
        currentFrameId.value = animeFile.frames.first().id
    }

    /**
     * Setting isPlaying to false makes any playback pass already queued return at its first check.
     */
    override fun onCleared() {
        changeZoomLevel.removeObserver(zoomLevelObserver)
        isPlaying.value = false
    }

    /**
     * Holds the pending delay of the playback loop so a new start can cancel it.
     */
    private var animatingJob: Job? = null

    /**
     * Runs only while isPlaying is true; each pass advances one frame, waits intervalMillSec off
     * the main thread, then re-enters on Main. Setting isPlaying to false ends the loop at the
     * next pass, not mid-delay; a new start cancels the wait still pending, so one loop runs.
     */
    internal fun startAnimating() {
        if (!isPlaying.value) {
            return
        }
        showNextFrameForAnimating()
        val delayInMillSec = animeFile.intervalMillSec
        animatingJob?.cancel()
        animatingJob = viewModelScope.launch(Dispatchers.IO) {
            delay(delayInMillSec)
            viewModelScope.launch(Dispatchers.Main) {
                startAnimating()
            }
        }
    }

    /**
     * Each call adds another set of collectors, so this must run once per ViewModel.
     */
    fun onCreate() {
        viewModelScope.launch {
            // StateFlow delivers its current value on subscription, so this runs once at start.
            // The watermark is refreshed on every toggle; while playing, it is cleared.
            isPlaying.collect {
                if (isPlaying.value) {
                    startAnimating()
                }
                redrawWatermarkCanvas()
            }
        }
        viewModelScope.launch {
            // Equal consecutive events are merged by the StateFlow, and the initial null falls to
            // else. Moved goes through onLineAdded with isMoved true so the canvas is re-rendered.
            latestCanvasEvent.collect {
                when (it) {
                    is CanvasViewEvent.TouchDown -> { onTouchDown(it) }
                    is CanvasViewEvent.LineUpdated -> { onLineUpdated() }
                    is CanvasViewEvent.LineAdded -> { onLineAdded(it.line, false) }
                    is CanvasViewEvent.ZoomChanged -> { onZoomChanged(it) }
                    is CanvasViewEvent.SurfaceCreated -> { onSurfaceCreated(it) }
                    is CanvasViewEvent.SurfaceDestroyed -> { onSurfaceDestroyed() }
                    is CanvasViewEvent.Moved -> { onLineAdded(it.line, true) }
                    else -> {}
                }
            }
        }
        viewModelScope.launch {
            // A frame change drops redo history, because redoStack lines belong to the frame they
            // were undone from.
            currentFrameId.collect { frameId ->
                val frames = animeFile.frames
                redoStack.clear()
                currentFrameIndex.value = frames.indexOfFirst { it.id == frameId }
                frameCount.value = frames.size
            }
        }
    }

    /**
     * Falls back to the first frame when the current one no longer exists, so editingFrame does
     * not throw.
     */
    fun onResume() {
        if (animeFile.getFrame(currentFrameId.value) == null) {
            currentFrameId.value = animeFile.frames.first().id
        }
    }

    // common procedure of updating frame
    private fun updateFrames() {
        redrawCanvas()
        updateUndoRedoButtons()
        redrawWatermarkCanvas()
        redrawBackgroundCanvas()
    }

    /**
     * The frame count is refreshed even when no data comes back. With the rewarded-ad flag set,
     * layer and frame stay unchanged. Otherwise the layer's raw int (default Canvas) must match a
     * LayerMode, or first throws NoSuchElementException; Canvas mode also requires a selected
     * frame id.
     */
    fun receiveOutlineActivityResult(data: Intent?, context: Context) {
        frameCount.value = animeFile.frames.size
        data ?: return
        val rewardedAdIsReady = data.getBooleanExtra("extra_show_rewarded_ad", false)

        if (rewardedAdIsReady) {
            showRewardedAd(context)
        } else {
            val selectedLayerMode = LayerMode.values().first {
                it.rawValue == data.getIntExtra(OutlineV3Activity.EXTRA_LAYER_MODE, LayerMode.Canvas.rawValue)
            }
            when (selectedLayerMode) {
                LayerMode.Canvas -> {
                    val selectedFrameId = data.getStringExtra(Const.EXTRA_OUTLINE_SELECTED_FRAME_ID)
                        ?: throw IllegalArgumentException("selected frame ID is missed")
                    currentFrameId.value = selectedFrameId
                }

                LayerMode.Background -> { /* do nothing */
                }
            }
            // A layer switch changes the editing frame, so its redo history is dropped as on a
            // frame switch.
            if (layerMode.value != selectedLayerMode) redoStack.clear()
            layerMode.value = selectedLayerMode
        }
    }

    /**
     * The value reaches zoomLevel through zoomLevelObserver.
     */
    internal fun onZoomChanged(event: CanvasViewEvent.ZoomChanged) {
        changeZoomLevel.value = event
    }

    internal fun onTouchDown(touchDown: CanvasViewEvent.TouchDown) {
        line.value = touchDown.line
    }

    internal fun onLineUpdated() {
        updateUndoRedoButtons()
    }

    /**
     * Undo is enabled while the editing frame has lines, and redo while redoStack is not empty.
     */
    private fun updateUndoRedoButtons() {
        undoButtonEnable.value = isUndoable()
        redoButtonEnable.value = canRedo()
    }

    /**
     * Saves into the live copy of the editing frame; any new stroke invalidates redo history. Only
     * a moved line forces a re-render, while a plain addition only refreshes the buttons.
     */
    internal fun onLineAdded(line: Line, isMoved: Boolean) {
        viewModelScope.launch {
            realm.write {
                findLatest(editingFrame)?.saveAnimeLine(this, line)
            }
            redoStack.clear()
            updateUndoRedoButtons()
            if (isMoved) {
                // need add line to the cache
                redrawCanvas()
            }
        }
    }

    /**
     * ready is set before the coroutine starts, so the redrawCanvas call inside it is not skipped.
     */
    internal fun onSurfaceCreated(event: CanvasViewEvent.SurfaceCreated) {
        ready.value = true
        screenSize = Size(event.width, event.height)

        // create requiring data if needed
        viewModelScope.launch {
            realm.write {
                findLatest(animeFile)?.apply {
                    // The file's size is taken from the first surface only; later surfaces, even
                    // of another size, keep the stored dimensions.
                    if (!this.hasSize) {
                        this.width = event.width
                        this.height = event.height
                    }
                    this.createRequireFramesIfNeed(this@write)
                }
            }

            // Read after the write completes, so a size set just above is already used for the
            // zoom limit and canvas size.
            minZoom.value = animeFile.minZoomScale(screenSize)
            canvasSize.value = Size(width = animeFile.width, height = animeFile.height)
            redrawCanvas()
            updateUndoRedoButtons()
            // send blank bitmap as base bitmap
            val bitmap = Bitmap.createBitmap(animeFile.width, animeFile.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            redrawBaseCanvas.value = bitmap
        }
    }

    internal fun onSurfaceDestroyed() {
        ready.value = false
    }

    /**
     * Opening the upload screen also stops playback.
     */
    fun onUploadButtonDidTap() {
        FirebaseCrashlytics.getInstance().log("Upload button tap")
        val id = animeFile.id
        showUploadActivity.value = id
        isPlaying.value = false
    }

    /**
     * Calls made while a write is in flight are dropped, not queued, so only the first speed of a
     * burst is stored.
     */
    private var updatingFPS = false
    fun updateFPS(speed: Int) {
        if (updatingFPS) return
        updatingFPS = true

        viewModelScope.launch {
            realm.write {
                findLatest(animeFile)?.speed = speed
            }
            currentSpeed.postValue(speed)
            updatingFPS = false
        }
    }

    fun onPlayButtonTap() {
        isPlaying.value = !isPlaying.value
        Timber.i("Play button tap: isPlaying:%s", isPlaying.value)
    }

    /**
     * Without billing permission, only the premium guidance is shown. The new frame is placed at
     * the editing frame's index through insert. If findLatest finds no file, newFrameId stays null
     * and the coroutine returns without switching frames.
     */
    fun onAddButtonTap() {

        if (!billingManager.canAddFrame(animeFile)) {
            showPremiumGuidance.value = Unit
            return
        }

        viewModelScope.launch {

            var newFrameId: String? = null
            realm.write {
                val index = animeFile.frames.indexOf(editingFrame)
                findLatest(animeFile)?.apply {
                    val newFrame = AnimeFrame()
                    this.insert(newFrame, index, billingManager)
                    newFrameId = newFrame.id
                }
            }
            currentFrameId.value = newFrameId ?: return@launch
            updateFrames()
        }
    }

    /**
     * Throws IllegalArgumentException when the current frame is missing or has no previous frame.
     */
    fun onPrevButtonTap() {
        Timber.i("Prev button tap")
        animeFile.getFrame(currentFrameId.value)?.let {
            val newFrameId = it.getPrevFrame(realm)?.id
            if (newFrameId != null) {
                currentFrameId.value = newFrameId
                updateFrames()
                return
            }
        }
        throw IllegalArgumentException("next frame id is missing")
    }

    /**
     * Throws IllegalArgumentException when the current frame is missing or has no next frame.
     */
    fun onNextButtonTap() {
        Timber.i("Next button tap")
        animeFile.getFrame(currentFrameId.value)?.let {
            val newFrameId = it.getNextFrame(realm)?.id
            if (newFrameId != null) {
                currentFrameId.value = newFrameId
                updateFrames()
                return
            }
        }
        throw IllegalArgumentException("next frame id is missing")
    }

    /**
     * Advances from the editing frame; getNextFrame is dereferenced directly here, so it must
     * return a frame.
     */
    private fun showNextFrameForAnimating() {
        currentFrameId.value = editingFrame.getNextFrame(realm).id
        redrawCanvas()
        updateUndoRedoButtons()
        redrawBackgroundCanvas()
    }

    fun onOutlineButtonTap() {
        Timber.i("Outline button tap")
        val animeId = animeFile.id
        val frameId = editingFrame.id
        showOutline.value = OutlineV3ViewModel.Params(fileId = animeId, selectedFrameId = frameId, layerMode = layerMode.value, screenSize = this.screenSize)
    }

    fun onPaletteButtonTap() {
        Timber.i("Palette button tap")
        showPaletteView.value = currentPenColor.value
    }

    /**
     * The pen color changes at once; the color history is written asynchronously.
     */
    fun onColorChanged(color: Int) {
        currentPenColor.value = color
        viewModelScope.launch {
            realm.write {
                Storage.addColorHistory(this, color)
            }
        }
    }

    /**
     * A tap on the mode already active opens its chooser (pen chooser with the current color, or
     * eraser chooser); a tap on another mode only switches to it.
     */
    fun onPenModeButtonTap(penMode: AnimeLine.PenMode) {
        Timber.i("Pen mode button tap: %s", penMode.name)
        if (drawMode.value == penMode) {
            when (penMode) {
                AnimeLine.PenMode.Pen -> showPenChooser.value = currentPenColor.value
                AnimeLine.PenMode.Eraser -> showEraserChooser.value = Unit
                else -> {}
            }
        } else {
            drawMode.value = penMode
        }
    }

    fun onSpeedButtonTap() {
        showSpeedChooser.value = Unit
    }

    /**
     * The copy is taken before the delete because a deleted Realm object can no longer be read.
     * The frame is then rendered with shouldCache false.
     */
    fun onUndoButtonTap() {
        viewModelScope.launch {
            val line = editingFrame.lines.lastOrNull() ?: return@launch
            val copied = Line.create(line)
            realm.write {
                findLatest(line)?.let {
                    delete(it)
                }
            }
            redoStack.add(copied)
            updateUndoRedoButtons()
            redrawCanvas(false)
        }
    }

    private fun isUndoable() = editingFrame.lines.isNotEmpty()
    private fun canRedo() = redoStack.isNotEmpty()

    /**
     * The top of redoStack is saved back into the editing frame, then removed from the stack, and
     * the canvas is re-rendered with caching.
     */
    fun onRedoButtonTap() {
        viewModelScope.launch {
            if (!canRedo()) return@launch

            val line = redoStack.last()
            realm.write {
                findLatest(editingFrame)?.saveAnimeLine(this, line)
            }
            redoStack.remove(line)
            updateUndoRedoButtons()
            redrawCanvas()
        }
    }

    fun onRegisterPremiumButtonTap() {
        startSettingActivity.value = Unit
    }

    fun onWatchRewardedAdButtonTap(context: Context) {
        showRewardedAd(context)
    }

    /**
     * Without a loaded ad, only a failure message is shown. Dismissing the ad loads the next one.
     */
    private fun showRewardedAd(context: Context) {
        val rewardedAd = AdManager.rewardedAd ?: run {
            showMessage.value = context.getString(R.string.failed_to_show_rewarded_ad)
            return
        }

        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                AdManager.loadRewardedAd(context)
                Timber.i("onAdDismissedFullScreenContent")
            }
        }

        showRewardedAd.value = Pair<RewardedAd, OnUserEarnedRewardListener>(rewardedAd, OnUserEarnedRewardListener {
            startPremiumTrial()
        })
    }

    private fun startPremiumTrial() {
        viewModelScope.launch {
            realm.write {
                findLatest(animeFile)?.startPremiumTrial()
            }
            showPremiumTrialStartMessage.value = Unit
        }
    }

    /**
     * Does nothing until the surface is ready. A null buffer from the renderer leaves the previous
     * output in place.
     */
    private fun redrawCanvas(shouldCache: Boolean = true) {
        if (!ready.value) return
        val buffer = renderer.getBuffer(animeFile, editingFrame, shouldCache, false)
        if (buffer != null) {
            redrawCanvas.value = buffer
            redrawCommand.value = RedrawCommand(buffer, animeFile.width, animeFile.height)
        }
    }

    /**
     * In Canvas mode the watermark shows the previous frame; with frames A, B and C and B being
     * edited, it renders A. In Background mode it shows the current canvas frame, and returns with
     * no change if that frame is missing.
     */
    internal fun redrawWatermarkCanvas() {
        if (isPlaying.value || animeFile.frames.size <= 1) {
            redrawWatermarkCanvas.value = null
            return
        }
        val frame = when (layerMode.value) {
            LayerMode.Canvas -> editingFrame.getPrevFrame(realm)
            LayerMode.Background -> animeFile.getFrame(currentFrameId.value) ?: return
        }
        // An empty frame clears the watermark.
        redrawWatermarkCanvas.value = if (frame.lines.isEmpty()) null else renderer.getBitmap(animeFile, frame)
    }

    /**
     * Does nothing when the file has no background frame.
     */
    private fun redrawBackgroundCanvas() {
        val frame = animeFile.backgroundFrame ?: return
        // An empty background clears the previous bitmap.
        redrawBackgroundCanvas.value = if (frame.lines.isEmpty()) null else renderer.getBitmap(animeFile, frame)
    }

    /**
     * The speed seek bar's maximum is fixed at 20.
     */
    val speedSeekbarProgressMax: Int
        get() = 20

}
