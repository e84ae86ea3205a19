package com.quaravex.nitro.model;

/**
 * Content types of the different suggestions, each flagged whether its binary-size is reliable.
 */
public enum SearchSuggestionContentType {
    /**
     * Only GAME is flagged as having a reliable binary size.
     */
    GAME(true), ONLINE_GAME(false), CLOUD_GAME(false), VIDEOCOLLECTION(
            false), FULL_LENGTH_VIDEO(false), FULL_LENGTH_MOVIE(false), ARTIST(
            false), FULL_TRACK_MUSIC(false), ALBUM(false), AUDIO_BOOK(false);

    private boolean mIsBinarySizeReliable;

    SearchSuggestionContentType(final boolean isBinarySizeReliable) {
        this.mIsBinarySizeReliable = isBinarySizeReliable;
    }

    /**
     * Returns the enum-value for String-representation.
     *
     * @param pName the searched string.
     * @return the search-suggestion-content-type-enum.
     */
    public static SearchSuggestionContentType valueFor(final String pName) {
        // Exact, case-sensitive match against the constant name. An unknown or null name returns
        // null instead of throwing as valueOf does.
        for (final SearchSuggestionContentType type : values()) {
            if (type.name().equals(pName)) {
                return type;
            }
        }
        return null;
    }
}
