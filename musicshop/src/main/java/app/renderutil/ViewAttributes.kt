/*
 * Applies string attribute values to a ConfigurableView, mostly by treating it as an Android View
 * and changing its layout params, padding, background or elevation. Most setters ignore null or
 * blank values and objects that are not Views, so an absent attribute leaves the view as it was.
 * Numeric strings are parsed with Integer.parseInt and often converted from dp to pixels, while
 * the Dimen setters look up a dimension resource by name. Layout-param setters change the existing
 * params and assign them back so the change takes effect.
 */
package app.renderutil

import android.animation.LayoutTransition
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.quaravex.nitro.interfaces.ConfigurableView
import com.quaravex.nitro.templates.RenderableAppBarLayout
import com.quaravex.nitro.templates.RenderableCollapsingToolbar
import com.quaravex.nitro.tools.GradientHelper
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils

/**
 * Setters that apply view attributes to a [ConfigurableView].
 */
object ViewAttributes {

    /**
     * Sets the [AppBarLayout] scroll flags parsed from [scrollFlags] on the view's layout params.
     */
    @JvmStatic
    fun setScrollFlags(viewCfg: ConfigurableView, scrollFlags: String?) {
        // Flags are written only when the view's params are already AppBarLayout.LayoutParams,
        // that is, when it sits in an AppBarLayout; in any other parent the call does nothing.
        if (!TextUtils.isEmpty(scrollFlags) && viewCfg is View) {
            val view = viewCfg as View
            val layoutParams = view.layoutParams
            if (layoutParams is AppBarLayout.LayoutParams) {
                layoutParams.scrollFlags = RenderableAppBarLayout.getScrollFlags(scrollFlags!!)
                // Assigning the same params object back makes the view request a new layout, which
                // changing the field alone would not do.
                view.layoutParams = layoutParams
            }
        }
    }

    @JvmStatic
    fun setWidth(viewCfg: ConfigurableView, width: String?) {
        if (width != null && !width.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val layoutParams = view.layoutParams
            // The string is a dp count, so "48" becomes Utils.dpToPx(48) pixels; a non-numeric
            // value makes parseInt throw NumberFormatException to the caller.
            layoutParams.width = Utils.dpToPx(Integer.parseInt(width))
            view.layoutParams = layoutParams
        }
    }

    @JvmStatic
    fun setLayoutTransition(viewCfg: ConfigurableView, animate: String) {
        // Layout transitions exist only on ViewGroups, so plain views are skipped.
        if (viewCfg !is ViewGroup) {
            return
        }
        // A value that does not parse as a boolean falls back to false, which sets the transition
        // to null and so turns it off.
        val enable = Utils.parseBooleanOrDefault(animate, false)
        (viewCfg as ViewGroup).layoutTransition =
            if (enable) LayoutTransition() else null
    }

