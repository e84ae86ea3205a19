@file:JvmName("NitroUtilsKt")

package com.quaravex.nitro.tools

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.HttpStatusChecks
import com.quaravex.nitro.api.Result
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.DynamicView
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * itemDecorationCount is read once, and index 0 is removed each time because the remaining
 * decorations shift down after every removal.
 */
fun RecyclerView.clearItemDecoration() = repeat(itemDecorationCount) { removeItemDecorationAt(0) }

/**
 * Depth-first search: this object's own "name" is checked before its children, and the match is a
 * substring match. A null segment always gives null.
 */
fun JsonObject.findSubstructureByNameSegment(segmentName: String?): JsonObject? {
    if (segmentName == null) return null

    get("name")?.asString?.let {
        if (it.contains(segmentName)) return this
    }

    get("substructure")?.asJsonArray?.asSequence()
        ?.map { it.asJsonObject.findSubstructureByNameSegment(segmentName) }
        ?.firstOrNull { it != null }
        ?.let { return it }

    return null
}

fun String.getOtpFromMessage(): String {
    // Returns the first run of 4 to 6 digits. A 7-digit run yields its first 6 digits, and no
    // match yields an empty string.
    val pattern = "(|^)\\d{4,6}"
    val pat = Pattern.compile(pattern)
    val matcher = pat.matcher(this)

    return if (matcher.find()) matcher.group(0) else ""
}

fun getFormattedString(stringRes: Int, vararg objects: Any): String {
    return NitroApplication.getInstance().getString(stringRes, *objects)
}

fun <T> List<Map<*, *>>.getValueByKey(key: String): T? =
    map { it.getValueByKey<T>(key) }.firstOrNull { it != null }

/**
 * The unchecked cast means a value of the wrong type fails only where the caller uses it as T.
 */
fun <T> Map<*, *>.getValueByKey(searchKey: String): T? {
    // An entry shaped as {"key": ..., "value": ...} whose key matches
    if (containsKey("key") && containsKey("value")) {
        if (this["key"] == searchKey) {
            return this["value"] as T?
        }
    }

    // Search through all entries for the key, descending into nested maps and lists
    return this.asSequence().map { (key, value) ->
        when {
            // A key that is present but holds null falls through to the remaining entries, because
            // null results are skipped.
            key == searchKey -> value
            value is Map<*, *> -> value.getValueByKey<T>(searchKey)
            value is List<*> -> value.filterIsInstance<Map<*, *>>().getValueByKey<T>(searchKey)
            else -> null
        }
    }.firstOrNull { it != null } as T?
}


/**
 * Extension function to inflate a view from a layout resource within a ViewGroup.
 *
 * @param layout the resource ID of the layout to inflate
 * @param attach whether the inflated view is attached to this ViewGroup
 * @return the inflated view
 */
fun ViewGroup.inflate(layout: Int, attach: Boolean = false): View {
    val inflater: LayoutInflater = LayoutInflater.from(context)
    return inflater.inflate(layout, this, attach)
}

/**
 * Checks if a value is present in a vararg list of values.
 * A null value is never reported as present.
 *
 * @param value The value to be checked.
 * @param values The list of values to check against.
 * @return Boolean indicating whether the value is present in the list of values.
 */
fun <T> T.containsValue(vararg values: T) = values.find { it == this } != null

fun getLocalizedResource(id: Int) = NitroApplication.getInstance().applicationContext
    .resources
    .getString(id)
    .localize()

/**
 * An Int is taken as a string resource id. Anything else is looked up by its toString() as a
 * translation name.
 */
fun Any.localize(): String = if (this is Int) {
    getLocalizedResource(this)
} else {
    LocalizationManager.getInstance().getTranslatedStringByName(toString())
}

/**
 * Performs an API call and returns the result.
 * This function suspends until the result of the API call is available.
 *
 * @param apiManager The APIManager instance to use for the API call.
 * @param section The section of the API to call.
 * @param subsection The subsection of the API to call.
 * @param params The parameters to pass to the API call.
 * @return The result of the API call.
 */
suspend fun performApiCall(
    apiManager: APIManager,
    section: String,
    subsection: String,
    params: Array<out Any?>,
): Result<Any?> = suspendCoroutine { continuation ->
        apiManager.performCall(section, subsection,
            object : APIManager.ApiManagerCallback {
                // This callback must resume the coroutine exactly once. A second resume throws
                // IllegalStateException.
                override fun onResult(
                    apiCall: retrofit2.Call<*>?,
                    headers: HashMap<String?, String?>?,
                    response: Any?,
                    error: Any?,
                    statusCode: Int,
                ) {
                    // Success is decided only by statusCode. The error is passed through only on
                    // failure, and the response only on success.
                    if (HttpStatusChecks.isSuccessful(statusCode)) {
                        continuation.resume(Result.Success(response, statusCode))
                    } else {
                        continuation.resume(Result.Failure(error, statusCode))
                    }
                }
            }, *params
        )
    }

fun <K, V> MutableMap<K, V>.putOnlyIfAbsent(key: K, value: V): V? {
    return if (!containsKey(key)) put(key, value) else null
}

