/*
 * Float holder built by TypedValue2.ofFloat; adds no behavior.
 */
package app.values;

final class FloatValue extends TypedValue2<Float> {

    FloatValue(final String key, final Float value) {
        super(key, value);
    }

}
