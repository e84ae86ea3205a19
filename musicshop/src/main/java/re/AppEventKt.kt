package re

import android.os.Bundle
import oe.edit
import oe.putProperty

fun buildEvent(
    type: EventType,
    name: String? = null,
    category: String? = null,
    title: String? = null,
    value: String? = null,
    propertiesBuilder: Bundle.() -> Unit = {}
) =
    AppEvent(name, Bundle().apply(propertiesBuilder)).edit {
        // Runs after propertiesBuilder has filled the bundle; a null category, title or value adds
        // no key.
        putProperty("Event Type", type.typeName)
        category?.let { putProperty(type.category, it) }
        title?.let { putProperty(type.title, it) }
        value?.let { putProperty("Event Value", it) }
    }
