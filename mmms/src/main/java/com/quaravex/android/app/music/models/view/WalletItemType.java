/*
 * Lists wallet item kinds, each paired with a lower-case string that toString returns and
 * resolveFromValue matches against input in any letter case.
 */
package com.quaravex.android.app.music.models.view;

import java.util.Locale;

public enum WalletItemType {

    TRACK("track"),
    ALBUM("album"),
    AUDIO_BOOK("audiobook"),
    AUDIO_BOOK_CHAPTER("audiobook_chapter");

    private final String value;

    WalletItemType(String value) {
        this.value = value;
    }

    /**
     * Lower-cases the input with the root locale before comparing. A null input never matches.
     */
    public boolean equalsName(String otherName) {
        return otherName != null && value.equals(otherName.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static WalletItemType resolveFromValue(String value){
        for (WalletItemType singleType : WalletItemType.values()) {
            if (singleType.equalsName(value)) return singleType;
        }
        // Unknown or null input falls through to null; "AudioBook" resolves to AUDIO_BOOK.
        return null;
    }
}
