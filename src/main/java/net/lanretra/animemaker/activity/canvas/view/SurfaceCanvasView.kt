/*
 * A transparent SurfaceView sits on top of its window and turns touches into drawing. One finger
 * draws a pen, eraser or bucket-fill stroke, or drags a move offset. Two fingers pinch to zoom and
 * pan. Each step is reported through the eventHandler StateFlow. Touch positions are mapped from
 * screen to canvas coordinates with scale and translateX/Y before they reach onTouchDown,
 * onTouchMove and onTouchUp. Those methods read the stroke in progress back from the line flow.
 * Finished strokes are baked into lastDrawBitmap, and every frame repaints that cache, plus any
 * live path, under the current transform.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.nio.Buffer
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Point
import net.lanretra.animemaker.renderer.Renderer
import timber.log.Timber

class SurfaceCanvasView : SurfaceView, SurfaceHolder.Callback {

    /**
     * Every lateinit flow must be assigned before the first touch or surface callback reads it, or
     * the access throws.
     */
    lateinit var minZoom: StateFlow<Float>
    lateinit var drawMode: StateFlow<AnimeLine.PenMode>
    lateinit var line: StateFlow<Line?>
    lateinit var penColor: StateFlow<Int>
    lateinit var penWidth: StateFlow<Int>
    lateinit var eraserWidth: StateFlow<Int>
    lateinit var ready: StateFlow<Boolean>

    private val paint = Renderer.createDefaultPaint()
    /**
     * Holds committed strokes in canvas coordinates. It stays null until surfaceCreated sees a
     * non-zero size, and while it is null the draw, fill and redraw methods return without
     * painting.
     */
    private var lastDrawBitmap: Bitmap? = null
    private var lastDrawCanvas: Canvas? = null

    /**
     * scale and translateX/Y form the persistent view transform; move holds only the offset of a
     * Move drag in progress and is reset on touch up.
     */
    private var scale: Float = 1f
    private val maxZoom = 4f
    private var translateX = 0f
    private var translateY = 0f
    private var lastZoomPoint: ZoomPoint? = null
    private var moveOrigin = Point(0f, 0f)
    private var move = Point(0f, 0f)


    /**
     * A StateFlow keeps only the latest value, and setting a value equal to the current one emits
     * nothing, so a collector can miss intermediate events.
     */
    val eventHandler = MutableStateFlow<CanvasViewEvent?>(null)

    /**
     * Snapshot of both pointers, their midpoint and their distance; the next two-finger event
     * compares itself against it to get the zoom ratio and pan.
     */
    data class ZoomPoint(
        var x1: Float,
        var y1: Float,
        var x2: Float,
        var y2: Float,
        var centerX: Float,
        var centerY: Float,
        var distance: Double
    )

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        // Drawing on top with a transparent format lets cleared pixels show whatever lies beneath
        // the view.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A surface created before layout reports zero size, and then no cache is made.
        if (width != 0 && height != 0) {
            val width = this.width
            val height = this.height
            lastDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            lastDrawCanvas = Canvas(lastDrawBitmap!!)
            eventHandler.value = CanvasViewEvent.SurfaceCreated(width, height)
        } else {
            Timber.w("invalid_canvas_size,w=%s,h=%s", width, height)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        eventHandler.value = CanvasViewEvent.SurfaceDestroyed
        if (lastDrawBitmap != null) {
            lastDrawBitmap!!.recycle()
        }
    }

    private fun clearLastDrawBitmap() {
        if (lastDrawCanvas != null) {
            // CLEAR mode sets every pixel to fully transparent whatever colour is passed.
            lastDrawCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
    }

    private fun onTouchDown(x: Float, y: Float) {
        // color and width stay null only in Move mode, which creates no line.
        val color: Int?
        val width: Int?
        when (drawMode.value) {
            AnimeLine.PenMode.Pen -> {
                color = penColor.value
                width = penWidth.value
            }
            AnimeLine.PenMode.Bucket -> {
                color = penColor.value
                width = 0
            }
            AnimeLine.PenMode.Eraser -> {
                color = 0
                width = eraserWidth.value
            }
            AnimeLine.PenMode.Move -> {
                width = null
                // Assigns null, since width was just set to null.
                color = width
                moveOrigin = Point(x, y)
            }
        }
        if (color != null && width != null) {
            // The new line is only reported here. Later moves and the touch up act on line.value,
            // so nothing is drawn unless that flow is set from this event.
            val newLine = Line(color, width, drawMode.value)
            Renderer.setupPaint(paint, newLine, color)
            newLine.moveTo(x, y)
            eventHandler.value = CanvasViewEvent.TouchDown(newLine)
        }
    }

    private fun onTouchMove(x: Float, y: Float) {
        when (drawMode.value) {
            AnimeLine.PenMode.Pen, AnimeLine.PenMode.Eraser -> {
                line.value?.let { line ->
                    line.lineTo(x, y)
                    // The live path is drawn over the cache without being committed, so each move
                    // repaints the whole stroke so far.
                    draw(line.path)
                }
            }
            AnimeLine.PenMode.Bucket -> {
                // do nothing
            }
            AnimeLine.PenMode.Move -> {
                // Adds the offset since the previous event, then advances moveOrigin so each delta
                // counts once.
                move.x += (x - moveOrigin.x) / scale
                move.y += (y - moveOrigin.y) / scale
                moveOrigin.x = x
                moveOrigin.y = y
                draw()
            }
        }
    }

    private fun onTouchUp(x: Float, y: Float) {
        // Without a cache, lifting the finger sends no LineAdded event.
        val canvas = lastDrawCanvas ?: return
        when (drawMode.value) {
            AnimeLine.PenMode.Pen, AnimeLine.PenMode.Eraser -> {
                if (line.value == null) return
                val newLine = line.value!!
                newLine.lineTo(x, y)
                draw(newLine.path)
                // Commits the stroke into the cache with the paint set up for this line in
                // onTouchDown, so later frames include it.
                canvas.drawPath(newLine.path, paint)

                val event = CanvasViewEvent.LineAdded(newLine)
                eventHandler.value = event
            }
            AnimeLine.PenMode.Bucket -> {
                if (line.value == null) return
                val newLine = line.value!!
                newLine.lineTo(x, y)

                fillColor(x, y, penColor.value)
                val event = CanvasViewEvent.LineAdded(newLine)
                eventHandler.value = event
            }
            AnimeLine.PenMode.Move -> {
                // A Move result is a line with colour and width 0 whose single point is the total
                // drag offset; resetting both points starts the next drag from zero.
                val newLine = Line(0, 0, AnimeLine.PenMode.Move)
                move.x += (x - moveOrigin.x) / scale
                move.y += (y - moveOrigin.y) / scale
                newLine.moveTo(move.x, move.y)
                eventHandler.value = CanvasViewEvent.Moved(newLine)
                moveOrigin = Point(0f, 0f)
                move = Point(0f, 0f)
            }
        }
    }

    private fun draw(path: Path? = null) {
        val cacheBitmap = lastDrawBitmap ?: return
        val canvas = holder.lockCanvas()
        // Scaling before translating puts canvas point p on screen at (p + translate + move) *
        // scale. For example, at scale 2 and translateX -50, canvas x 100 lands on screen x 100,
        // which onTouchEvent maps back as 100/2 + 50 = 100.
        canvas.scale(scale, scale)
        canvas.translate(translateX + move.x, translateY + move.y)
        // Surface buffers keep earlier frame contents, so the frame is cleared before the cache is
        // copied in.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null)
        if (path != null) {
            canvas.drawPath(path, paint)
        }
        holder.unlockCanvasAndPost(canvas)
    }

    private fun fillColor(x: Float, y: Float, newColor: Int) {
        val cacheBitmap = lastDrawBitmap ?: return
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        // Unlike draw, this frame leaves out the move offset.
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null)
        Renderer.fillColor(cacheBitmap, x, y, newColor, canvas)
        holder.unlockCanvasAndPost(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Until ready is true, touches are declined so the view does not consume them.
        if (!ready.value) return false
        Timber.v(
            "touch: cnt:%s action:%s x:%s y:%s scale:%s x:%s y:%s"
            ,event.pointerCount, event.action, event.x, event.y, scale, translateX, translateY
        )
        when (event.pointerCount) {
            1 -> {
                // After a pinch, the remaining finger is swallowed until it lifts, and only then
                // are scale and translation clamped.
                if (this.lastZoomPoint != null) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        lastZoomPoint = null
                        if (this.scale < minZoom.value) {
                            this.scale = minZoom.value
                        } else if (this.scale > maxZoom) {
                            this.scale = maxZoom
                        }

                        // if translate is in out of canvas at the moment of zoom, drag it to in canvas.
                        // because of zooming, canvas width and height become larger than actual.
                        if (0f < translateX) {
                            translateX = 0f
                        } else if (translateX < (width - width / scale) * -1) {
                            translateX = (width - width / scale) * -1
                        }
                        if (0f < translateY) {
                            translateY = 0f
                        } else if (translateY < (height - height / scale) * -1) {
                            translateY = (height - height / scale) * -1
                        }

                        eventHandler.value = CanvasViewEvent.ZoomChanged(
                            scale, translateX, translateY
                        )
                    }
                    return true
                }
                else {
                    // Inverse of the transform in draw; the move offset is not included.
                    val x = event.x / scale - translateX
                    val y = event.y / scale - translateY
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            onTouchDown(x, y)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            onTouchMove(x, y)
                        }
                        MotionEvent.ACTION_UP -> {
                            onTouchUp(x, y)
                        }
                    }
                    return true
                }
            }

            2 -> {
                val x1 = event.getX(0)
                val y1 = event.getY(0)
                val x2 = event.getX(1)
                val y2 = event.getY(1)
                val centerX = min(x1, x2) + abs(x1 - x2) / 2
                val centerY = min(y1, y2) + abs(y1 - y2) / 2
                val distance = sqrt((x1 - x2).toDouble().pow(2) + (y1 - y2).toDouble().pow(2))
                val zp = ZoomPoint(x1, y1, x2, y2, centerX, centerY, distance)

                if (this.lastZoomPoint != null) {
                    val last = this.lastZoomPoint!!
                    // The ratio of the new finger distance to the old one scales the zoom, so
                    // spreading the fingers from 200 to 250 gives 1.25.
                    val distanceRatio = (zp.distance / last.distance).toFloat()
                    val xDiff = (zp.centerX - last.centerX) / scale
                    val yDiff = (zp.centerY - last.centerY) / scale

                    // zoom
                    val zoomX = (zp.centerX * ((zp.distance - last.distance) / zp.distance) / scale).toFloat()
                    val zoomY = (zp.centerY * ((zp.distance - last.distance) / zp.distance) / scale).toFloat()
                    scale *= distanceRatio
                    translateX += xDiff - zoomX
                    translateY += yDiff - zoomY

                    Timber.v(
                        "zoom: diff %s\t%s\t%s\t%s\t%s\t%s\t%s\t%s"
                        ,distanceRatio, xDiff, yDiff, zoomX, zoomY, translateX, translateY, scale
                    )

                    eventHandler.value = CanvasViewEvent.ZoomChanged(
                        scale, translateX, translateY
                    )
                }
                // The first two-finger event only records this baseline; later ones measure
                // against the previous event.
                lastZoomPoint = zp
                return true
            }

            else -> {
                // Three or more pointers are consumed with no effect.
                return true
            }
        }
    }

    /**
     * Size changes are ignored, so the cache keeps the size it had when the surface was created.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    fun redraw(buffer: Buffer) {
        val cacheBitmap = lastDrawBitmap ?: return
        // For ARGB_8888, byteCount is width*height*4, so a 1080x1920 cache needs a buffer of
        // exactly 8,294,400 bytes.
        if (cacheBitmap.byteCount != buffer.capacity()) {
            Timber.w(
                "getBitmapCache.not enough bitmap size %s, %s",
                cacheBitmap.byteCount, buffer.capacity()
            )
            return
        }
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        clearLastDrawBitmap()
        // The buffer's pixels replace the cache wholesale before it is shown.
        cacheBitmap.copyPixelsFromBuffer(buffer)
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null)
        holder.unlockCanvasAndPost(canvas)
        eventHandler.value = CanvasViewEvent.LineUpdated
    }

    fun redrawLastDrawBitmap() {
        // Repaints only the cache, with no live path and no move offset.
        val cacheBitmap = lastDrawBitmap ?: return
        val canvas = holder.lockCanvas()
        canvas.scale(scale, scale)
        canvas.translate(translateX, translateY)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null)
        holder.unlockCanvasAndPost(canvas)
        eventHandler.value = CanvasViewEvent.LineUpdated
    }
}
