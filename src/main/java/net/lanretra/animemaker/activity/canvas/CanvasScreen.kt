/*
 * Hosts the drawing screen: it builds the canvas view model, stacks the canvas layers and an
 * optional ad banner, and turns the view model's one-shot requests into activities, dialogs and
 * messages. CanvasScreen creates the view model, then hands it to both MainContent, which lays out
 * the screen, and CanvasScreenEffects, which reacts to it. The layer views read their initial
 * settings from the view model and start coroutines on the main thread that run that layer's
 * events and lifecycle handling. Each effect subscribes to a LiveData from the view model inside a
 * LaunchedEffect, so the observer is registered once when the effect first runs, not on every
 * recomposition.
 */
package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import io.realm.kotlin.Realm
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.UploadActivity
import net.lanretra.animemaker.activity.canvas.composable.CanvasFooter
import net.lanretra.animemaker.activity.canvas.composable.CanvasHeader
import net.lanretra.animemaker.activity.canvas.composable.SpeedDialog
import net.lanretra.animemaker.activity.canvas.composable.WidthDialog
import net.lanretra.animemaker.activity.canvas.palette.PaletteActivity
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasV2View
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView
import net.lanretra.animemaker.activity.outline.OutlineV3Activity
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.service.PremiumGuidance
import timber.log.Timber

@Composable
fun CanvasScreen(
    lifecycleOwner: LifecycleOwner,
    fileId: String,
    realm: Realm,
    billingManager: BillingManager,
    cacheDir: File,
    view: AdView?,
    adSize: AdSize,
    startActivity: (Intent) -> Unit,
    finish: (Intent) -> Unit,
    showRewardAd: (Pair<RewardedAd, OnUserEarnedRewardListener>) -> Unit,
    showMessage: (String) -> Unit,
) {
    // The factory lambda runs only when no CanvasViewModel is stored yet for this owner, so
    // fileId, realm and the other arguments only matter the first time; on later recompositions
    // the existing instance is returned and new arguments are ignored.
    val viewModel = viewModel<CanvasViewModel>(factory = viewModelFactory {
        initializer {
            CanvasViewModel(
                fileId = fileId,
                latestCanvasEvent = MutableStateFlow(null),
                realm = realm,
                billingManager = billingManager,
                cacheDir = cacheDir,
            )
        }
    })
    // Layout and effects share the same view model instance, so a request raised by a header or
    // footer control reaches the matching observer in CanvasScreenEffects.
    MainContent(
        viewModel = viewModel,
        scheme = MaterialTheme.colorScheme,
        lifecycleOwner = lifecycleOwner,
        view, adSize
    )
    CanvasScreenEffects(
        viewModel = viewModel,
        lifecycleOwner = lifecycleOwner,
        startActivity = startActivity,
        finish = finish,
        showRewardAd = showRewardAd,
        showMessage = showMessage
    )
}

@Composable
private fun MainContent(
    viewModel: CanvasViewModel,
    scheme: ColorScheme,
    lifecycleOwner: LifecycleOwner,
    view: AdView?,
    adSize: AdSize
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.background(scheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CanvasHeader(viewModel)
        // Takes all vertical space left between header and footer. Later children of a Box draw on
        // top, so the order below is base, background, watermark, then the drawing surface on top.
        Box(
            modifier = Modifier
                .weight(1f)
                .background(Color.LightGray),
            contentAlignment = Alignment.TopStart
        ) {
            BaseCanvas(viewModel, lifecycleOwner)
            BackgroundCanvas(viewModel, lifecycleOwner)
            WatermarkCanvas(viewModel, lifecycleOwner)
            // The renderer is chosen from stored settings on each composition; switching it swaps
            // which AndroidView is created, and the new view runs its own setup.
            if (Storage.isUseRendererV2(context)) {
                MainCanvasV2(viewModel)
            } else {
                MainCanvas(viewModel, lifecycleOwner)
            }
        }
        CanvasFooter(viewModel)
        // The banner is shown only for non-premium users and only when an AdView was supplied; a
        // null view leaves just the header, canvas and footer.
        if (!viewModel.isPremium && view != null) {
            AdBanner(view = view, adSize = adSize)
        }
    }
}

