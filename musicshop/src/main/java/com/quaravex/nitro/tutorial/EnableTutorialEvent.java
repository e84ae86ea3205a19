/*
 * Immutable holder for one boolean flag, read through isEnabled.
 */
package com.quaravex.nitro.tutorial;

public class EnableTutorialEvent {

    private boolean mEnable;

    public EnableTutorialEvent(boolean enable) {
        mEnable = enable;
    }

    public boolean isEnabled() {
        return mEnable;
    }
}
