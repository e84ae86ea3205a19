package com.quaravex.android.app.music.models.view;

/**
 * Enumerates the possible search type values.
 * 
 */
public enum SearchType {
    
    /**
     * Indicates an invalid type.
     */
    INVALID(0),
    
    /**
     * Indicates that only tracks will be returned.
     */
    TRACKS(1),
    
    /**
     * Indicates that only albums will be returned.
     */
    ALBUMS(2),
    
    /**
     * Indicates that only audiobooks will be returned.
     */
    AUDIO_BOOKS(3),
    
    /**
     * Indicates that only artists will be returned.
     */
    ARTISTS(4);
    
    private final int value;
    
    /**
     * The boxed constant arguments are unboxed into the int field.
     */
    private SearchType(Integer aValue) {
        value = aValue;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Renders the numeric code, not the constant name; TRACKS becomes "1".
        return String.valueOf(value);
    }
    
    /**
     * @return the value
     */
    public Integer getValue() {
        return value;
    }
    
    /**
     * Retrieves the search type matching with the given value.
     * 
     * @param aSearchTypeValue
     *            the int to use to retrieve the SearchType
     * @return the matching SearchType or null if nothing matches
     */
    public static SearchType resolveFromValue(int aSearchTypeValue) {
        
        for (SearchType searchType : SearchType.values()) {
            // getValue returns Integer, but comparing it with the int parameter unboxes it, so ==
            // compares numbers, not references.
            if (searchType.getValue() == aSearchTypeValue) {
                return searchType;
            }
        }
        
        // Only values outside 0 to 4 reach here. 0 resolves to INVALID, not to null.
        return null;
    }
    
}