@Composable
private fun MainCanvas(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    // The factory runs once per view creation, so the settings below are copied or linked only at
    // that point, not on recomposition.
    AndroidView(
        factory = { context ->
            SurfaceCanvasView(context).apply {
                line = viewModel.line
                ready = viewModel.ready
                // Width, eraser width and color are passed as the view model's holders themselves
                // rather than their current values; the width dialogs below write through these
                // holders.
                penWidth = viewModel.currentPenWidth
                eraserWidth = viewModel.currentEraserWidth
                penColor = viewModel.currentPenColor
                drawMode = viewModel.drawMode
                minZoom = viewModel.minZoom
                // Swaps the view model's event holder for the view's own handler, so the view
                // model and this view use the same event channel afterwards.
                viewModel.latestCanvasEvent = eventHandler
                // Events and lifecycle handling run in separate coroutines, so each can suspend
                // without holding up the other.
                CoroutineScope(Dispatchers.Main).launch {
                    surfaceCanvasEvents(viewModel, this@apply)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    surfaceCanvasLifecycle(viewModel, lifecycleOwner, this@apply)
                }
            }
        }
    )
}

@Composable
private fun MainCanvasV2(viewModel: CanvasViewModel) {
    AndroidView(
        factory = { context ->
            SurfaceCanvasV2View(context).apply {
                penWidth = viewModel.currentPenWidth
                eraserWidth = viewModel.currentEraserWidth
                penColor = viewModel.currentPenColor
                drawMode = viewModel.drawMode
                minZoom = viewModel.minZoom
                canvasSize = viewModel.canvasSize
                viewModel.latestCanvasEvent = eventHandler
                CoroutineScope(Dispatchers.Main).launch {
                    surfaceCanvasV2Events(viewModel, this@apply)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    surfaceCanvasV2Lifecycle(viewModel, this@apply)
                }
            }
        }
    )
}

@Composable
private fun WatermarkCanvas(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    AndroidView(
        factory = { context ->
            BackgroundCanvasView(context).apply {
                // The layer type picks what this shared view class draws; the callback sends the
                // view's events to the view model's watermark handler.
                setup(BackgroundCanvasView.LayerType.Watermark) {
                    viewModel.watermarkCanvasEventHandler(it)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    watermarkCanvasEvents(viewModel, lifecycleOwner, this@apply)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    watermarkCanvasLifecycle(viewModel, lifecycleOwner, this@apply)
                }
            }
        }
    )
}

@Composable
private fun BackgroundCanvas(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    AndroidView(
        factory = { context ->
            BackgroundCanvasView(context).apply {
                // Same view class as the watermark layer, configured as the background layer and
                // reporting to the background handler.
                setup(BackgroundCanvasView.LayerType.Background) {
                    viewModel.backgroundCanvasEventHandler(it)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    backgroundCanvasEvents(viewModel, lifecycleOwner, this@apply)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    backgroundCanvasLifecycle(viewModel, lifecycleOwner, this@apply)
                }
            }
        }
    )
}

@Composable
private fun BaseCanvas(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    AndroidView(
        factory = { context ->
            BackgroundCanvasView(context).apply {
                // The base layer sends nothing back to the view model, so its callback is empty;
                // it only receives events and lifecycle changes.
                setup(BackgroundCanvasView.LayerType.Base) {}
                CoroutineScope(Dispatchers.Main).launch {
                    baseCanvasEvents(viewModel, this@apply)
                }
                CoroutineScope(Dispatchers.Main).launch {
                    baseCanvasLifecycle(viewModel, lifecycleOwner, this@apply)
                }
            }
        }
    )
}

@Composable
private fun AdBanner(view: AdView, adSize: AdSize) {
    // The same AdView instance is passed in from outside and can outlive this composable, so the
    // factory may see it still attached to a previous container.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { context ->
            // detach the ad view from its previous container before adding it again
            if (view.parent != null) {
                (view.parent as FrameLayout).removeAllViews()
            }
            FrameLayout(context).apply {
                // Reserves the banner's height before the ad arrives, so the canvas does not jump
                // when it loads. A new request is sent each time this factory runs.
                minimumHeight = adSize.getHeightInPixels(context)
                addView(view)
                view.loadAd(AdRequest.Builder().build())
            }
        }
    )
}

