package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * Price type enum.
 */
public enum PriceType {

    MONEY("money"), //
    CREDIT("credit");

    private final String value;

    private PriceType(final String value) {
        this.value = value;
    }

    /**
     * The other name is lower-cased with the root locale before comparing, so "MONEY" also
     * matches.
     */
    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : value.equals(otherName.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Resolves a price type based on its string value.
     *
     * @param value
     *            the value to set
     * @return the price type
     */
    public static PriceType resolveFromValue(final String value) {
        // Returns null for null or an unknown value.
        for (PriceType priceType : PriceType.values()) {
            if (priceType.equalsName(value)) {
                return priceType;
            }
        }
        return null;
    }
}
