/*
 * A transparent overlay surface that draws a given bitmap as a light-gray silhouette. It uses the
 * scale and translation last passed through updateZoomLevel, so it can follow the drawing canvas.
 * It reports SurfaceCreated through eventHandler, and redraw does nothing before that event or
 * after the surface is destroyed.
 */
package net.lanretra.animemaker.view.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import net.lanretra.animemaker.renderer.Renderer

class WatermarkCanvasView : SurfaceView, SurfaceHolder.Callback {

    enum class Event {
        SurfaceCreated
    }

    private lateinit var mHolder: SurfaceHolder
    /**
     * The default does nothing, so the creation event is dropped if the handler is not assigned
     * first.
     */
    var eventHandler: (Event) -> Unit = {}
    private val mPaint = Renderer.createDefaultPaint()

    private var ready = false

    private var scale: Float = 1.0f
    private var translateX: Float = 0.0f
    private var translateY: Float = 0.0f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        mHolder = holder
        setZOrderOnTop(true)
        mHolder.setFormat(PixelFormat.TRANSPARENT)
        mHolder.addCallback(this)
        // SRC_IN with light gray keeps each bitmap pixel's alpha but replaces its colour.
        mPaint.colorFilter = PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ready = true
        eventHandler.invoke(Event.SurfaceCreated)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ready = false
    }

    /**
     * The values are only stored here and take effect on the next redraw.
     */
    fun updateZoomLevel(zoomChanged: ZoomChanged) {
        scale = zoomChanged.scale
        translateX = zoomChanged.translateX
        translateY = zoomChanged.translateY
    }

    fun redraw(bitmap: Bitmap?) {
        if (!ready) return
        val canvas = mHolder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        // The surface is always cleared, so a null bitmap leaves it empty.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0F, 0F, mPaint)
        }
        mHolder.unlockCanvasAndPost(canvas)
    }
}
