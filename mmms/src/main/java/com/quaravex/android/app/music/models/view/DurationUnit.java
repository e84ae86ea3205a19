/*
 * Lists the time units used for durations. Each has a lowercase name and a plurals resource for
 * its localized label, and resolveFromValue turns a name back into a constant regardless of letter
 * case.
 */
package com.quaravex.android.app.music.models.view;

import com.quaravex.android.app.music.R;

import java.util.Locale;

public enum DurationUnit
{
    DAILY("daily", R.plurals.durationUnit_daily),
    MINUTES("minutes", R.plurals.durationUnit_minutes),
    DAYS("days", R.plurals.durationUnit_days),
    MONTHS("months", R.plurals.durationUnit_months),
    YEARS("years", R.plurals.durationUnit_years);

    /**
     * The lowercase name that toString returns and equalsName compares against.
     */
    private final String name;
    private final int localizedNameResId;

    private DurationUnit(String name, int localizedNameResId)
    {
        this.name = name;
        this.localizedNameResId = localizedNameResId;
    }

    public int getLocalizedNameResId()
    {
        return localizedNameResId;
    }

    /**
     * The input is lowercased with the root locale before comparing, so "DAYS" matches DAYS. A
     * null input never matches.
     */
    public boolean equalsName(String name)
    {
        return ((name == null) ? false : this.name.equals(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Returns the first constant whose name matches ignoring case. Null or unknown input, such as
     * "weeks", yields null.
     */
    public static DurationUnit resolveFromValue(String name)
    {
        for (DurationUnit i : values())
        {
            if (i.equalsName(name))
            {
                return i;
            }
        }

        return null;
    }
}
