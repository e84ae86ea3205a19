/*
 * Builds an AppEvent whose bundle is first filled by the optional builder lambda and then given
 * the event-type tags.
 */
@file:JvmName("AppEventKt")

package re

import android.os.Bundle
import oe.edit
import oe.putProperty

fun buildEvent(
    eventType: EventType,
    name: String? = null,
    category: String? = null,
    action: String? = null,
    label: String? = null,
    propertiesBuilder: (Bundle.() -> Unit)? = null
) =
    AppEvent(name, Bundle().apply { propertiesBuilder?.invoke(this) }).edit {
        // Runs after the builder, so these tags are added last; category, action and label are
        // added only when non-null, under keys taken from eventType.
        putProperty("Event Type", eventType.typeName)
        category?.let { putProperty(eventType.category, it) }
        action?.let { putProperty(eventType.title, it) }
        label?.let { putProperty("Event Value", it) }
    }
