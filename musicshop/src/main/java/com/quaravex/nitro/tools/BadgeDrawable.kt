/*
 * Draws a count badge: a filled circle in the badge color with the number centered on it in white.
 * setCount stores the text, sets visibility and invalidates so that draw repaints. Sizes and color
 * come from resources read once at construction.
 */
package com.quaravex.nitro.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.quaravex.nitro.R

class BadgeDrawable(paramContext: Context) : Drawable() {
    private var visible = false
    private var text = ""
    private val backgroundPaint: Paint
    private val textPaint: Paint
    private val textBounds = Rect()
    private val textSize: Float
    private var radius: Float

    init {
        textSize = paramContext.resources.getDimension(R.dimen.menu_item_badge_text_size)
        radius = paramContext.resources.getDimension(R.dimen.menu_item_badge_radius)
        backgroundPaint = Paint()
        backgroundPaint.color = paramContext.resources.getColor(R.color.badgeColor)
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
    }

    fun setCount(count: Int) {
        text = Integer.toString(count)
        // Zero is still shown; only a negative count hides the badge.
        visible = count >= 0
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!visible) {
            return
        }
        val bounds = bounds
        // The circle's center is the point at the bounds' width and height, measured from the
        // canvas origin, not the center of the bounds.
        var centerX = (bounds.right - bounds.left).toFloat()
        val centerY = (bounds.bottom - bounds.top).toFloat()
        text.toInt()
        // two-digit counts get a slightly larger circle
        canvas.drawCircle(
            centerX,
            centerY,
            if (text.toInt() < 10) radius else radius + 2.5f,
            backgroundPaint
        )
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        val textHeightOffset = -1f
        val textHeight = textBounds.height()
        // The baseline moves down by half the text height to center the digits vertically, then up
        // one pixel; e.g. centerY 40 and text 10px tall give 44.
        val textY = (centerY + textHeight / 2.0f) + textHeightOffset
        // Counts of 10 and above shift left by one pixel, which goes with the 2.5-larger circle
        // drawn for them above.
        if (text.toFloat() >= 10.0f) {
            val textWidthOffset = -1f
            centerX += textWidthOffset
        }
        canvas.drawText(text, centerX, textY, textPaint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int {
        return 0 // android.graphics.PixelFormat.UNKNOWN;
    }
}
