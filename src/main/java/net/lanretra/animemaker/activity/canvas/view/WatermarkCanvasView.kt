/*
 * Transparent surface kept on top that draws one bitmap recoloured by a fixed tint, under a stored
 * zoom. surfaceCreated marks the surface ready and reports it through eventHandler.
 * updateZoomLevel only stores the scale and offsets, which take effect on the next redraw, and
 * redraw does nothing while no surface exists.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import net.lanretra.animemaker.renderer.Renderer

class WatermarkCanvasView : SurfaceView, SurfaceHolder.Callback {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    enum class Event {
        SurfaceCreated,
    }

    var eventHandler: (event: WatermarkCanvasView.Event) -> Unit = {}

    private lateinit var mHolder: SurfaceHolder
    private val mPaint: Paint = Renderer.createDefaultPaint()

    private var ready = false

    private fun init() {
        mHolder = holder
        setZOrderOnTop(true)
        mHolder.setFormat(PixelFormat.TRANSPARENT)
        mHolder.addCallback(this)
        // SRC_IN keeps the bitmap's alpha but replaces every pixel's colour with the filter
        // colour.
        mPaint.colorFilter = PorterDuffColorFilter(0xffcccccc.toInt(), PorterDuff.Mode.SRC_IN)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ready = true
        eventHandler(Event.SurfaceCreated)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ready = false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    private var scale = 1f
    private var translateX = 0f
    private var translateY = 0f
    fun updateZoomLevel(zoomChanged: ZoomChanged) {
        scale = zoomChanged.scale
        translateX = zoomChanged.translateX
        translateY = zoomChanged.translateY
    }

    fun redraw(bitmap: Bitmap?) {
        // No surface exists before surfaceCreated or after surfaceDestroyed.
        if (!ready) return

        val canvas = mHolder.lockCanvas()
        canvas.scale(scale, scale)
        // Translation comes after scaling, so it is in scaled units: translateX 10 at scale 2
        // shifts the bitmap 20 pixels.
        canvas.translate(translateX, translateY)
        // Wipes the previous frame, so with a null bitmap the surface stays empty.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        bitmap?.let {
            canvas.drawBitmap(bitmap, 0f, 0f, mPaint)
        }
        mHolder.unlockCanvasAndPost(canvas)
    }
}
