/*
 * Carries the outcome of a permission request as a mutable value: a granted flag, the request
 * code, and the permission names it covered.
 */
package com.quaravex.nitro.event.permissions;

import java.util.List;

public class PermissionResultEvent {

    // Attributes.
    private boolean granted;
    private int permissionRequestCode;
    private List<String> permissions;

    // Constructor.
    public PermissionResultEvent(boolean granted, int permissionRequestCode,
                                 List<String> permissions) {
        this.granted = granted;
        this.permissionRequestCode = permissionRequestCode;
        // The list reference is kept as given, not copied, so later changes made by the caller
        // show through getPermissions.
        this.permissions = permissions;
    }

    // Getters.
    public int getPermissionRequestCode() {
        return permissionRequestCode;
    }
    public List<String> getPermissions() {
        return permissions;
    }
    public boolean isGranted() {return granted;}

    // Setters.
    public void setGranted(boolean granted) {this.granted = granted;}
    public void setPermissionRequestCode(int permissionRequestCode) {
        this.permissionRequestCode = permissionRequestCode;
    }
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
