/*
 * String holder built by TypedValue2.ofString; adds no behavior.
 */
package app.values;

final class StringValue extends TypedValue2<String> {

    StringValue(final String key, final String value) {
        super(key, value);
    }

}
