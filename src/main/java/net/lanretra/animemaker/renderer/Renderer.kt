/*
 * Turns an animation frame into a bitmap by replaying its lines onto a fresh canvas the size of
 * the file. Each line is handled by its pen mode. Pen and eraser strokes draw paths, a bucket
 * flood-fills the bitmap's pixels, and a move shifts everything drawn so far. One Paint is reused
 * across the lines and reconfigured by `setupPaint` before each `drawLine`. Frames can be stacked
 * over the file's background frame, and exported frames are drawn over white.
 */
package net.lanretra.animemaker.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import java.util.ArrayDeque
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.Line

object Renderer {

    /**
     * Stroke style with round joins and caps; anti-aliasing is off, so stroke edges are drawn
     * without blended edge pixels.
     */
    fun createDefaultPaint(): Paint {
        return Paint().apply {
            color = Color.BLACK
            isAntiAlias = false
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }

    fun getBitmap(file: AnimeFile, frame: AnimeFrame, withBackground: Boolean): Bitmap? {
        if (withBackground) {
            return getBitmapWithBackground(file, frame)
        } else {
            return getBitmap(file, frame)
        }
    }

    /**
     * The frame over the background layer; an exported frame is drawn on white, as the canvas
     * shows it.
     */
    fun drawBitmap(file: AnimeFile, currentframe: AnimeFrame, isExport: Boolean): Bitmap? {
        val bitmap = getBitmapWithBackground(file, currentframe) ?: return null
        if (!isExport) return bitmap
        // The background composite can have transparent areas, so a second bitmap is filled white
        // before it is drawn on top.
        val (canvas, exported) = createCanvas(file) ?: return null
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return exported
    }

    private fun createCanvas(file: AnimeFile): Pair<Canvas, Bitmap>? {
        val canvas = Canvas()
        // A file of zero width or height yields null rather than an empty bitmap.
        with(file) {
            if (width == 0 || height == 0) {
                return null
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            return Pair(canvas, bitmap)
        }
    }

    private fun getBitmap(file: AnimeFile, frame: AnimeFrame): Bitmap? {
        val (canvas, bitmap) = createCanvas(file) ?: return null
        val paint = createDefaultPaint()
        // Lines are replayed in the order `Line.createLines` gives them, because bucket and move
        // lines act on whatever earlier lines left in the bitmap.
        val lines = ArrayDeque<Line>()
        lines.addAll(Line.createLines(frame))
        for (line in lines) {
            Renderer.setupPaint(paint, line, line.color)
            Renderer.drawLine(canvas, bitmap, paint, line)
        }
        return bitmap
    }

    /**
     * Builds three bitmaps: the composite, the frame alone and the background alone. If the file
     * has no background frame, or the background cannot be rendered, the frame alone is returned.
     */
    private fun getBitmapWithBackground(file: AnimeFile, frame: AnimeFrame): Bitmap? {
        val (canvas, bitmap) = createCanvas(file) ?: return null

        val currentBitmap = getBitmap(file, frame) ?: return null
        file.backgroundFrame?.let {
            val previousBitmap = getBitmap(file, it) ?: return currentBitmap
            // Background first, then the frame over it, so the frame's strokes cover the
            // background.
            canvas.drawBitmap(previousBitmap, 0f, 0f, null)
            canvas.drawBitmap(currentBitmap, 0f, 0f, null)
        } ?: run {
            return currentBitmap
        }

        return bitmap
    }


    fun setupPaint(mPaint: Paint, line: Line) = setupPaint(mPaint, line, line.color)

    /**
     * The Paint is shared across lines, so the xfermode is reset for every non-eraser line;
     * otherwise an eraser's CLEAR mode would carry over and wipe later strokes.
     */
    fun setupPaint(mPaint: Paint, line: Line, color: Int) {
        mPaint.color = color
        mPaint.alpha = Color.alpha(color)
        mPaint.strokeWidth = line.width.toFloat()
        when (line.penMode) {
            AnimeLine.PenMode.Eraser -> {
                // CLEAR makes the pixels under the stroke fully transparent, whatever the paint
                // colour.
                mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            AnimeLine.PenMode.Pen, AnimeLine.PenMode.Bucket, AnimeLine.PenMode.Move -> {
                mPaint.xfermode = null
            }
        }
    }

    /**
     * `canvas` draws into `lastDrawnBitmap`, so paths and direct pixel fills both land in the same
     * bitmap.
     */
    fun drawLine(canvas: Canvas, lastDrawnBitmap: Bitmap, paint: Paint, line: Line) {
        when (line.penMode) {
            AnimeLine.PenMode.Pen,
            AnimeLine.PenMode.Eraser -> {
                canvas.drawPath(line.path, paint)
            }
            AnimeLine.PenMode.Bucket -> {
                // A bucket line uses its first point as the fill seed.
                val point = line.points.first()
                fillColor(lastDrawnBitmap, point.x, point.y, line.color)
            }
            AnimeLine.PenMode.Move -> {
                // A move line's only point is the offset the whole drawing so far is shifted by.
                val offset = line.points.first()
                // The copy is taken before the clear; drawing the canvas's own bitmap after
                // clearing it would leave nothing to shift.
                val moved = lastDrawnBitmap.copy(Bitmap.Config.ARGB_8888, false)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas.drawBitmap(moved, offset.x, offset.y, null)
            }
        }
    }

    /**
     * The canvas, where given, draws on mLastDrawBitmap; the fill writes the bitmap's pixels.
     */
    fun fillColor(mLastDrawBitmap: Bitmap, x: Float, y: Float, newColor: Int, @Suppress("UNUSED_PARAMETER") canvas: Canvas? = null) {

        // The seed is clamped into the bitmap, e.g. x = -5 becomes 0, and x = 1200 on a 1000-wide
        // bitmap becomes 999.
        val seedPoint = android.graphics.Point(
                x.toInt().coerceAtLeast(0).coerceAtMost(mLastDrawBitmap.width-1),
                y.toInt().coerceAtLeast(0).coerceAtMost(mLastDrawBitmap.height-1))
        // The colour at the seed defines the region that `floodFill` replaces with `newColor`.
        val oldColor = mLastDrawBitmap.getPixel(seedPoint.x, seedPoint.y)

        RendererUtil.floodFill(mLastDrawBitmap, seedPoint, oldColor, newColor)
    }
}
