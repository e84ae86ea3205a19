/*
 * Integer holder built by TypedValue2.ofInteger; adds no behavior.
 */
package app.values;

final class IntegerValue extends TypedValue2<Integer> {

    IntegerValue(final String key, final Integer value) {
        super(key, value);
    }

}
