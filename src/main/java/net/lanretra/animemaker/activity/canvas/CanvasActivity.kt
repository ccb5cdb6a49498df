/*
 * Hosts the drawing screen: it builds the canvas view model from the selected anime id, the
 * surface canvas's event handler, the Realm, the billing manager and the cache directory, then
 * wires the surface, background and watermark canvas views, the Compose header and footer, and an
 * adaptive banner ad to it. Control runs mostly one way, from the view model to the activity. Its
 * LiveData and flows ask the activity to redraw layers, open the pen, eraser and speed popups,
 * launch the palette, outline and upload screens, or show dialogs and rewarded ads. Results from
 * those screens go back into the view model, and a successful upload ends this activity with the
 * uploaded URL as its result.
 */
package net.lanretra.animemaker.activity.canvas

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd

import kotlinx.coroutines.launch

import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.UploadActivity
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.getRealm
import net.lanretra.animemaker.activity.canvas.composable.CanvasFooter
import net.lanretra.animemaker.activity.canvas.composable.CanvasHeader
import net.lanretra.animemaker.activity.canvas.palette.PaletteActivity
import net.lanretra.animemaker.activity.canvas.view.BackgroundCanvasView
import net.lanretra.animemaker.activity.canvas.view.PenWidthView
import net.lanretra.animemaker.activity.canvas.view.SurfaceCanvasView
import net.lanretra.animemaker.activity.outline.OutlineV3Activity
import net.lanretra.animemaker.activity.outline.OutlineV3ViewModel
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.service.PremiumGuidance

import timber.log.Timber

class CanvasActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra key under which showOutline passes the selected frame id to the outline screen.
         */
        const val EXTRA_CURRENT_FRAME_ID = "extra_current_frame_id"

        /**
         * Opens this canvas on the anime with the given id.
         */
        fun makeIntent(fileId: String?, billingManager: BillingManager, context: Context): Intent =
            Intent(context, CanvasActivity::class.java).putExtra(Const.EXTRA_SELECTED_FILE_ID, fileId)
    }

    /**
     * Looks the view model up in this activity's ViewModelStore on every read, under the same
     * class key that viewModels uses. It therefore returns the instance the factory in onCreate
     * builds, so reads are meant to come after vm is first used there.
     */
    private val viewModel: CanvasViewModel get() = ViewModelProvider(this).get(CanvasViewModel::class.java)

    private lateinit var adView: AdView
    private lateinit var adContainerView: FrameLayout

    /**
     * An OK result that carries an uploaded URL is passed on as this activity's own OK result, and
     * the canvas closes. Any other result, or one without the URL, leaves the canvas open.
     */
    private val uploadActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val uploadedUrl = it.data?.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL) ?: return@registerForActivityResult

            val intent = Intent()
                .putExtra(Const.EXTRA_UPLOADED_ANIME_URL, uploadedUrl)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    /**
     * Color.BLACK is only the fallback when OK data lacks the color extra. If the data itself is
     * missing, the handler returns without changing the color.
     */
    private val paletteActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val color =
                it.data?.getIntExtra(PaletteActivity.EXTRA_CURRENT_PEN_COLOR, Color.BLACK)
                    ?: return@registerForActivityResult

            viewModel.onColorChanged(color)
        }

    /**
     * Every outline result, including a cancel with null data, is handed to the view model
     * together with this activity.
     */
    private val outlineActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            viewModel.receiveOutlineActivityResult(it.data, this)
        }

    /**
     * These hold the most recent pen or eraser popup and speed popup; each new popup overwrites
     * the reference.
     */
    private var penChooserWindow: PopupWindow? = null
    private var speedWindow: PopupWindow? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.v("onCreate")
        setContentView(R.layout.activity_canvas)

        val headerComposeView = findViewById<ComposeView>(R.id.headerComposeView)
        headerComposeView.setContent {
            CanvasHeader(viewModel)
        }

        val footerComposeView = findViewById<ComposeView>(R.id.footerComposeView)
        footerComposeView.setContent {
            CanvasFooter(viewModel)
        }

        // Canvas
        val canvasView = findViewById<SurfaceCanvasView>(R.id.CanvasView)

        // Fails fast when no file id was passed, because the view model cannot be built without
        // it.
        val selectedFileId = intent.getStringExtra(Const.EXTRA_SELECTED_FILE_ID) ?: throw IllegalArgumentException("")
        // The factory runs lazily on the first read of vm just below. canvasView must already be
        // looked up by then, since its event handler goes into the view model's constructor.
        val vm: CanvasViewModel by viewModels {
            viewModelFactory {
                initializer {
                    CanvasViewModel(selectedFileId, canvasView.eventHandler, getRealm(this@CanvasActivity), billingManager(this@CanvasActivity), cacheDir)
                }
            }
        }

        // ad
        adContainerView = findViewById(R.id.ad_view_container)
        // Premium users get no visible banner, because GONE removes the container from layout. The
        // AdView is still created and loaded below.
        adContainerView.visibility = if (vm.isPremium) View.GONE else View.VISIBLE

        // Built on the application context and added in code so that its size can be chosen at
        // runtime.
        adView = AdView(this.applicationContext)
        adView.setAdSize(adSize)
        adView.adUnitId = this.resources.getString(R.string.ad_banner_main_unit_id)
        adContainerView.addView(adView)
        val lp: ViewGroup.LayoutParams =
            adContainerView.layoutParams
        // adSize is computed again here. The container is given that ad size's height in pixels
        // before any ad has loaded.
        lp.height = adSize.getHeightInPixels(this)
        adContainerView.layoutParams = lp

        loadBanner()


        // SurfaceCanvas
        canvasView.penWidth = vm.currentPenWidth
        canvasView.eraserWidth = vm.currentEraserWidth
        canvasView.penColor = vm.currentPenColor
        canvasView.drawMode = vm.drawMode
        // Each value emitted by redrawCanvas is drawn on the surface view. The collection lasts as
        // long as lifecycleScope, so it ends when the activity is destroyed.
        lifecycleScope.launch {
            vm.redrawCanvas.collect {
                canvasView.redraw(it)
            }
        }


        vm.showPremiumGuidance.observe(this) { showPremiumGuidance() }
        vm.startSettingActivity.observe(this) { startSettingActivity() }


        // back ground canvas
        val watermarkView = findViewById<BackgroundCanvasView>(R.id.WatermarkView)
        // Touch events on the watermark layer go to the view model's watermark handler, and the
        // background layer below is wired the same way to its own handler.
        watermarkView.setup(BackgroundCanvasView.LayerType.Watermark) {
            vm.watermarkCanvasEventHandler(it)
        }
        vm.redrawWatermarkCanvas.observe(this) {
            watermarkView.redraw(it)
        }

        val backgroundView = findViewById<BackgroundCanvasView>(R.id.BackgroundCanvasView)
        backgroundView.setup(BackgroundCanvasView.LayerType.Background) {
            vm.backgroundCanvasEventHandler(it)
        }
        vm.redrawBackgroundCanvas.observe(this) {
            backgroundView.redraw(it)
        }

        // Collection starts once the activity is at least CREATED and pauses whenever it drops
        // below that state.
        lifecycleScope.launchWhenCreated {
            vm.layerMode.collect {
                // Background and watermark (the previous frame) both show in Canvas mode and hide
                // in the others, as on the Compose canvas. Alpha keeps both views laid out while
                // hiding them.
                backgroundView.alpha = if (it == LayerMode.Canvas) 1F else 0F
                watermarkView.alpha = if (it != LayerMode.Canvas) 0F else 1F
            }
        }

        // A zoom change repaints all three layers from their last bitmaps, and only the background
        // and watermark layers receive the zoom value.
        vm.changeZoomLevel.observe(this) {
            canvasView.redrawLastDrawBitmap()
            backgroundView.redrawLastDrawBitmap(it)
            watermarkView.redrawLastDrawBitmap(it)
        }

        // The pen and eraser popups drop below the header composable, while the speed popup is
        // anchored to the footer.
        vm.showPenChooser.observe(this) { showPenChooser(it, headerComposeView) }
        vm.showEraserChooser.observe(this) { showEraserChooser(headerComposeView) }
        vm.showPaletteView.observe(this) { showPaletteView(it) }
        vm.showSpeedChooser.observe(this) { showSpeedDialog(footerComposeView) }
        vm.showRewardedAd.observe(this) { showRewardedAd(it) }
        vm.showPremiumTrialStartMessage.observe(this) { showPremiumTrialStartMessage() }
        vm.showOutline.observe(this) { showOutline(it) }
        vm.showUploadActivity.observe(this) { showUploadActivity(it) }
        vm.showMessage.observe(this) { showMessage(it) }

        // Called after every observer and collector above is attached, so anything the view model
        // emits from its onCreate finds a receiver.
        vm.onCreate()
    }

    override fun onStart() {
        super.onStart()
        Timber.v("onStart")
    }

    override fun onResume() {
        super.onResume()
        Timber.v("onResume")
        // Reads through the viewModel getter, which by this point returns the instance vm created
        // in onCreate.
        viewModel.onResume()
    }

    override fun onDestroy() {
        // The AdView is detached and destroyed here, so it is no longer part of this activity's
        // view tree and its ad stops once the activity is destroyed.
        adContainerView.removeView(adView)
        adView.destroy()
        super.onDestroy()
    }

    /**
     * Recomputed on every read. On API 30 and later, the adaptive width is the container's width
     * in dp, or the window width before layout has run. For example, a 1080 px window at density
     * 2.75 gives 392 dp. Older versions use the fixed 320x50 banner.
     */
    private val adSize: AdSize
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val bounds: Rect = windowMetrics.bounds

                var adWidthPixels = adContainerView.width.toFloat()

                if (adWidthPixels == 0f) {
                    // If the ad hasn't been laid out, default to the full screen width.
                    adWidthPixels = bounds.width().toFloat()
                }

                val density = resources.displayMetrics.density
                // toInt truncates, so a fractional dp width is rounded down.
                val adWidth = (adWidthPixels / density).toInt()
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this,
                    adWidth
                )

            } else {
                AdSize.BANNER
            }
        }

    private fun loadBanner() {
        // Sends a default request with no extra parameters, and the load runs asynchronously
        // inside the AdView.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * The result of the upload screen is handled by uploadActivityResult.
     */
    private fun showUploadActivity(animeId: String) {
        val i = Intent(this, UploadActivity::class.java)
        i.putExtra(Const.EXTRA_SELECTED_FILE_ID, animeId)
        uploadActivityResult.launch(i)
    }

    private fun showPaletteView(currentPenColor: Int) {
        val i = Intent(this, PaletteActivity::class.java)
        i.putExtra(PaletteActivity.EXTRA_CURRENT_PEN_COLOR, currentPenColor)
        paletteActivityResult.launch(i)
    }

    /**
     * The eraser preview uses a fixed light gray color. currentEraserWidth must already hold a
     * value, because it is read with a non-null assertion.
     */
    private fun showEraserChooser(anchor: View) {
        showWidthChooser(
            Color.argb(255, 230, 230, 230),
            viewModel.currentEraserWidth.value!!,
            {
                viewModel.currentEraserWidth.value = it
            },
            anchor
        )
    }

    /**
     * The pen preview uses the color passed in, and currentPenWidth must already hold a value.
     */
    private fun showPenChooser(color: Int, anchor: View) {
        showWidthChooser(
            color,
            viewModel.currentPenWidth.value!!,
            {
                viewModel.currentPenWidth.value = it
            },
            anchor
        )
    }


    /**
     * Opens a popup with a slider for a stroke width. Slider progress p stands for width p + 1, so
     * progress 0 is width 1. Each change is pushed through onChange and shown in the size text and
     * the preview, and releasing the slider closes the popup. It returns without showing anything
     * when the activity is not resumed or the layout lacks one of its three views.
     */
    private fun showWidthChooser(
        color: Int, initWidth: Int, onChange: (Int) -> Unit, anchor: View) {

        // Requests that arrive while the activity is paused or stopped open no popup.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        val popupWindow = PopupWindow(this)
        penChooserWindow = popupWindow

        val contentView = View.inflate(this, R.layout.pen_chooser, null)
        val slider = contentView.findViewById<SeekBar>(R.id.penWidthSeekBar) ?: return
        val penWidthPreview = contentView.findViewById<PenWidthView>(R.id.penWidthPreview) ?: return
        val sizeText = contentView.findViewById<TextView>(R.id.sizeText) ?: return

        slider.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Converts the zero-based progress back into a width of at least 1.
                val w = slider.progress + 1
                onChange(w)
                sizeText.text = String.format(resources.getString(R.string.pen_size_point), w)
                penWidthPreview.update(w.toFloat(), color)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                popupWindow.dismiss()
            }

        })

        // Set after the listener is attached, so a change in progress runs onProgressChanged and
        // fills the text and preview. For example, initWidth 5 becomes progress 4 and is shown as
        // 5.
        slider.progress = initWidth - 1

        popupWindow.contentView = contentView
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.palette_background, null)
        if (drawable != null) {
            popupWindow.setBackgroundDrawable(drawable)
        }
        // Outside touches and focus let a tap elsewhere, or Back, dismiss the popup.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        val widthDp = 320F
        // Converts 320 dp into pixels for the current screen density.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.displayMetrics).toInt()
        popupWindow.width = width
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAsDropDown(anchor)
    }

    /**
     * Opens the speed popup. Slider progress p stands for p + 1 fps, and the max is
     * speedSeekbarProgressMax - 1, so the top of the slider is speedSeekbarProgressMax fps. It
     * shows nothing unless the activity is resumed.
     */
    private fun showSpeedDialog(anchor: View) {

        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }

        val popupWindow = PopupWindow(this)
        speedWindow = popupWindow

        val contentView = LayoutInflater.from(this).inflate(R.layout.speed_dialog, null)
        val slider = contentView.findViewById<SeekBar>(R.id.speedSeekBar)
        val fpsText = contentView.findViewById<TextView>(R.id.fps_label)

        val speed = viewModel.currentSpeed
        // This observer is tied to the activity and removed when the popup is dismissed.
        val speedObserver = Observer<Int> { fps ->
            fpsText.text = String.format(resources.getString(R.string.fps), fps)
            // Keeps the label and the slider in step with currentSpeed, including changes the
            // slider itself causes through updateFPS.
            slider.progress = fps - 1
        }
        // Observed with the activity as owner, so while resumed it receives the current value
        // right away.
        speed.observe(this, speedObserver)
        popupWindow.setOnDismissListener { speed.removeObserver(speedObserver) }


        slider.max = viewModel.speedSeekbarProgressMax - 1
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every change, whether from the user or from code, is sent on, and progress 0
                // means 1 fps.
                viewModel.updateFPS(progress + 1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                popupWindow.dismiss()
            }

        })

        popupWindow.contentView = contentView
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        val widthDp = 320F
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.displayMetrics).toInt()
        popupWindow.width = width
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The popup is placed 320 px above the anchor's bottom edge with bottom gravity, so
        // it opens over the footer instead of below it.
        popupWindow.showAsDropDown(anchor, 0, -320, Gravity.BOTTOM)
    }

    /**
     * Sends the frame id, the file id and the layer mode's raw value to the outline screen. The
     * result comes back through outlineActivityResult.
     */
    private fun showOutline(params: OutlineV3ViewModel.Params) {
        val outlineIntent = Intent(this, OutlineV3Activity::class.java)
        outlineIntent.putExtra(EXTRA_CURRENT_FRAME_ID, params.selectedFrameId)
        outlineIntent.putExtra(Const.EXTRA_SELECTED_FILE_ID, params.fileId)
        outlineIntent.putExtra(OutlineV3Activity.EXTRA_LAYER_MODE, params.layerMode.rawValue)
        outlineActivityResult.launch(outlineIntent)
    }

    /**
     * The first action offers a rewarded ad after a confirmation dialog, and the second starts
     * premium registration in the view model.
     */
    private fun showPremiumGuidance() {
        val message = getString(R.string.more_frames_premium_guidance_message)
        PremiumGuidance.showPremiumGuidance(
            this, message,
            { showWatchAdConfirmation() },
            { viewModel.onRegisterPremiumButtonTap() }
        )
    }

    /**
     * Only OK goes on to the view model, which receives this activity, while Cancel just closes
     * the dialog.
     */
    private fun showWatchAdConfirmation() {
        AlertDialog.Builder(this)
            .setMessage(R.string.rewarded_ad_note)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.onWatchRewardedAdButtonTap(this) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    private fun showPremiumTrialStartMessage() {
        val message = getString(R.string.start_premium_trial)
        showMessage(message)
    }

    /**
     * A one-button dialog whose OK only closes it.
     */
    private fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    private fun startSettingActivity() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * The view model supplies both the loaded ad and the reward listener. This activity only
     * provides the Activity that show requires.
     */
    private fun showRewardedAd(args: Pair<RewardedAd, OnUserEarnedRewardListener>) {
        val (rewardedAd, listener) = args
        rewardedAd.show(this, listener)
    }

}
