package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * This enumeration defines all possible search suggestion types.
 * 
 */
public enum SearchSuggestionType {
    /**
     * Artist suggestion type.
     */
    ARTIST("artist"),
    
    /**
     * Album suggestion type.
     */
    ALBUM("album"),
    
    /**
     * Track suggestion type.
     */
    TRACK("track"),
    
    /**
     * Audio book suggestion type.
     */
    AUDIO_BOOK("audiobook");
    
    private final String value;
    
    private SearchSuggestionType(String aName) {
        value = aName;
    }
    
    /**
     * Checks whether the query string is equal to this current object.
     * 
     * @param aTypeName to compare against this object
     * @return true in case of a match, false otherwise
     */
    public boolean equalsName(String aTypeName) {
        // Only the input is lowercased, so "AudioBook" matches AUDIO_BOOK. "audio_book" does not
        // match, because the stored value has no underscore.
        return (aTypeName == null) ? false : value.equals(aTypeName
                .toLowerCase(Locale.ROOT));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Retrieves the SearchSuggestionType matching with the given string.
     * 
     * @param aTypeString the String to use to retrieve the SearchSuggestionType
     * @return the matching SearchSuggestionType or null if nothing matches
     */
    public static SearchSuggestionType resolveFromValue(String aTypeString) {
        
        // Linear scan over the constants. null and unrecognised strings fall through to the null
        // result, which callers must handle.
        for (SearchSuggestionType searchSuggestionType : SearchSuggestionType
                .values()) {
            if (searchSuggestionType.equalsName(aTypeString)) {
                return searchSuggestionType;
            }
        }
        
        return null;
    }
}
