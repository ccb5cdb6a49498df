/*
 * Draws the current pen as a dot of the chosen width and color at the view's center, outlined by a
 * thin light gray ring; callers pass new values to update, which requests a redraw.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class PenWidthView(context: Context, attrs: AttributeSet) :
        View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var strokeWidth = 0f
    private var color = Color.BLACK
    private val path = Path()

    fun update(width: Float, color: Int) {
        strokeWidth = width
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The paint is shared by the dot and the ring, so the pen's width and color are set again
        // on every draw after the ring changed them.
        paint.strokeWidth = strokeWidth
        paint.color = color
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        // A zero-length segment with a round cap draws a dot as wide as the pen
        path.reset()
        path.moveTo(w * 0.5f, h * 0.5f)
        path.lineTo(w * 0.5f, h * 0.5f)
        canvas.drawPath(path, paint)
        path.moveTo(w * 0.5f, h * 0.5f)
        paint.color = Color.LTGRAY
        paint.strokeWidth = 1f
        // The radius is half the pen width, so the ring traces the dot's edge: a width of 20 gives
        // a radius of 10.
        canvas.drawCircle(w * 0.5f, h * 0.5f, strokeWidth / 2, paint)
    }
}
