package oe

import analytics.AnalyticsClient
import android.os.Bundle
import android.util.Log
import org.json.JSONObject
import re.AppEvent
import re.EventType

private const val TAG = "Analytics"

/**
 * Runs block on the event and returns the same event.
 */
fun AppEvent.edit(block: AppEvent.() -> Unit): AppEvent = apply(block)

fun AppEvent.putProperty(key: String, value: String) = properties.putString(key, value)

/**
 * The "Event Type" property: "Event" or "View".
 */
fun AppEvent.eventType(): String? = getString("Event Type")

/**
 * Name for providers that need one: the category and the action (or page title) of the event.
 */
fun AppEvent.eventName(settings: AnalyticsClient.ClientSettings?): String {
    val type = EventType.values().find { it.typeName == eventType() } ?: EventType.Event
    return listOfNotNull(getString(type.category), getString(type.title)).joinToString(" - ")
}

/**
 * A new bundle with the entries of first, then those of second.
 */
fun mergeProperties(first: Bundle, second: Bundle?): Bundle =
    Bundle(first).apply { second?.let { putAll(it) } }

fun Bundle.bundleToMap(): Map<String, Any?> = keySet().associateWith { get(it) }

fun Bundle.toJsonObject(): JSONObject =
    JSONObject().also { json -> keySet().forEach { json.put(it, JSONObject.wrap(get(it))) } }

val isDebugEnabled: Boolean
    get() = Log.isLoggable(TAG, Log.DEBUG)

fun Any.log(message: String) = debug(message)

fun Any.debug(message: String) {
    if (isDebugEnabled) Log.d(TAG, "${javaClass.simpleName}: $message")
}

fun Any.info(message: String) {
    Log.i(TAG, "${javaClass.simpleName}: $message")
}

fun Any.warn(message: String) {
    Log.w(TAG, "${javaClass.simpleName}: $message")
}
