/*
 * Runs a drawing surface with a background render loop targeting 30 frames per second. Touch
 * handlers on the UI thread turn gestures into Line commands and pinch samples, and push them into
 * concurrent queues. The loop drains those queues each frame: strokes, fills and moves go onto an
 * offscreen bitmap, and pinch samples update scale and translate. It then draws the bitmap and the
 * in-progress stroke to the screen. Progress is reported through eventHandler, and every lateinit
 * StateFlow must be assigned before the surface is created or touched.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.activity.canvas.RedrawCommand
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line
import net.lanretra.animemaker.model.Point
import net.lanretra.animemaker.model.Size
import net.lanretra.animemaker.renderer.Renderer
import timber.log.Timber

class SurfaceCanvasV2View @JvmOverloads constructor(
        context: Context
) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * These flows are read by both the touch handlers and the render loop; reading one before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var penColor: StateFlow<Int>
    lateinit var penWidth: StateFlow<Int>
    lateinit var eraserWidth: StateFlow<Int>
    lateinit var drawMode: StateFlow<AnimeLine.PenMode>
    lateinit var canvasSize: StateFlow<Size>
    lateinit var minZoom: StateFlow<Float>

    private val fps = 30
    /**
     * Integer division gives 33 ms, so 30 frames are scheduled over 990 ms rather than 1000.
     */
    private val frameTime = 1000 / fps

    private var isRunning = false
    private var job: Job? = null

    private var screenSize = Size(0, 0)

    /**
     * Finished commands from touch-up or drag-end, applied to the bitmap by the loop in FIFO
     * order.
     */
    private val commandQueue = ConcurrentLinkedQueue<Line>()
    /**
     * One entry per two-finger event; the loop consumes them in order, so each consecutive pair
     * yields one incremental zoom step.
     */
    private val zoomTouchQueue = ConcurrentLinkedQueue<ZoomTouch>()
    private val paint = Renderer.createDefaultPaint()
    /**
     * Stroke in progress, painted over the bitmap every frame as a preview; it only becomes
     * permanent once queued in commandQueue.
     */
    private var currentCommand: Line? = null
    private var isDrawing = false
    private var isZooming = false

    private var scale = 1f     // current scale
    private var translate = Point(0f, 0f)  // current translate
    /**
     * Previous pinch sample; null means the next sample starts a new gesture and changes nothing
     * by itself.
     */
    private var lastZoomPoint : SurfaceCanvasView.ZoomPoint? = null
    /**
     * Holds at most one pending image; a later redraw overwrites one the loop has not consumed
     * yet, so only the newest is loaded.
     */
    private val redrawCommand = AtomicReference<RedrawCommand?>(null)

    /**
     * Accumulated drag offset in canvas units, added to translate as a live preview until the
     * finger lifts.
     */
    private var move: Point = Point(0f, 0f)    // move
    private var moveOrigin: Point = Point(0f, 0f)

    val eventHandler = MutableStateFlow<CanvasViewEvent?>(null)

    init {
        // Together with the TRANSPARENT format, cleared pixels show whatever lies behind the view.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        Timber.v("canvas: surfaceCreated")
        isRunning = true
        // The loop blocks with Thread.sleep, so it runs on an IO thread rather than the UI thread.
        job = CoroutineScope(Dispatchers.IO).launch {
            startRenderingLoop()
            Timber.i("canvas: render thread is finished")
        }
        eventHandler.value = CanvasViewEvent.SurfaceCreated(width, height)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Used only to clamp translate after a pinch ends.
        this.screenSize = Size(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Timber.v("canvas: surfaceDestroyed")
        isRunning = false
        // Blocks the UI thread until the loop exits, so the loop has stopped using the holder
        // before this callback returns; the wait can last up to one frame's sleep.
        job?.let { j ->
            while(!j.isCompleted) {
                Thread.sleep(10)
                Timber.v("waiting for job is completed...")
            }
        }
        eventHandler.value = CanvasViewEvent.SurfaceDestroyed
    }

    /**
     * The loop swaps in this image on its next frame, replacing everything drawn so far.
     */
    fun redraw(redrawCommand: RedrawCommand) {
        this.redrawCommand.set(redrawCommand)
        eventHandler.value = CanvasViewEvent.LineUpdated
    }

    /**
     * Takes effect on the next frame; no ZoomChanged event is emitted from here.
     */
    fun resetZoom() {
        scale = minZoom.value
        translate.x = 0f
        translate.y = 0f
    }

    private fun startRenderingLoop() {

        // The schedule is absolute: frame n should end n * frameTime ms after this start, so a
        // slow frame is made up by shorter sleeps afterwards.
        val startTime = System.currentTimeMillis()
        var bitmap: Bitmap? = null
        var count = 0L

        while (isRunning) {

            if (count == Long.MAX_VALUE) {
                count = 0L
            }

            // Nothing is drawn or counted until the owner reports a non-empty canvas size.
            if (canvasSize.value.isEmpty()) {
                Timber.v(">> screen is empty yet")
                Thread.sleep(10)
                continue
            }
            // Counted only once there is a canvas, so the waits above add no frames to catch up.
            count += 1

            // Taken once into a local because the UI thread can replace redrawCommand while this
            // frame runs; a newer command stays for the next frame.
            val rc = redrawCommand.getAndSet(null)
            if (rc != null) {
                bitmap = Bitmap.createBitmap(rc.width, rc.height, Bitmap.Config.ARGB_8888)
                bitmap?.let {
                    // copyPixelsFromBuffer reads from the buffer's current position, so it is
                    // rewound; the buffer must hold at least width * height * 4 bytes or the copy
                    // throws.
                    rc.buffer.rewind()
                    it.copyPixelsFromBuffer(rc.buffer)
                }
                // Lets listeners re-sync their zoom state after the image is replaced.
                eventHandler.value = CanvasViewEvent.ZoomChanged(scale, translate.x, translate.y)
            }

            if (bitmap == null) {
                // A blank bitmap is made once; later changes to canvasSize do not resize it.
                bitmap = Bitmap.createBitmap(canvasSize.value.width, canvasSize.value.height, Bitmap.Config.ARGB_8888)
                Timber.v(">> bitmap created")
            }

            // zoom
            while (zoomTouchQueue.size > 0) {
                val point = zoomTouchQueue.poll() ?: break
                val x1 = point.point1.x
                val y1 = point.point1.y
                val x2 = point.point2.x
                val y2 = point.point2.y
                val centerX = Math.min(x1, x2) + Math.abs(x1 - x2) / 2
                val centerY = Math.min(y1, y2) + Math.abs(y1 - y2) / 2
                // Example: fingers at (0,0) and (200,0) give center (100,0) and distance 200.
                val distance = Math.sqrt(Math.pow((x1 - x2).toDouble(), 2.toDouble()) + Math.pow((y1 - y2).toDouble(), 2.toDouble()))

                val zoomPoint = SurfaceCanvasView.ZoomPoint(x1, y1, x2, y2, centerX, centerY, distance)
                lastZoomPoint?.let { lastPoint ->
                    val scaleDiff = (zoomPoint.distance/lastPoint.distance).toFloat()
                    // Center movement is divided by scale to turn screen pixels into canvas units.
                    val diffX = (zoomPoint.centerX - lastPoint.centerX)/scale
                    val diffY = (zoomPoint.centerY - lastPoint.centerY)/scale

                    val zoomCenterX = (zoomPoint.centerX * ((zoomPoint.distance - lastPoint.distance)/zoomPoint.distance) / scale).toFloat()
                    val zoomCenterY = (zoomPoint.centerY * ((zoomPoint.distance - lastPoint.distance)/zoomPoint.distance) / scale).toFloat()

                    scale *= scaleDiff
                    translate.x += (diffX - zoomCenterX)
                    translate.y += (diffY - zoomCenterY)
                    Timber.v("zoom: diff %s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                            scaleDiff,
                            diffX,
                            diffY,
                            zoomCenterX,
                            zoomCenterY,
                            translate.x,
                            translate.y,
                            scale
                    )
                }
                lastZoomPoint = zoomPoint
            }

            // Runs once after a pinch ends, which happens on the first one-finger event; clearing
            // lastZoomPoint makes the next pinch start fresh.
            if (lastZoomPoint != null && !isZooming) {
                lastZoomPoint = null

                if (scale < minZoom.value) {
                    scale = minZoom.value
                }

                if (0f < translate.x) {
                    translate.x = 0f
                } else if (translate.x < -1 * (canvasSize.value.width - screenSize.width/scale)) {
                    translate.x = -1 * (canvasSize.value.width - screenSize.width/scale)
                }
                if (0f < translate.y) {
                    translate.y = 0f
                } else if (translate.y < -1 * (canvasSize.value.height - screenSize.height/scale)) {
                    translate.y = -1 * (canvasSize.value.height - screenSize.height/scale)
                }

                eventHandler.value = CanvasViewEvent.ZoomChanged(scale, translate.x, translate.y)
            }

            // line action
            if (!commandQueue.isEmpty() && bitmap != null) {
                val canvas = Canvas(bitmap)
                while (commandQueue.size > 0) {
                    val line = commandQueue.poll() ?: break
                    when(line.penMode) {
                        AnimeLine.PenMode.Pen, AnimeLine.PenMode.Eraser -> {
                            canvas.drawPath(line.path, paint)
                            Timber.v(">> path drawn")
                        }
                        AnimeLine.PenMode.Bucket -> {
                            // Fills from the first recorded point, which is the touch-down
                            // position.
                            val p = line.points.first()
                            Renderer.fillColor(bitmap, p.x, p.y, line.color, canvas)
                        }
                        AnimeLine.PenMode.Move -> {
                            // execute move
                            val b2 = bitmap.copy(Bitmap.Config.ARGB_8888, true)   // move temporals
                            val first = line.points.first()
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            canvas.drawBitmap(b2, first.x, first.y, null)
                        }
                    }
                }
            }

            // Skips posting a frame once a stop has been requested.
            if (!isRunning) break

            // draw on screen
            val canvas = holder.lockCanvas()
            if (canvas != null) {

                // Screen position is (canvas + translate + move) * scale, the inverse of the
                // conversion in onDrawing and onMoving.
                canvas.scale(scale, scale)
                canvas.translate( (translate.x + move.x), (translate.y + move.y) )
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                if (bitmap != null)
                    canvas.drawBitmap(bitmap, 0f, 0f, null)

                currentCommand?.let { command ->
                    when (command.penMode) {
                        AnimeLine.PenMode.Pen, AnimeLine.PenMode.Eraser -> {
                            canvas.drawPath(command.path, paint)
                        }
                        AnimeLine.PenMode.Bucket,
                        AnimeLine.PenMode.Move -> {
                            // nothing to do duriting move process
                        }
                    }

                    Timber.v(">> line drawn")
                    // After touch-up the preview is dropped; the same Line was queued, so it stays
                    // in the bitmap.
                    if (!isDrawing) {
                        currentCommand = null
                    }
                }

                holder.unlockCanvasAndPost(canvas)
            }

            val drawTime = System.currentTimeMillis() - startTime
            // Example: on frame 3 the target is 99 ms; if 80 ms have passed, the loop sleeps 19
            // ms, and if 120 ms have passed, it does not sleep.
            val sleepTime = frameTime * count - drawTime

            if (sleepTime > 0) {
                Thread.sleep(sleepTime)
            }
        }
        Timber.v("canvas: renderingLoop is finished")
    }

    /**
     * One finger draws or moves, unless a pinch was active, in which case that event only ends the
     * zoom. Events with three or more pointers are ignored. Returning true keeps the whole gesture
     * coming here.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        Timber.v("touch: $ev")
        when (ev.pointerCount) {
            1 -> {
                if (isZooming) {
                    onZoomEnd()
                } else {
                    when (drawMode.value) {
                        AnimeLine.PenMode.Pen,
                        AnimeLine.PenMode.Eraser,
                        AnimeLine.PenMode.Bucket -> onDrawing(ev)
                        AnimeLine.PenMode.Move -> onMoving(ev)
                    }
                }
            }
            2 -> {
                onZooming(ev)
            }
        }
        return true
    }

    private fun onDrawing(ev: MotionEvent) {
        // Converts screen to canvas coordinates. Example: scale 2, translate.x -50 and ev.x 100
        // give 100/2 + 50 = 100.
        val x = ev.x/scale - translate.x
        val y = ev.y/scale - translate.y

        when (ev.action) {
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
    }

    private fun onTouchDown(x: Float, y: Float) {
        isDrawing = true
        // Move creates no command; the eraser paints with TRANSPARENT at the eraser width.
        val command = when(drawMode.value) {
            AnimeLine.PenMode.Pen -> Line(penColor.value, penWidth.value, drawMode.value)
            AnimeLine.PenMode.Eraser -> Line(Color.TRANSPARENT, eraserWidth.value, drawMode.value)
            AnimeLine.PenMode.Bucket -> Line(penColor.value, 0, drawMode.value)
            AnimeLine.PenMode.Move -> null
        }
        command?.let { c ->
            Renderer.setupPaint(paint, c)
            c.moveTo(x, y)
            currentCommand = c
        }
    }

    private fun onTouchMove(x: Float, y: Float) {
        when(drawMode.value) {
            AnimeLine.PenMode.Pen,
            AnimeLine.PenMode.Eraser -> {
                currentCommand?.lineTo(x, y)
            }
            AnimeLine.PenMode.Bucket,
            AnimeLine.PenMode.Move -> {
                // nothing to do
            }
        }
    }

    private fun onTouchUp(x: Float, y: Float) {
        // Does nothing if a pinch cleared currentCommand, so an interrupted stroke is discarded
        // rather than committed.
        currentCommand?.let { command ->
            when (command.penMode) {
                AnimeLine.PenMode.Pen,
                AnimeLine.PenMode.Eraser -> {
                    command.lineTo(x, y)
                    commandQueue.add(command)
                    eventHandler.value = CanvasViewEvent.LineAdded(command)
                }
                AnimeLine.PenMode.Bucket -> {
                    // Bucket ignores the release point; the fill uses the touch-down point.
                    commandQueue.add(command)
                    eventHandler.value = CanvasViewEvent.LineAdded(command)
                }
                AnimeLine.PenMode.Move -> {
                    // nothing to do
                }
            }
        }
        isDrawing = false
    }

    private fun onZooming (ev: MotionEvent) {
        isDrawing = false
        // Starting a pinch cancels any stroke in progress without committing it.
        currentCommand = null
        isZooming = true
        val x1 = ev.getX(0)
        val y1 = ev.getY(0)
        val x2 = ev.getX(1)
        val y2 = ev.getY(1)
        // Raw screen coordinates are queued; the loop converts them using the scale current at
        // that time.
        zoomTouchQueue.add(ZoomTouch(Point(x1, y1), Point(x2, y2)))
        eventHandler.value = CanvasViewEvent.ZoomChanged(scale, translate.x, translate.y)
    }

    private fun onZoomEnd() {
        isZooming = false
    }

    private fun onMoving(ev: MotionEvent) {
        val x = ev.x/scale - translate.x
        val y = ev.y/scale - translate.y
        Timber.v("onMoving: ($x,\t$y)")

        when (ev.action) {
            // Touch-down only records the origin; the drag offset starts at zero.
            MotionEvent.ACTION_DOWN -> moveOrigin = Point(x, y)
            MotionEvent.ACTION_MOVE -> {
                // The offset grows by the delta since the last event, so the preview follows the
                // finger every frame.
                move.x += (x - moveOrigin.x)   // calculate delta
                move.y += (y - moveOrigin.y)   // calculate delta
                moveOrigin = Point(x, y)
            }
            MotionEvent.ACTION_UP -> {
                move.x += (x - moveOrigin.x)   // calculate delta
                move.y += (y - moveOrigin.y)   // calculate delta

                // The accumulated offset becomes the command's only point, which the loop uses to
                // shift the bitmap.
                val command = Line(Color.TRANSPARENT, 0, AnimeLine.PenMode.Move)
                command.moveTo(move.x, move.y)
                commandQueue.add(command)

                // Reset so the next drag starts from zero, with its preview offset cleared.
                move = Point(0f, 0f)
                moveOrigin = Point(0f, 0f)

                eventHandler.value = CanvasViewEvent.Moved(command)
            }
        }
    }
}
