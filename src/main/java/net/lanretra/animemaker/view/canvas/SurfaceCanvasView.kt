/*
 * A transparent SurfaceView drawing surface that turns one-finger touches into strokes or bucket
 * fills, and two-finger gestures into zoom and pan. When the surface is created, an offscreen ARGB
 * bitmap is made to hold the committed pixels. Each live frame clears the surface, draws that
 * bitmap under the current scale and translation, then draws the stroke in progress. Finished
 * lines and zoom changes go to the handler given to setup, so setup must run before the surface is
 * created. Touches are ignored until setCanvasReady is called and again after the surface is
 * destroyed.
 */
package net.lanretra.animemaker.view.canvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.nio.Buffer
import kotlin.math.sqrt
import net.lanretra.animemaker.activity.canvas.DrawMode
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.renderer.Renderer
import net.lanretra.animemaker.util.ClientLog

class SurfaceCanvasView : SurfaceView, SurfaceHolder.Callback {

    /**
     * This is invoked from surfaceCreated and touch handling, so setup must assign it before
     * either can run.
     */
    private lateinit var eventHandler: (CanvasViewEvent) -> Unit

    private val mPaint = Renderer.createDefaultPaint()

    private var drawMode = DrawMode.Pen
    /**
     * This is the stroke being drawn. A touch down replaces it, and move and up events extend it.
     */
    private var line: Line? = null

    /**
     * Strokes are committed into this bitmap through lastDrawCanvas on touch up. redraw overwrites
     * its pixels from an external buffer.
     */
    private var lastDrawBitmap: Bitmap? = null
    private var lastDrawCanvas: Canvas? = null

    private var currentPenColor = Color.BLACK

    /**
     * Pen and eraser keep separate widths, and the current draw mode picks which one is read or
     * updated.
     */
    private var currentPenWidth = 20
    private var currentEraserWidth = 20

    // region zoom

    private var ready = false
    /**
     * Scale is held between 1 and this value only when a pinch ends, not while it is in progress.
     */
    private val maxZoom: Float = 4.0f
    private var scale: Float = 1.0f
    /**
     * The translation is in bitmap units and is clamped to [-(width - width/scale), 0] on pinch
     * end. With width 1000 and scale 2, the range is [-500, 0].
     */
    private var translateX: Float = 0.0f
    private var translateY: Float = 0.0f

    data class ZoomPoint(
            var x1: Float,
            var y1: Float,
            var x2: Float,
            var y2: Float,
            var centerX: Float,
            var centerY: Float,
            var distance: Double
    )

    /**
     * A non-null value means a pinch is in progress. While it is set, one-pointer events other
     * than ACTION_UP are dropped.
     */
    private var lastZoomPoint: ZoomPoint? = null

