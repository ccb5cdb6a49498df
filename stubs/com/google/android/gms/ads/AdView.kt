// Stand-in for Google Mobile Ads (AdMob), whose API is not served: only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A banner that shows a plain placeholder (a grey box marked "Ad") once an ad is loaded.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var adUnitId: String = ""
    private var adSize: AdSize? = null
    private var loaded = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    fun getAdSize(): AdSize? = adSize

    /**
     * The request is ignored and the ad counts as loaded at once; the library fetches one
     * asynchronously.
     */
    fun loadAd(request: AdRequest) {
        loaded = true
        invalidate()
    }

    /** Drops the loaded ad; the placeholder no longer shows. */
    fun destroy() {
        loaded = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = adSize?.getHeightInPixels(context) ?: 0
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (!loaded) return
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.DKGRAY
        paint.textSize = height / 2f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("Ad", width / 2f, height * 0.7f, paint)
    }
}
