/*
 * Maps each screen kind to a fixed integer code, so it can be passed or stored as a number and
 * turned back into a constant by a linear lookup.
 */
package com.quaravex.android.app.music.models.view;

public enum ActivityType
{
    ALBUM_DETAILS(1),
    ARTIST_DETAILS(2),
    SEARCH_RESULTS(3),
    CATEGORY_DETAILS(4),
    SUBSCRIPTION(5);

    private final int value;

    private ActivityType(int value)
    {
        this.value = value;
    }

    /**
     * Returns the numeric code rather than the constant name, e.g. "3" for SEARCH_RESULTS.
     */
    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Scans the constants in declaration order; an unknown code such as 0 or 6 yields null, so
     * callers must check the result.
     */
    public static ActivityType resolveFromValue(int value)
    {
        for (ActivityType i : values())
        {
            if (i.getValue() == value)
            {
                return i;
            }
        }
        return null;
    }
}
