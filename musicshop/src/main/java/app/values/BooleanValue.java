/*
 * Boolean holder built by TypedValue2.ofBoolean; adds no behavior.
 */
package app.values;

final class BooleanValue extends TypedValue2<Boolean> {

    BooleanValue(final String key, final Boolean value) {
        super(key, value);
    }

}
