/*
 * Shows a single bitmap layer on a transparent surface kept above other windows, redrawn with the
 * current zoom and pan. Call setup before the surface is created, because surfaceCreated invokes
 * the handler that setup stores. Callers draw a new bitmap with redraw, and redrawLastDrawBitmap
 * repaints the remembered bitmap after a zoom change.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import net.lanretra.animemaker.renderer.Renderer

class BackgroundCanvasView : SurfaceView, SurfaceHolder.Callback {
    enum class LayerType {
        Watermark,
        Background,
        Base
    }

    enum class Event {
        SurfaceCreated
    }

    private val paint = Renderer.createDefaultPaint()
    private lateinit var eventHandler: (Event) -> Unit
    /**
     * True only between surfaceCreated and surfaceDestroyed. While false, redraw returns at once
     * and lastDrawBitmap keeps its old value.
     */
    private var ready = false
    private var layerType: LayerType? = null
    private var lastDrawBitmap: Bitmap? = null
    private var scale: Float = 1f
    private var translateX = 0f
    private var translateY = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    fun setup(layerType: LayerType, eventHandler: (Event) -> Unit) {
        this.layerType = layerType
        this.eventHandler = eventHandler
        if (layerType == LayerType.Watermark) {
            // SRC_IN keeps each pixel's alpha but replaces its color, so any opaque pixel draws as
            // 0xFFCCCCCC.
            paint.colorFilter = PorterDuffColorFilter(0xFFCCCCCC.toInt(), PorterDuff.Mode.SRC_IN)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ready = true
        eventHandler.invoke(Event.SurfaceCreated)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ready = false
    }

    fun redrawLastDrawBitmap(zoomChanged: CanvasViewEvent.ZoomChanged) {
        this.scale = zoomChanged.scale
        this.translateX = zoomChanged.translateX
        this.translateY = zoomChanged.translateY
        redraw(lastDrawBitmap)
    }

    fun redraw(bitmap: Bitmap?) {
        if (!ready) return
        val canvas = holder.lockCanvas()
        // Scale comes before translate, so offsets are in scaled units. With scale 2 and
        // translateX 10, content moves 20 pixels.
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        // Clears the surface to transparent so the previous frame does not show through. A null
        // bitmap leaves the layer empty.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }
        holder.unlockCanvasAndPost(canvas)
        // Stored only after posting, so redrawLastDrawBitmap repeats the last frame that was
        // actually drawn.
        lastDrawBitmap = bitmap
    }
}