@Composable
private fun CanvasScreenEffects(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    startActivity: (Intent) -> Unit,
    finish: (Intent) -> Unit,
    showRewardAd: (Pair<RewardedAd, OnUserEarnedRewardListener>) -> Unit,
    showMessage: (String) -> Unit,
) {
    // Effects are grouped per feature; each holds its own launcher or dialog state and reacts to
    // one or more view model signals.
    val context = LocalContext.current
    ShowOutlineEffects(context, viewModel, lifecycleOwner)
    UploaderEffects(context, viewModel, lifecycleOwner, finish)
    LaunchedEffect(Unit) {
        // Observing with the lifecycle owner means the callback only fires while that owner is at
        // least started.
        viewModel.startSettingActivity.observe(lifecycleOwner) {
            val intent = Intent(context, SettingsActivity::class.java)
            startActivity(intent)
        }
    }
    ShowPremiumGuidanceEffects(context, viewModel, lifecycleOwner)
    OpenPaletteEffect(context, viewModel, lifecycleOwner)
    LaunchedEffect(Unit) {
        // The view model supplies both the loaded ad and the reward listener; showing it is left
        // to the caller because it needs an activity.
        viewModel.showRewardedAd.observe(lifecycleOwner) {
            showRewardAd(it)
        }
    }
    ShowMessageEffects(
        viewModel = viewModel,
        lifecycleOwner = lifecycleOwner,
        showMessage = showMessage
    )
    OpenSpeedDialogEffect(viewModel, lifecycleOwner)
    OpenPenChooserEffect(viewModel, lifecycleOwner)
    OpenEraserChooserEffect(viewModel, lifecycleOwner)
    LifecycleEventEffects(viewModel)
}

@Composable
private fun ShowOutlineEffects(
    context: Context,
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner
) {
    // The launcher must be created during composition, not inside the observer, so it is
    // registered here and only launched later.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // Called for every result, whatever the result code; the data intent may be null and is
        // handed on unchanged.
        viewModel.receiveOutlineActivityResult(
            data = it.data,
            context = context
        )
    }
    LaunchedEffect(Unit) {
        viewModel.showOutline.observe(lifecycleOwner) { params ->
            val intent = Intent(context, OutlineV3Activity::class.java)
            intent.putExtra(CanvasActivity.EXTRA_CURRENT_FRAME_ID, params.selectedFrameId)
            intent.putExtra(Const.EXTRA_SELECTED_FILE_ID, params.fileId)
            // Screen size goes under plain string keys, while the other extras use shared
            // constants from the activities and Const.
            intent.putExtra("screen_width", params.screenSize.width)
            intent.putExtra("screen_height", params.screenSize.height)
            // The layer mode is sent as its raw value, so the outline screen gets a plain value
            // instead of the enum.
            intent.putExtra(OutlineV3Activity.EXTRA_LAYER_MODE, params.layerMode.rawValue)
            launcher.launch(intent)
        }
    }
}


@Composable
private fun UploaderEffects(
    context: Context,
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    finish: (Intent) -> Unit,
) {
    val uploadedLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        // A successful result without a URL is treated like a cancel: nothing is forwarded.
        val animeUrl: String = result.data?.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL)
            ?: return@rememberLauncherForActivityResult
        // Only the uploaded URL is copied into a new result, so the caller of this screen gets
        // that single extra and not the rest of the upload activity's data.
        val resultIntent = Intent()
        resultIntent.putExtra(Const.EXTRA_UPLOADED_ANIME_URL, animeUrl)
        finish(resultIntent)
    }
    LaunchedEffect(Unit) {
        viewModel.showUploadActivity.observe(lifecycleOwner) { fileId ->
            val uploadIntent = Intent(context, UploadActivity::class.java)
            uploadIntent.putExtra(Const.EXTRA_SELECTED_FILE_ID, fileId)
            uploadedLauncher.launch(uploadIntent)
        }
    }
}

@Composable
private fun ShowPremiumGuidanceEffects(
    context: Context,
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner
) {
    // stringResource is composable and cannot be called inside the observer, so the text is
    // resolved during composition and captured.
    val premiumGuidanceMessage =
        stringResource(R.string.more_frames_premium_guidance_message)
    LaunchedEffect(Unit) {
        viewModel.showPremiumGuidance.observe(lifecycleOwner) {
            // Two actions are passed: the first opens a confirmation dialog before the rewarded-ad
            // flow, and the trailing lambda starts premium registration.
            PremiumGuidance.showPremiumGuidance(context, premiumGuidanceMessage, {
                // The rewarded ad only starts after the user confirms with OK; cancel closes the
                // dialog and does nothing else.
                AlertDialog.Builder(context)
                    .setMessage(R.string.rewarded_ad_note)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        viewModel.onWatchRewardedAdButtonTap(context = context)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> }
                    .show()
            }) {
                viewModel.onRegisterPremiumButtonTap()
            }
        }
    }
}

