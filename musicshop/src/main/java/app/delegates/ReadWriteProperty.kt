/*
 * Contract for delegated properties: getValue and setValue operators on thisRef's property.
 */
package app.delegates

import kotlin.reflect.KProperty

interface ReadWriteProperty<in T, V>  {

    operator fun getValue(thisRef: T, property: KProperty<*>): V
    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)

}
