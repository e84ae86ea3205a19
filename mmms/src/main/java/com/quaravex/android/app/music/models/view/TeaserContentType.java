package com.quaravex.android.app.music.models.view;

/**
 * Possible types for teasers.
 * 
 */
public enum TeaserContentType {
    
    /**
     * Track teaser type.
     */
    TRACK("track"),
    
    /**
     * Album teaser type.
     */
    ALBUM("album"),
    
    /**
     * Audio book teaser type.
     */
    AUDIO_BOOK("audiobook"),
    
    /**
     * Artist teaser type.
     */
    ARTIST("artist"),
    
    /**
     * Genre teaser type.
     */
    GENRE("genre"),
    
    /**
     * Category teaser type.
     */
    CATEGORY("category"),

    /**
     * URL teaser type.
     */
    URL("url");

    private final String value;

    private TeaserContentType(String aName) {
        value = aName;
    }
    
    /**
     * Checks whether the query string is equal to this current object.
     * 
     * @param aTypeName
     *            to compare against this object
     * @return true in case of a match, false otherwise
     */
    public boolean equalsName(String aTypeName) {
        // Unlike the other type enums, this comparison is case-sensitive with no lowercasing:
        // "url" matches URL but "URL" does not. null never matches.
        return (aTypeName != null) && value.equals(aTypeName);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Retrieves the TeaserContentType matching with the given textual type.
     * 
     * @param aTypeString
     *            the String to use to retrieve the TeaserContentType
     * @return the matching TeaserType or null if nothing matches
     */
    public static TeaserContentType resolveFromValue(String aTypeString) {
        
        // Null or unknown input returns null. TeaserPopupItemViewModel restores its contentType
        // through this method, and toString output matches exactly on the way back.
        for (TeaserContentType teaserContentType : TeaserContentType.values()) {
            if (teaserContentType.equalsName(aTypeString)) {
                return teaserContentType;
            }
        }
        
        return null;
    }
    
}