@Composable
private fun ShowMessageEffects(
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner,
    showMessage: (String) -> Unit
) {
    // Resolved here for the same reason as the premium guidance text: the observer cannot read
    // resources through composables.
    val startPremiumTrial =
        stringResource(R.string.start_premium_trial)
    LaunchedEffect(Unit) {
        viewModel.showPremiumTrialStartMessage.observe(lifecycleOwner) {
            showMessage(startPremiumTrial)
        }
    }
    LaunchedEffect(Unit) {
        // Free-form messages from the view model go through as they are, with no lookup.
        viewModel.showMessage.observe(lifecycleOwner) {
            showMessage(it)
        }
    }
}

@Composable
private fun OpenPaletteEffect(
    context: Context,
    viewModel: CanvasViewModel,
    lifecycleOwner: LifecycleOwner
) {
    val paletteLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled palette leaves the current pen color unchanged.
        if (it.resultCode != Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        // If the result carries no color extra, black is used, so a successful result without that
        // extra resets the pen to black.
        it.data?.let { data ->
            val penColor = data.getIntExtra(
                PaletteActivity.EXTRA_CURRENT_PEN_COLOR,
                android.graphics.Color.BLACK
            )
            viewModel.onColorChanged(penColor)
        }
    }
    LaunchedEffect(Unit) {
        viewModel.showPaletteView.observe(lifecycleOwner) {
            val intent = Intent(context, PaletteActivity::class.java)
            // The palette opens with the current color so it can start from it; the value is read
            // at launch time, not when the observer was registered.
            intent.putExtra(
                PaletteActivity.EXTRA_CURRENT_PEN_COLOR,
                viewModel.currentPenColor.value
            )
            paletteLauncher.launch(intent)
        }
    }
}

@Composable
private fun OpenSpeedDialogEffect(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    // Dialog visibility lives only in this composable; the view model just signals that it should
    // open, and closing is handled here.
    val openDialog = remember { mutableStateOf(false) }
    // The speed may be null before the LiveData has a value; the dialog then starts at 0.
    val speedState by viewModel.currentSpeed.observeAsState()
    LaunchedEffect(Unit) {
        viewModel.showSpeedChooser.observe(lifecycleOwner) {
            openDialog.value = true
        }
    }
    if (openDialog.value) {
        // Each change is applied to the view model at once through updateFPS, not only when the
        // dialog closes.
        SpeedDialog(
            currentProgress = speedState ?: 0,
            maxProgress = viewModel.speedSeekbarProgressMax,
            onSpeedChanged = {
                viewModel.updateFPS(it)
            },
            onClose = {
                openDialog.value = false
            }
        )
    }
}

@Composable
private fun OpenPenChooserEffect(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    val openDialog = remember { mutableStateOf(false) }
    // Both values are collected as state so the dialog's preview follows the current color and
    // width while it is open.
    val penColorState = viewModel.currentPenColor.collectAsState()
    val penWidthState = viewModel.currentPenWidth.collectAsState()
    LaunchedEffect(Unit) {
        viewModel.showPenChooser.observe(lifecycleOwner) {
            openDialog.value = true
        }
    }
    if (openDialog.value) {
        WidthDialog(
            pen = penWidthState.value,
            color = penColorState.value,
            onPenChanged = {
                viewModel.currentPenWidth.value = it
            },
            onClose = {
                openDialog.value = false
            }
        )
    }
}

@Composable
private fun OpenEraserChooserEffect(viewModel: CanvasViewModel, lifecycleOwner: LifecycleOwner) {
    val openDialog = remember { mutableStateOf(false) }
    val eraserWidthState = viewModel.currentEraserWidth.collectAsState()
    LaunchedEffect(Unit) {
        viewModel.showEraserChooser.observe(lifecycleOwner) {
            openDialog.value = true
        }
    }
    if (openDialog.value) {
        WidthDialog(
            pen = eraserWidthState.value,
            color = android.graphics.Color.LTGRAY,
            onPenChanged = {
                viewModel.currentEraserWidth.value = it
            },
            onClose = {
                openDialog.value = false
            }
        )
    }
}

@Composable
private fun LifecycleEventEffects(viewModel: CanvasViewModel) {
    // These effects use the composition's local lifecycle owner, not the one passed around above.
    // When the effect is first added, the lifecycle replays events up to the current state, so
    // onCreate still runs even if the screen was already created.
    LifecycleEventEffect(Lifecycle.Event.ON_CREATE) {
        Timber.v("onCreate")
        viewModel.onCreate()
    }
    // ON_START is only logged; the view model has no start hook here.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        Timber.v("onStart")
    }
    // onResume runs on every return to the foreground, including after the palette, outline or
    // upload activities close.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        Timber.v("onResume")
        viewModel.onResume()
    }
}