    // endregion

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        // Placing the surface on top with a transparent format lets views beneath show through the
        // cleared areas.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // On a zero size, no bitmap is created, so drawLine, fillColor, onTouchUp and redraw all
        // return early.
        if (width == 0 || height == 0) {
            ClientLog.log(context, Bundle().apply {
                putString("invalid_canvas_size", "w=$width,h=$height")
            })
            return
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        lastDrawCanvas = Canvas(bitmap)
        lastDrawBitmap = bitmap
        eventHandler.invoke(SurfaceCreated(width, height))
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    fun setCanvasReady() {
        this.ready = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.ready = false
        // Clearing ready stops both touch handling and redraw.
        lastDrawBitmap?.recycle()
    }

    private fun clearLastDrawBitmap() {
        lastDrawCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    private fun onTouchDown(x: Float, y: Float) {
        // This picks the colour, width and mode for the new line. The eraser uses a transparent
        // colour, and Bucket gets width -1 from getCurrentStrokeWidth.
        val (penColor, eraserWidth, penMode) = when(drawMode) {
            DrawMode.Pen -> {
                Triple(
                        currentPenColor,
                        getCurrentStrokeWidth(),
                        AnimeLine.PenMode.Pen)
            }
            DrawMode.Bucket -> {
                Triple(
                        currentPenColor,
                        getCurrentStrokeWidth(),
                        AnimeLine.PenMode.Bucket)
            }
            DrawMode.Eraser -> {
                Triple(
                        Color.TRANSPARENT,
                        getCurrentStrokeWidth(),
                        AnimeLine.PenMode.Eraser)
            }
        }
        line = net.lanretra.animemaker.model.Line(penColor,
                eraserWidth,
                penMode)
                .also { newLine ->
                    Renderer.setupPaint(mPaint, newLine, penColor)
                    newLine.moveTo(x, y)
                }
    }

    private fun onTouchMove(x: Float, y: Float) {
        line?.let { newLine ->
            newLine.lineTo(x, y)
            // Bucket mode shows no preview while the finger moves. Its fill happens only on lift.
            when(drawMode) {
                DrawMode.Pen,
                DrawMode.Eraser -> drawLine(newLine.path)
                DrawMode.Bucket -> { }
            }
        }
    }

    private fun onTouchUp(x: Float, y: Float) {
        // Without an offscreen canvas, the lift is dropped and no LineAdded is sent.
        val drawCanvas = lastDrawCanvas ?: return
        line?.let { newLine ->
            newLine.lineTo(x, y)
            when(drawMode) {
                DrawMode.Pen,
                DrawMode.Eraser -> {
                    drawLine(newLine.path)
                    // The path is committed into the bitmap after the last preview, so later
                    // frames show it as part of the background.
                    drawCanvas.drawPath(newLine.path, mPaint)
                }
                DrawMode.Bucket -> fillColor(x, y, currentPenColor)
            }
            // LineAdded is sent for every draw mode, including bucket fills.
            eventHandler.invoke(LineAdded(newLine))
        }
    }

    private fun drawLine(path: Path) {
        val bmp = lastDrawBitmap ?: return
        // Scaling and then translating maps bitmap point x to screen (x + translateX) * scale. The
        // touch mapping in onTouchEvent inverts this.
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(bmp, 0F, 0F, null)
        canvas.drawPath(path, mPaint)
        holder.unlockCanvasAndPost(canvas)
    }

    private fun fillColor(x: Float, y: Float, newColor: Int) {
        val bitmap = lastDrawBitmap ?: return
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(bitmap, 0F, 0F, null)
        Renderer.fillColor(bitmap, x, y, newColor, canvas)
        holder.unlockCanvasAndPost(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while not ready leaves the gesture unconsumed.
        if (!ready) return false

        Log.i("touch","cnt:${event.pointerCount} action:${event.action} x:${event.x} y:${event.y} scale:$scale x:$translateX y:$translateY")
        when(event.pointerCount) {
            1 -> {
                // After a pinch, lifting one finger leaves one pointer. Its events are ignored
                // until ACTION_UP ends the zoom and applies the clamps.
                if (lastZoomPoint != null) {
                    when(event.action) {
                        MotionEvent.ACTION_UP -> {
                            lastZoomPoint = null
                            when {
                                // The scale is clamped to [1, maxZoom].
                                scale < 1f -> scale = 1f
                                scale > maxZoom -> scale = maxZoom
                            }
                            when {
                                0f < translateX -> translateX = 0f
                                // With width 1000 and scale 4, translateX below -750 is raised to
                                // -750, so the bitmap's right edge stays on screen.
                                translateX < -1f * (width - width/scale) -> translateX = -1f * (width - width/scale)
                            }
                            when {
                                0f < translateY -> translateY = 0f
                                translateY < -1f * (height - height/scale) -> translateY = -1f * (height - height/scale)
                            }
                            // The clamped values are reported so listeners can match this view's
                            // zoom.
                            eventHandler(ZoomChanged(scale, translateX, translateY))
                        }
                    }
                } else {
                    // This maps screen to bitmap coordinates. With x 400, scale 2 and translateX
                    // -100, ex is 400/2 + 100 = 300.
                    val ex = (event.x / scale) - translateX
                    val ey = (event.y / scale) - translateY
                    when(event.action) {
                        MotionEvent.ACTION_DOWN -> onTouchDown(ex, ey)
                        MotionEvent.ACTION_MOVE -> onTouchMove(ex, ey)
                        MotionEvent.ACTION_UP -> onTouchUp(ex, ey)
                    }
                }
            }
            // The first two-finger sample only records a baseline. Each later sample adjusts the
            // zoom relative to the previous one.
            2 -> {
                val x1 = event.getX(0)
                val y1 = event.getY(0)
                val x2 = event.getX(1)
                val y2 = event.getY(1)

                // This is the midpoint of the two fingers on screen.
                val centerX = Math.min(x1, x2) + Math.abs(x1 - x2) / 2
                val centerY = Math.min(y1, y2) + Math.abs(y1 - y2) / 2
                val distance = (Math.pow((x1 - x2).toDouble(), 2.0) + Math.pow((y1 - y2).toDouble(), 2.0)).let {
                    sqrt(it)
                }

                val zoomPoint = ZoomPoint(x1, y1, x2, y2, centerX, centerY, distance)
                lastZoomPoint?.let {
                    // The ratio of finger distances multiplies the scale. Going from 200 to 300 px
                    // gives 1.5.
                    val diff = (zoomPoint.distance / it.distance).toFloat()
                    // Movement of the midpoint pans the view. It is divided by the current scale
                    // to convert it to bitmap units.
                    val diffCenterX = (zoomPoint.centerX - it.centerX) / scale
                    val diffCenterY = (zoomPoint.centerY - it.centerY) / scale
                    // This shift keeps the zoom near the finger midpoint. For distances 200 to
                    // 250, centre 400 and scale 1, it is (50/250)*400 = 80.
                    val pointOffsetX = (zoomPoint.let {
                        ((it.distance - lastZoomPoint!!.distance) / it.distance) * it.centerX
                    } / scale).toFloat()
                    val pointOffsetY = (zoomPoint.let {
                        ((it.distance - lastZoomPoint!!.distance) / it.distance) * it.centerY
                    } / scale).toFloat()
                    scale *= diff
                    translateX += diffCenterX - pointOffsetX
                    translateY += diffCenterY - pointOffsetY
                    Log.i("zoom","diff $diff\t$diffCenterX\t$diffCenterY\t$pointOffsetX\t$pointOffsetY\t$translateX\t$translateY\t$scale")
                    eventHandler(ZoomChanged(scale, translateX, translateY))
                }
                // The sample is stored so the next move is measured against it.
                lastZoomPoint = zoomPoint
            }
            else -> {
                // do nothing
            }
        }
        // Once ready, every event is consumed, including those with three or more pointers.
        return true
    }

    fun setup(eventHandler: (CanvasViewEvent) -> Unit) {
        this.eventHandler = eventHandler
    }

    fun setPenColor(color: Int) {
        currentPenColor = color
    }

    fun setDrawMode(drawMode: DrawMode) {
        this.drawMode = drawMode
    }

    /**
     * This replaces the offscreen bitmap with pixels from buffer. The capacity must equal
     * byteCount, which is width*height*4 for ARGB_8888, so 1080x1920 needs 8,294,400.
     */
    fun redraw(buffer: Buffer) {
        if (!ready) return
        val lastDrawBitmap = lastDrawBitmap ?: return
        if (lastDrawBitmap.byteCount != buffer.capacity()) {
            ClientLog.log(context, "getBitmapCache",
                    "not enough bitmap size ${lastDrawBitmap.byteCount}, ${buffer.capacity()}")
            return
        }
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The bitmap is cleared before the copy.
        clearLastDrawBitmap()
        lastDrawBitmap.copyPixelsFromBuffer(buffer)
        canvas.drawBitmap(lastDrawBitmap, 0F, 0F, null)
        holder.unlockCanvasAndPost(canvas)
        // LineUpdated is sent only after the new frame is posted.
        eventHandler.invoke(LineUpdated)
    }

    /**
     * In Bucket mode, width changes are ignored.
     */
    fun updateStrokeWidth(width: Int) {
        when(drawMode) {
            DrawMode.Pen -> currentPenWidth = width
            DrawMode.Eraser -> currentEraserWidth = width
            else -> {}
        }
    }

    fun getCurrentStrokeWidth(): Int =
            when(drawMode) {
                DrawMode.Pen -> currentPenWidth
                // Bucket has no stroke width, so -1 is passed into its Line.
                DrawMode.Bucket -> -1
                DrawMode.Eraser -> currentEraserWidth
            }
}