fun JsonObject.replaceIncompatibleKeyWithEntries(keyToReplace: String, path: String) {
    val jsonObject = Utils.getJsonElementByPath(this, arrayOf(path).joinToString(".")) as? JsonObject
    jsonObject?.apply {
        // If keyToReplace is absent, remove returns null and Gson stores "entries" as JSON null.
        add("entries", remove(keyToReplace))
    }
}

/**
 * Copies the array under [key] into the object found at [path], under the same key.
 */
fun JsonObject.copyArrayByPath(key: String, path: String) {
    val array = getAsJsonArray(key) ?: return
    (Utils.getJsonElementByPath(this, path) as? JsonObject)?.add(key, array.deepCopy())
}

fun Map<*, *>.setDynamicViewContent(key: String, view: DynamicView) {
    get(key)?.let { view.setContent(it) }
}

fun View.setGradientBackground(
    shape: Int = GradientDrawable.RECTANGLE,
    cornerRadius: Float? = null,
    topStartRadius: Float = 0f,
    topEndRadius: Float = 0f,
    bottomStartRadius: Float = 0f,
    bottomEndRadius: Float = 0f,
    startColor: String? = null,
    centerColor: String? = null,
    endColor: String? = null,
    orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT,
    strokeColor: Int? = null,
    strokeWidth: Int? = null,
) {
    val drawable = GradientDrawable().apply {
        setShape(shape)
        // Color.parseColor throws IllegalArgumentException on any string it cannot parse.
        setColors(listOfNotNull(startColor, centerColor, endColor).map { Color.parseColor(it) }
            .toMutableList()
            .apply {
                // A single color is doubled so the gradient has two stops, e.g. "#FF0000" becomes
                // [red, red]. With no colors, null is passed.
                if (size == 1) add(toTypedArray()[0])
            }.takeIf { it.isNotEmpty() }?.toIntArray()
        )
        setStroke(strokeWidth ?: 0, strokeColor ?: Color.TRANSPARENT)
        setOrientation(orientation)
    }

    // A positive cornerRadius overrides all four per-corner radii.
    if (cornerRadius != null && cornerRadius > 0) {
        drawable.cornerRadius = cornerRadius
    } else {
        // Radii go top-left, top-right, bottom-right, bottom-left; start and end swap sides in RTL
        val radii = FloatArray(8)
        val isRTL = this.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (!isRTL) {
            radii[0] = topStartRadius
            radii[1] = topStartRadius

            radii[2] = topEndRadius
            radii[3] = topEndRadius

            radii[4] = bottomEndRadius
            radii[5] = bottomEndRadius

            radii[6] = bottomStartRadius
            radii[7] = bottomStartRadius
        }
        else {
            radii[0] = topEndRadius
            radii[1] = topEndRadius

            radii[2] = topStartRadius
            radii[3] = topStartRadius

            radii[4] = bottomStartRadius
            radii[5] = bottomStartRadius

            radii[6] = bottomEndRadius
            radii[7] = bottomEndRadius
        }
        drawable.cornerRadii = radii
    }
    this.background = drawable
}

@JvmName("setGradientBackgroundFromMap")
fun View.setGradientBackground(
    gradientBackground: Map<*, *>?,
) {
    if (gradientBackground == null) return

    // Reads a dp value given as a numeric string and converts it to pixels; anything else is 0
    fun Any?.convertDimension(): Float = if (this is String) Utils.dpToPx(toInt()).toFloat() else 0f

    val cornerRadius = gradientBackground["cornerRadius"].convertDimension()
    val topStartRadius = gradientBackground["topStartRadius"].convertDimension()
    val topEndRadius = gradientBackground["topEndRadius"].convertDimension()
    val bottomEndRadius = gradientBackground["bottomEndRadius"].convertDimension()
    val bottomStartRadius = gradientBackground["bottomStartRadius"].convertDimension()
    val startColor = gradientBackground["startColor"]?.toString()
    val centerColor = gradientBackground["centerColor"]?.toString()
    val endColor = gradientBackground["endColor"]?.toString()
    val strokeColor = runCatching {
        // A missing or unparseable strokeColor falls back to transparent instead of throwing.
        Color.parseColor(gradientBackground["strokeColor"]?.toString()!!)
    }.getOrDefault(Color.TRANSPARENT)
    val strokeWidth = gradientBackground["strokeWidth"].convertDimension().toInt()

    setGradientBackground(
        cornerRadius = cornerRadius,
        topStartRadius = topStartRadius,
        topEndRadius = topEndRadius,
        bottomStartRadius = bottomStartRadius,
        bottomEndRadius = bottomEndRadius,
        startColor = startColor,
        centerColor = centerColor,
        endColor = endColor,
        strokeColor = strokeColor,
        strokeWidth = strokeWidth,
    )
}

fun View?.setVisible(visible: Boolean) {
    // Hiding uses GONE, so the view gives up its layout space. A null view is ignored.
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}



fun java.util.HashMap<String, Any>.toBundle(): Bundle {
    val bundle = Bundle()
    for ((key, value) in this) {
        // Every value is stored as its toString(), so the types are lost in the Bundle.
        bundle.putString(key, value.toString())
    }
    return bundle
}

fun JsonObject?.toMapOrNull(): HashMap<*, *>? = this?.let { Utils.toMap(it) }
