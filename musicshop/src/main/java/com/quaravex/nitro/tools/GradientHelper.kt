/*
 * Builds linear GradientDrawables from two or three colors, given as ints or as strings for
 * Color.parseColor, plus an angle that selects the gradient's orientation.
 */
package com.quaravex.nitro.tools

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object GradientHelper {

    @JvmStatic
    fun createGradient(startColor: Int, middleColor: Int?, endColor: Int, angle: Int): Drawable {
        val colors = if (middleColor != null) {
            intArrayOf(startColor, middleColor, endColor)
        } else {
            intArrayOf(startColor, endColor)
        }

        val orientation = toOrientation(angle)
        return GradientDrawable(orientation, colors)
    }

    @JvmStatic
    fun createGradientFromHex(
        colorStart: String,
        colorMiddle: String?,
        colorEnd: String,
        angle: Int
    ): Drawable {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so bad
        // input fails here and produces no default color.
        return if (colorMiddle != null) {
            createGradient(Color.parseColor(colorStart),
                Color.parseColor(colorMiddle),
                Color.parseColor(colorEnd),
                angle)
        } else {
            createGradient(Color.parseColor(colorStart), null,
                Color.parseColor(colorEnd),
                angle)
        }
    }

    private fun toOrientation(angle: Int): GradientDrawable.Orientation {
        // Angles step by 45 degrees counterclockwise from left-to-right, e.g. 90 runs bottom to
        // top. 0, 360, negative values and any other number fall back to left-to-right.
        return when (angle) {
            45 -> GradientDrawable.Orientation.BL_TR
            90 -> GradientDrawable.Orientation.BOTTOM_TOP
            135 -> GradientDrawable.Orientation.BR_TL
            180 -> GradientDrawable.Orientation.RIGHT_LEFT
            225 -> GradientDrawable.Orientation.TR_BL
            270 -> GradientDrawable.Orientation.TOP_BOTTOM
            315 -> GradientDrawable.Orientation.TL_BR
            else -> GradientDrawable.Orientation.LEFT_RIGHT
        }
    }

}
