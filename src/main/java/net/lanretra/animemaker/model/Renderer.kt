package net.lanretra.animemaker.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import java.util.ArrayDeque

object Renderer {

    fun createDefaultPaint(): Paint {
        return Paint().apply {
            color = Color.BLACK
            isAntiAlias = false
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }

    fun getBitmap(frame: AnimeFrame, withBackground: Boolean): Bitmap? {
        if (withBackground) {
            return getBitmapWithBackground(frame)
        } else {
            return getBitmap(frame)
        }
    }

    private fun createCanvas(frame: AnimeFrame): Pair<Canvas, Bitmap>? {
        val canvas = Canvas()
        // A frame with no file, or a file of zero width or height, yields null rather than an
        // empty bitmap.
        with(frame.file ?: return null) {
            if (width == 0 || height == 0) {
                return null
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(bitmap)
            return Pair(canvas, bitmap)
        }
    }

    private fun getBitmap(frame: AnimeFrame): Bitmap? {
        val (canvas, bitmap) = createCanvas(frame) ?: return null
        val paint = createDefaultPaint()
        val lines = ArrayDeque<Line>()
        lines.addAll(Line.createLines(frame))
        for (line in lines) {
            Renderer.setupPaint(paint, line, line.color)
            Renderer.drawLine(canvas, bitmap, paint, line)
        }
        return bitmap
    }

    private fun getBitmapWithBackground(frame: AnimeFrame): Bitmap? {
        val (canvas, bitmap) = createCanvas(frame) ?: return null

        // Lines are drawn onto their own bitmap first so eraser strokes clear only this frame, not
        // the background composited beneath it.
        val currentBitmap = getBitmap(frame) ?: return null
        frame.file?.backgroundFrame?.let {
            // If the background frame cannot be rendered, the current frame is returned alone
            // instead of failing.
            val previousBitmap = getBitmap(it) ?: return currentBitmap
            canvas.drawBitmap(previousBitmap, 0f, 0f, null)
            canvas.drawBitmap(currentBitmap, 0f, 0f, null)
        } ?: run {
            return currentBitmap
        }

        return bitmap
    }


    fun setupPaint(mPaint: Paint, line: Line, color: Int) {
        mPaint.color = color
        // Sets alpha again from the same color so the stroke keeps the color's own transparency.
        mPaint.alpha = Color.alpha(color)
        mPaint.strokeWidth = line.width.toFloat()
        when (line.penMode) {
            AnimeLine.PenMode.Eraser -> {
                // CLEAR makes eraser strokes write transparent pixels instead of painting a color.
                mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            AnimeLine.PenMode.Pen, AnimeLine.PenMode.Bucket -> {
                mPaint.xfermode = null
            }
        }
    }

    private fun drawLine(canvas: Canvas, lastDrawnBitmap: Bitmap, paint: Paint, line: Line) {
        when (line.penMode) {
            AnimeLine.PenMode.Pen,
            AnimeLine.PenMode.Eraser -> {
                canvas.drawPath(line.path, paint)
            }
            AnimeLine.PenMode.Bucket -> {
                // A bucket line uses only its first point as the fill seed, so it must hold at
                // least one point.
                val point = line.points[0]
                fillColor(lastDrawnBitmap, point.x.toFloat(), point.y.toFloat(), line.color)
            }
        }
    }

    fun fillColor(mLastDrawBitmap: Bitmap, x: Float, y: Float, newColor: Int) {

        // Clamps the seed inside the bitmap, so a tap outside the edges fills from the nearest
        // border pixel.
        val seedPoint = android.graphics.Point(
                x.toInt().coerceAtLeast(0).coerceAtMost(mLastDrawBitmap.width-1),
                y.toInt().coerceAtLeast(0).coerceAtMost(mLastDrawBitmap.height-1))
        // The fill replaces the region connected to the seed that has this exact color.
        val oldColor = mLastDrawBitmap.getPixel(seedPoint.x, seedPoint.y)

        RendererUtil.floodFill(mLastDrawBitmap, seedPoint, oldColor, newColor)
    }
}
