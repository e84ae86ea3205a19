/*
 * Turns a rule map of conditions on settings properties into one boolean and keeps it current. The
 * constructor parses the "all" and "any" lists into Condition objects, subscribes to each
 * condition's property and evaluates once. Each property update evaluates again, and the observer
 * hears only when the boolean flips. unobserve and observe detach and reattach the subscriptions,
 * and a flag stops either from running twice.
 */
package com.quaravex.nitro.tools

import com.quaravex.nitro.interfaces.Observing
import java.util.Collections

class ConditionsProcessor(
    rules: Map<String, Any?>,
    private var observer: ConditionsObserver?
) {
    /**
     * With no "union" entry the default false applies, which lets a non-empty all list and a
     * non-empty any list be joined by OR in evaluate.
     */
    private val union = Utils.toBooleanOrDefault(rules["union"], false)
    private val conditions = rules["conditions"] as Map<String, Any>
    /**
     * A missing "all" or "any" list becomes an empty set, and unsupported conditions are filtered
     * out, so isMet is never called on them.
     */
    private var allConditions: Set<Condition<Any>> =
        parseConditions(conditions["all"] as List<Map<String, Any?>>?) ?: Collections.emptySet()
    private var anyConditions: Set<Condition<Any>> =
        parseConditions(conditions["any"] as List<Map<String, Any?>>?) ?: Collections.emptySet()
    private var subscribed = false
    private var result = false

    /**
     * This block must stay after the field initializers above. result starts false, so the
     * observer is called here only if the first evaluation is true.
     */
    init {
        observe()
        evaluate()
    }

    companion object ConditionsCompanion

    interface ConditionsObserver {
        fun onConditionsValueChanged(value: Boolean)
    }
    abstract class Condition<out T> private constructor(private val value: T) {
        companion object ConditionFactory {
            /**
             * The "property", "condition" and "value" entries must each be a non-null String or
             * the cast throws. Numeric conditions also throw if value is not a whole number.
             */
            fun create(conditionData: Map<String, Any?>): Condition<*> {
                val propertyName = conditionData["property"] as String
                val condition = conditionData["condition"] as String
                val value = conditionData["value"] as String
                val result = when (condition) {
                    ">" -> LongGreaterCondition(false, value)
                    ">=" -> LongGreaterCondition(true, value)
                    "<" -> LongLessCondition(false, value)
                    "<=" -> LongLessCondition(true, value)
                    "!=" -> StringCondition(true, value)
                    "==" -> StringCondition(false, value)
                    else -> when {
                        // Form "%n": e.g. "%3" with value "1" is met when the property value
                        // modulo 3 equals 1.
                        condition.contains("%") -> {
                            val n = condition.substring(condition.indexOf("%") + 1)
                            ModuloCondition(n.toLong(), value)
                        }
                        else -> {
                            NitroLogger.logErrorFormat("Unsupported condition: %s", condition)
                            UnsupportedCondition
                        }
                    }
                }
                result.property = Utils.getSettingsProperty(propertyName)
                return result
            }
        }

        private var property: Property<*>? = null

        abstract fun isMet(): Boolean

        fun getProperty(): Property<*>? = property

        protected fun getValue(): T = value

        object UnsupportedCondition : Condition<Unit>(Unit) {
            fun throwUnsupported(): Nothing {
                throw UnsupportedOperationException()
            }

            override fun isMet(): Boolean = throwUnsupported()
        }

        class StringCondition(
            private val negate: Boolean,
            value: String
        ) : Condition<String>(value) {
            override fun isMet(): Boolean {
                val propertyValue = getProperty()?.getValue()?.toString()
                // A missing property or a null value compares as unequal, so "==" gives false and
                // "!=" gives true.
                val ret = propertyValue.equals(getValue())
                return if (negate) !ret else ret
            }
        }

        class LongGreaterCondition(
            private val inclusive: Boolean,
            value: String
        ) : Condition<Long>(value.toLong()) {
            override fun isMet(): Boolean {
                // No property or a null value leaves the condition unmet, while a non-numeric
                // value throws from toLong.
                val propertyValue = getProperty()?.getValue()?.toString()?.toLong()
                    ?: return false

                return if (inclusive) propertyValue >= getValue()
                else propertyValue > getValue()
            }
        }

        class LongLessCondition(
            private val inclusive: Boolean,
            value: String
        ) : Condition<Long>(value.toLong()) {
            override fun isMet(): Boolean {
                val propertyValue = getProperty()?.getValue()?.toString()?.toLong()
                    ?: return false

                return if (inclusive) propertyValue <= getValue()
                else propertyValue < getValue()
            }
        }

        class ModuloCondition(
            private val divisor: Long,
            value: String
        ) : Condition<Long>(value.toLong()) {
            override fun isMet(): Boolean {
                val propertyValue = getProperty()?.getValue()?.toString()?.toLong()
                    ?: return false

                // Kotlin's remainder keeps the sign of the dividend, so -7 with divisor 3 gives -1
                // and never matches value 2.
                return (propertyValue % divisor == getValue())
            }
        }
    }

    fun getResult(): Boolean {
        return result
    }

    fun unobserve() {
        if (subscribed) {
            // Removal is keyed on this processor, the same owner that observeProperties passes to
            // addChangeObserver.
            allConditions.forEach { it.getProperty()?.removeObserver(this) }
            anyConditions.forEach { it.getProperty()?.removeObserver(this) }
            subscribed = false
        }
    }

    fun observe() {
        if (!subscribed) {
            observeProperties(allConditions)
            observeProperties(anyConditions)
            subscribed = true
        }
    }

    private fun evaluate() {
        val all = allConditions.all { it.isMet() }
        // An empty all set is vacuously true, and an empty any set is treated as true as well.
        val any = anyConditions.isEmpty() || anyConditions.any { it.isMet() }
        // Example with both sets filled and no union: all false and any true gives true, but with
        // union the same input gives false. If either set is empty, AND applies, so the result
        // equals the other set's outcome.
        val result = if (union || allConditions.isEmpty() || anyConditions.isEmpty()) (all && any) else (all || any)
        setResult(result)
    }

    private fun observeProperties(list: Set<Condition<Any?>>?) {

        if (list != null) {
            for (condition in list) {
                (condition.getProperty() as Property<Any?>?)?.addChangeObserver(this, object : Observing<Any?> {
                    override fun onUpdate(value: Any?) {
                        evaluate()
                    }

                })
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseConditions(list: List<Map<String, Any?>>?): Set<Condition<Any>>? =
        list?.map { Condition.create(it) as Condition<Any> }
            ?.filter { it != Condition.UnsupportedCondition }
            ?.toSet()

    /**
     * Notifies only on a change, so repeated updates with the same outcome stay silent.
     */
    private fun setResult(newValue: Boolean) {
        if (result != newValue) {
            result = newValue
            observer?.onConditionsValueChanged(result)
        }
    }
}
