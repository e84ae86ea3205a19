/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.quaravex.android.app.music;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.android.app.music.permission.C2D_MESSAGE";
    }
}
