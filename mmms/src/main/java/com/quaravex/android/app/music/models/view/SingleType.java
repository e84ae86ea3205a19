package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * Type of a single.
 * 
 */
public enum SingleType {
    
    /**
     * Track type.
     */
    TRACK("track"),
    
    /**
     * Album type.
     */
    ALBUM("album"),
    
    /**
     * Audio book type.
     */
    AUDIO_BOOK("audiobook"),
    
    /**
     * Audio book chapter type.
     */
    AUDIO_BOOK_CHAPTER("audiobook_chapter"),
    
    /**
     * Artist type.
     */
    ARTIST("artist"),
    
    /**
     * Teaser type.
     */
    TEASER("teaser");
    
    private final String value;
    
    private SingleType(String aName) {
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
        // The input is lowercased with the root locale before the exact comparison, so
        // "Audiobook_Chapter" matches AUDIO_BOOK_CHAPTER. null never matches.
        return (aTypeName != null)
                && value.equals(aTypeName.toLowerCase(Locale.ROOT));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Retrieves the single type matching with the given textual type.
     * 
     * @param aTypeString
     *            the String to use to retrieve the SingleType
     * @return the matching SingleType or null if nothing matches
     */
    public static SingleType resolveFromValue(String aTypeString) {
        
        // Returns the first matching constant in declaration order, or null for null or unknown
        // strings.
        for (SingleType singleType : SingleType.values()) {
            if (singleType.equalsName(aTypeString)) {
                return singleType;
            }
        }
        
        return null;
    }
    
}
