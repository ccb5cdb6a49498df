/*
 * Palette swatch that tints an inflated overlay image with a colour and its transparency, and
 * fires its click listener on raw touch-ups rather than through normal click handling.
 */
package net.lanretra.animemaker.activity.canvas.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import net.lanretra.animemaker.R

class PaletteButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val overlayView: ImageView
    private var listener: OnClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.palette_button, this)
        overlayView = findViewById(R.id.palette_overlay)
    }

    /**
     * Stores the listener for dispatchTouchEvent to call instead of handing it to the base View.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        this.listener = listener
    }

    /**
     * Fires on every touch-up, even one that ends outside the button.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The click is fired on touch-up, posted so the touch is handled first
        if (ev?.action == MotionEvent.ACTION_UP) {
            post {  listener?.onClick(this) }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setColor(color: Int) {
        // Turns the alpha byte into a 0..1 opacity, e.g. 0x80 gives 128/255 ≈ 0.502.
        overlayView.alpha = (Color.alpha(color).toDouble() / 0xFF).toFloat()
        // The tint is opaque, so the alpha is applied once.
        overlayView.setColorFilter(color or Color.BLACK)
    }

}
