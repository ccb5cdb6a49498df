/*
 * Draws a grid of color strings as square blocks and lets the user pick one by touch. The column
 * count comes from the first row, so the block size is the view width divided by that count. A
 * touch down finds the block under the finger, stores its parsed color in selectedColor and
 * redraws, which outlines that block with a black-and-white cursor. The following touch up passes
 * the stored color to colorSelectionHandler. The grid starts as PRESET_COLORS and updateColors can
 * replace it.
 */
package net.lanretra.animemaker.activity.canvas.palette

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import timber.log.Timber

class PaletteView(context: Context, attrs: AttributeSet): View(context, attrs) {

    /**
     * Each string must be accepted by Color.parseColor, and rows are expected to match the first
     * row's length, since measuring and hit-testing take the column count from colors[0].
     */
    private lateinit var colors: List<List<String>>
    private val paint: Paint
    /**
     * Holds the parsed ARGB value, not a grid position, so a color that appears in several blocks
     * puts the cursor on the last one in row-major order.
     */
    private var selectedColor: Int? = null
    private val cursorPaint: Paint
    private val cursorBackgroundPaint: Paint
    /**
     * Called on touch up with the color picked on the preceding touch down.
     */
    var colorSelectionHandler: ((Int)->Unit)? = null

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        // The thin white stroke is drawn centered inside the wider black stroke, so the cursor
        // stays visible on both light and dark blocks.
        cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = Color.WHITE
        }
        cursorBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 14f
            color = Color.BLACK
        }
        updateColors(PRESET_COLORS)
    }

    /**
     * Keeps the color only if some palette string parses to exactly that value, alpha included;
     * otherwise the previous selection stays. The view is not invalidated here, so the cursor
     * moves at the next draw.
     */
    fun setSelectedColor(color: Int) {
        loop@ for (row in colors) {
            for (c in row) {
                if (color == Color.parseColor(c)) {
                    selectedColor = color
                    break@loop
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.d("PaletteView: %s, %s, %s, %s", w, h, oldw, oldh)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Blocks are square: a width of 1080 with 12 columns gives 90 px blocks, and 10 rows then
        // give a height of 900.
        val blockWidth = width / colors[0].size // square block
        val height = blockWidth * colors.size
        this.setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var cursorX: Int? = null
        var cursorY: Int? = null
        val blockWidth: Float = (canvas.width / colors[0].size).toFloat() // square block.
        for ((i, row) in colors.withIndex()) {
            for ((j, color) in row.withIndex()) {
                val c = Color.parseColor(color)
                paint.color = c
                canvas.drawRect(blockWidth * j, blockWidth * i,
                    blockWidth * j + blockWidth, blockWidth * i + blockWidth,
                    paint)

                if (selectedColor != null && c == selectedColor) {
                    cursorX = j
                    cursorY = i
                }
            }
        }

        if(cursorX != null && cursorY != null) {
            val x = cursorX
            val y = cursorY
            // Strokes are centered on the rectangle edge, so insetting by half the width keeps the
            // 14 px band inside the block, from 0 to 14 px.
            var o = cursorBackgroundPaint.strokeWidth/2
            canvas.drawRect(
                blockWidth * x + o, blockWidth * y + o,
                blockWidth * x + blockWidth - o, blockWidth * y + blockWidth - o, cursorBackgroundPaint
            )
            o = cursorPaint.strokeWidth/2
            // The inset is 3 + (14 - 6) / 2 = 7, which places the 6 px white line in the middle of
            // the black band, from 4 to 10 px.
            o += ((cursorBackgroundPaint.strokeWidth - cursorPaint.strokeWidth)/2)
            canvas.drawRect(
                blockWidth * x + o, blockWidth * y + o,
                blockWidth * x + blockWidth - o, blockWidth * y + blockWidth - o, cursorPaint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)
        when (event.action) {
            // Returning true on down keeps this view receiving the rest of the gesture, including
            // the ACTION_UP that emits the color.
            MotionEvent.ACTION_DOWN -> {
                selectColorDown(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                selectColorUp()
                return false
            }
            else -> return super.onTouchEvent(event)
        }
    }

    private fun selectColorDown(x: Float, y: Float) {
        // Integer division gives the row height: with height 900 and 10 rows, y = 450 maps to row
        // 450 / 90 = 5.
        val rowIndex = (y / (height / colors.size)).toInt()
        val colIndex = (x / (width / colors[0].size)).toInt()

        // Touches that land past the last row or column, for example in leftover pixels, leave the
        // selection unchanged.
        if (!(colors.size > rowIndex && colors[rowIndex].size > colIndex)) {
            // not selected
            return
        }

        val colorStr = colors[rowIndex][colIndex]
        selectedColor = Color.parseColor(colorStr)
        invalidate()
    }

    private fun selectColorUp() {
        val color = selectedColor ?: return
        colorSelectionHandler?.invoke(color) // emit
    }

    fun updateColors(colors: List<List<String>>) {
        this.colors = colors
        invalidate()
    }
}
