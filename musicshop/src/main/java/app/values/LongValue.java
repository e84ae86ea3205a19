/*
 * Long holder built by TypedValue2.ofLong; adds no behavior.
 */
package app.values;

final class LongValue extends TypedValue2<Long> {

    LongValue(final String key, final Long value) {
        super(key, value);
    }

}
