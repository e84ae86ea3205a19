/*
 * Immutable holder for one typed value, created through static factories that choose the matching
 * package-private subclass, so callers only ever see TypedValue2.
 */
package app.values;

public abstract class TypedValue2<T> {

    protected final T value;

    protected TypedValue2(final String key, final T value) {
        this.value = value;
    }

    public static TypedValue2<Float> ofFloat(final String key, final Float value) {
        return new FloatValue(key, value);
    }

    public static TypedValue2<Integer> ofInteger(final String key, final Integer value) {
        return new IntegerValue(key, value);
    }

    public static TypedValue2<Long> ofLong(final String key, final Long value) {
        return new LongValue(key, value);
    }

    public static TypedValue2<String> ofString(final String key, final String value) {
        return new StringValue(key, value);
    }

    /**
     * Takes a primitive that is autoboxed here, so the stored Boolean is never null, unlike the
     * other factories, which pass null through.
     */
    public static TypedValue2<Boolean> ofBoolean(final String key, final boolean value) {
        return new BooleanValue(key, value);
    }

}
