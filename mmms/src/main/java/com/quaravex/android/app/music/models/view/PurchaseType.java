package com.quaravex.android.app.music.models.view;

import java.util.Locale;

/**
 * Possible types of charge.
 * 
 */
public enum PurchaseType {
    
    /**
     * A purchased object, its price will be debited from account.
     */
    PURCHASE("purchase"),
    
    /**
     * Object is subscribed for usage, billing will occur later.
     */
    USAGE("usage");
    
    private final String value;
    
    private PurchaseType(String aName) {
        value = aName;
    }
    
    /**
     * Checks whether the query string is equal to this current object.
     * 
     * @param aTypeName to compare against this object
     * @return true in case of a match, false otherwise
     */
    public boolean equalsName(String aTypeName) {
        // The input is lowercased with the default locale before an exact comparison, so
        // "PURCHASE" and "Purchase" both match the lowercase stored value. null never matches.
        return (aTypeName == null) ? false : value.equals(aTypeName
                .toLowerCase(Locale.getDefault()));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Retrieves the PurchaseType matching with the given string.
     * 
     * @param aTypeString the String to use to retrieve the PurchaseType
     * @return the matching PurchaseType or null if nothing matches
     */
    public static PurchaseType resolveFromValue(String aTypeString) {
        
        // Returns the first match in declaration order, or null for null or unknown input.
        for (PurchaseType purchaseType : PurchaseType.values()) {
            if (purchaseType.equalsName(aTypeString)) {
                return purchaseType;
            }
        }
        
        return null;
    }
    
}
