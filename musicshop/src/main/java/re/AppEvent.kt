/*
 * Holds a named analytics event and its property Bundle; equality and hashing use both the name
 * and the bundle.
 */
package re

import android.os.Bundle

class AppEvent(val name: String?, val properties: Bundle) : AnalyticsEvent2 {

    // By default a copy gets its own clone of the properties bundle.
    fun copy(name: String? = this.name, properties: Bundle = this.properties.clone() as Bundle) =
        AppEvent(name, properties)

    fun getString(key: String) = properties.getString(key)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppEvent) return false
        if (name != other.name) return false
        if (properties != other.properties) return false
        return true
    }

    /**
     * A null name counts as 0. The name hash is multiplied by 31 and the bundle hash is added,
     * using the same fields that equals compares.
     */
    override fun hashCode(): Int =
        (name?.hashCode() ?: 0) * 31 + properties.hashCode()

    override fun toString() =
        "AppEvent(name=$name, properties=$properties)"
}
