/*
 * Holds a single Spanned; fromHtml builds one from an HTML string through Utils.fromHtml.
 */
package com.quaravex.nitro.tools;

import android.text.Spanned;

public class SpannedText {
    private final Spanned spanned;

    public SpannedText(Spanned s) {
        this.spanned = s;
    }

    public static SpannedText fromHtml(String source) {
        Spanned spanned = Utils.fromHtml(source);
        return new SpannedText(spanned);
    }

    public Spanned getSpanned() {
        return spanned;
    }
}
