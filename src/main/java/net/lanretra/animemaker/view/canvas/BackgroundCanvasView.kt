/*
 * A transparent surface, placed above its own window, that paints a bitmap under the current zoom
 * transform. The holder callbacks keep a ready flag in step with the surface's life.
 * surfaceCreated also tells eventHandler, so the owner can draw the first frame. redraw does
 * nothing while no surface exists.
 */
package net.lanretra.animemaker.view.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import net.lanretra.animemaker.renderer.Renderer

class BackgroundCanvasView : SurfaceView, SurfaceHolder.Callback {

    enum class Event {
        SurfaceCreated
    }

    private lateinit var mHolder: SurfaceHolder

    var eventHandler: (Event) -> Unit = {}
    private var ready = false

    private val mPaint: Paint = Renderer.createDefaultPaint()

    private var scale = 1.0f
    private var translateX = 0.0f
    private var translateY = 0.0f

    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }

    private fun init() {
        mHolder = holder
        setZOrderOnTop(true)
        mHolder.setFormat(PixelFormat.TRANSPARENT)
        mHolder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ready = true
        eventHandler(Event.SurfaceCreated)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ready = false
    }

    /**
     * Only stores the values; they take effect on the next redraw.
     */
    fun updateZoomLevel(zoomChanged: ZoomChanged) {
        scale = zoomChanged.scale
        translateX = zoomChanged.translateX
        translateY = zoomChanged.translateY
    }

    fun redraw(bitmap: Bitmap) {
        if (!ready) {
            return
        }
        val canvas = mHolder.lockCanvas()
        // Scaling before translating puts the translation in unscaled bitmap units: with scale 2
        // and translateX 10, the bitmap's left edge lands at 20 pixels.
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        // Clearing first stops transparent areas of the bitmap from showing pixels from the
        // previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, mPaint)
        mHolder.unlockCanvasAndPost(canvas)
    }
}