    @JvmStatic
    fun setBackgroundColor(viewCfg: ConfigurableView, color: String?) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for others, which is not caught here.
        if (color != null && !color.isBlank() && viewCfg is View) {
            (viewCfg as View).setBackgroundColor(Color.parseColor(color))
        }
    }

    @JvmStatic
    fun setBackgroundDrawable(viewCfg: ConfigurableView, background: String) {
        // Unlike the other string setters there is no blank check; whatever
        // Utils.getDrawableByName returns replaces the background.
        if (viewCfg is View) {
            (viewCfg as View).background =
                Utils.getDrawableByName(background)
        }
    }

    /**
     * Sets the [CollapsingToolbarLayout] collapse mode parsed from [collapseMode] on the view's layout params.
     */
    @JvmStatic
    fun setCollapseMode(viewCfg: ConfigurableView, collapseMode: String?) {
        if (collapseMode != null && !collapseMode.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val layoutParams = view.layoutParams
            // Only children of a CollapsingToolbarLayout carry these params; in other parents the
            // call does nothing.
            if (layoutParams is CollapsingToolbarLayout.LayoutParams) {
                layoutParams.collapseMode =
                    RenderableCollapsingToolbar.getCollapseMode(collapseMode)
                view.layoutParams = layoutParams
            }
        }
    }

    @JvmStatic
    fun setBehavior(viewCfg: ConfigurableView, layoutBehaviour: String?) {
        if (layoutBehaviour != null && !layoutBehaviour.isBlank() && viewCfg is View) {
            // The string resource holds the class name of the behavior to instantiate
            val behaviorClass =
                Utils.getStringByName(layoutBehaviour)

            val view = viewCfg as View
            // A missing string resource or a parent other than CoordinatorLayout skips the
            // behavior without logging.
            if (behaviorClass != null && view.layoutParams is CoordinatorLayout.LayoutParams) {
                try {
                    val layoutParams = view.layoutParams as CoordinatorLayout.LayoutParams
                    // Reflection needs a public no-argument constructor; a missing class, a
                    // failing constructor, or a class that is not a Behavior all end in the catch,
                    // which logs and leaves the previous behavior in place.
                    val behavior = Class.forName(behaviorClass).newInstance() as CoordinatorLayout.Behavior<*>
                    layoutParams.behavior = behavior
                } catch (e: Exception) {
                    NitroLogger.logWarningFormat(
                        "Could not inflate Behavior subclass " + behaviorClass,
                        e
                    )
                }

            }
        }
    }

    @JvmStatic
    fun setHeightDimen(viewCfg: ConfigurableView, s: String?) {
        if (s != null && !s.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            // The string is a dimen resource name; getDimension returns pixels as a float and
            // toInt truncates, so 47.6 becomes 47.
            val height = view.context.resources.getDimension(Utils.getDimenResourceId(s))
            val layoutParams = view.layoutParams
            layoutParams.height = height.toInt()
            view.layoutParams = layoutParams
        }
    }

    @JvmStatic
    fun setPaddingEndDimen(viewCfg: ConfigurableView, paddingEnd: String?) {
        if (paddingEnd != null && !paddingEnd.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val newPaddingEnd =
                view.context.resources.getDimension(Utils.getDimenResourceId(paddingEnd))
            // Relative padding ties start and end to layout direction, so in a right-to-left
            // layout the end is the left edge; the other three sides keep their current values.
            view.setPaddingRelative(view.paddingStart, view.paddingTop, newPaddingEnd.toInt(), view.paddingBottom)
        }
    }

    @JvmStatic
    fun setPaddingStartDimen(viewCfg: ConfigurableView, paddingStart: String?) {
        if (paddingStart != null && !paddingStart.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val newPaddingStart =
                view.context.resources.getDimension(Utils.getDimenResourceId(paddingStart))
            view.setPaddingRelative(newPaddingStart.toInt(), view.paddingTop, view.paddingEnd, view.paddingBottom)
        }
    }

    @JvmStatic
    fun setWidthDimen(viewCfg: ConfigurableView, s: String?) {
        if (s != null && !s.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val width = view.context.resources.getDimension(Utils.getDimenResourceId(s))
            val layoutParams = view.layoutParams
            layoutParams.width = width.toInt()
            view.layoutParams = layoutParams
        }
    }

    @JvmStatic
    fun setElevation(viewCfg: ConfigurableView, dp: String?) {
        // Unlike the other numeric setters this one checks Utils.isInteger first, so a non-numeric
        // value is ignored instead of throwing.
        if (dp != null && !dp.isBlank() && Utils.isInteger(dp) && viewCfg is View) {
            val dpValue = Utils.dpToPx(Integer.parseInt(dp))
            ViewCompat.setElevation(viewCfg as View, dpValue.toFloat())
        }
    }

    @JvmStatic
    fun setGradientBackground(viewCfg: ConfigurableView, json: String?) {
        // Returning before the try means non-View objects are skipped without any log entry.
        if (viewCfg !is View) return

        if (json != null && !json.isBlank()) {
            try {
                // If startColor, endColor or angle is missing, the method returns and the
                // background stays as it was; centerColor may be absent, and type defaults to
                // "linear".
                val jsonObject = Utils.parseJsonObject(json) ?: return
                val type = jsonObject["type"]?.asString ?: "linear"
                val startColor = jsonObject["startColor"]?.asString?:return
                val centerColor = jsonObject["centerColor"]?.asString
                val endColor = jsonObject["endColor"]?.asString?:return
                val angle = jsonObject["angle"]?.asInt?:return
                // Only linear gradients are supported, so every type gets the same drawable
                viewCfg.background = when (type) {
                    "linear" -> GradientHelper.createGradientFromHex(startColor,centerColor, endColor, angle)
                    else -> GradientHelper.createGradientFromHex(startColor,centerColor, endColor, angle)
                }
            } catch (e: Exception) {
                // Any exception thrown while reading fields or building the gradient is logged,
                // and the old background stays.
                NitroLogger.logWarningFormat(
                    "setGradientBackground: Can't setup gradient drawable background", e
                )
            }
        }
    }
    @JvmStatic
    fun setHeight(viewCfg: ConfigurableView, height: String?) {
        if (height != null && !height.isBlank() && viewCfg is View) {
            val view = viewCfg as View
            val layoutParams = view.layoutParams
            // Uses the same dp-to-pixel rule as setWidth.
            layoutParams.height = Utils.dpToPx(Integer.parseInt(height))
            view.layoutParams = layoutParams
        }
    }

    @JvmStatic
    fun setMarginBottom(viewCfg: ConfigurableView, margin: String?) {
        if (margin != null && !margin.isBlank() && viewCfg is View) {
            // The margin string is parsed to an integer and handed to the Utils helper;
            // non-numeric input throws before the helper runs.
            Utils.setBottomMarginDp(viewCfg as View, Integer.parseInt(margin))
        }
    }
    @JvmStatic
    fun setMarginStart(viewCfg: ConfigurableView, margin: String?) {
        if (margin != null && !margin.isBlank() && viewCfg is View) {
            Utils.setStartMargin(viewCfg as View, Integer.parseInt(margin))
        }
    }
    @JvmStatic
    fun setMarginEnd(viewCfg: ConfigurableView, margin: String?) {
        if (margin != null && !margin.isBlank() && viewCfg is View) {
            Utils.setEndMargin(viewCfg as View, Integer.parseInt(margin))
        }
    }
    @JvmStatic
    fun setMarginTop(viewCfg: ConfigurableView, margin: String?) {
        if (margin != null && !margin.isBlank() && viewCfg is View) {
            Utils.setTopMarginDp(viewCfg as View, Integer.parseInt(margin))
        }
    }

    @JvmStatic
    fun setPaddingAll(viewCfg: ConfigurableView, padding: Int) {
        // The raw value goes to all four relative sides with no dp conversion.
        if (viewCfg is View) {
            (viewCfg as View).setPaddingRelative(padding, padding, padding, padding)
        }
    }
    @JvmStatic
    fun setPadding(viewCfg: ConfigurableView, padding: String?) {
        // Only this string setter runs the value through Utils.dpToPx before passing it to the
        // ConfigurableView; the other string padding setters pass the parsed number unchanged.
        if (padding != null && !padding.isBlank()) {
            viewCfg.setPadding(Utils.dpToPx(Integer.parseInt(padding)))
        }
    }
    /**
     * The Int overloads act only on Views, through Utils helpers; the String overloads call the
     * ConfigurableView method directly and so need no View check.
     */
    @JvmStatic
    fun setPaddingBottom(viewCfg: ConfigurableView, padding: Int) {
        if (viewCfg is View) {
            Utils.setPaddingBottom(viewCfg as View, padding)
        }
    }
    @JvmStatic
    fun setPaddingBottom(viewCfg: ConfigurableView, padding: String?) {
        if (padding != null && !padding.isBlank()) {
            viewCfg.setPaddingBottom(Integer.parseInt(padding))
        }
    }

    @JvmStatic
    fun setPaddingStart(viewCfg: ConfigurableView, start: Int) {
        if (viewCfg is View) {
            Utils.setPaddingStart(viewCfg as View, start)
        }
    }
    @JvmStatic
    fun setPaddingLeft(viewCfg: ConfigurableView, paddingStart: String?) {
        if (paddingStart != null && !paddingStart.isBlank()) {
            // The parsed number is passed to setPaddingLeft unchanged, and a non-numeric string
            // throws.
            viewCfg.setPaddingLeft(Integer.parseInt(paddingStart))
        }
    }

    @JvmStatic
    fun setPaddingEnd(viewCfg: ConfigurableView, end: Int) {
        if (viewCfg is View) {
            Utils.setPaddingEnd(viewCfg as View, end)
        }
    }
    @JvmStatic
    fun setPaddingRight(viewCfg: ConfigurableView, paddingEnd: String?) {
        if (paddingEnd != null && !paddingEnd.isBlank()) {
            viewCfg.setPaddingRight(Integer.parseInt(paddingEnd))
        }
    }

    @JvmStatic
    fun setPaddingTop(viewCfg: ConfigurableView, top: Int) {
        if (viewCfg is View) {
            Utils.setPaddingTop(viewCfg as View, top)
        }
    }
    @JvmStatic
    fun setPaddingTop(viewCfg: ConfigurableView, padding: String?) {
        if (padding != null && !padding.isBlank()) {
            // A null or blank value leaves the padding as it is; any other value is parsed as in
            // the other string setters.
            viewCfg.setPaddingTop(Integer.parseInt(padding))
        }
    }
}
