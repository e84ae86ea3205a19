package com.quaravex.android.app.music.models.view;

/**
 * PageType enum.
 */
public enum PageType {

    /**
     * Values are matched case-sensitively, so "teaserPopup" must keep its camel case.
     */
    TILE("tile"), LIST("list"), GRID("grid"), NAVMENU("navmenu"), TEASERPOPUP("teaserPopup");

    private final String value;

    private PageType(final String value) {
        this.value = value;
    }

    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : value.equals(otherName);
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Resolves a page type based on its string value.
     *
     * @param value
     *            the value to set
     * @return the page type
     */
    public static PageType resolveFromValue(final String value) {
        // Returns null for null or an unknown value.
        for (PageType pageType : PageType.values()) {
            if (pageType.equalsName(value)) {
                return pageType;
            }
        }
        return null;
    }

}
