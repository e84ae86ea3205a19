/*
 * Immutable event carrying a string id, with an int form taken from the id's hash code.
 */
package com.quaravex.nitro.model;

public final class NavigationEvent {
	
    private final String id;
    
    public NavigationEvent(String ident) {
    	id = ident;
    }
    
    public String getId() {
        return id;
    }
    
    public int getIdAsInt(){
    	return id.hashCode();
    }
}
