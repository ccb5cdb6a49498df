/*
 * A frame layout that inflates the palette_button layout into itself and tints its overshoot image
 * with a given color. Clicks do not use the standard View click handling: the listener is only
 * kept in a field, and each ACTION_UP touch posts a call to it.
 */
package net.lanretra.animemaker.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import net.lanretra.animemaker.R

class PaletteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val overlayView: ImageView
    private var listener: OnClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.palette_button, this)
        overlayView = findViewById<ImageView>(R.id.overshoot)
    }

    /**
     * Super is not called, so the base View never registers this listener, and dispatchTouchEvent
     * is its only caller.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        this.listener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_UP) {
            // The listener is looked up when the posted task runs, not when the touch ends
            post { listener?.onClick(this) }
        }
        // The touch is still passed on, so child views and the base class see the whole gesture as
        // usual.
        return super.dispatchTouchEvent(ev)
    }

    fun setColor(color: Int) {
        overlayView.setColorFilter(color)
    }
}
