/*
 * Builds a small HTML page that shows a message in a bundled font, size, line height and
 * background color. It also treats blank HTML strings and the literal text "null" as empty.
 */
package com.quaravex.nitro.tools;

import android.text.TextUtils;

public class HtmlUtils {

    static {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Returns true for null, for "" and for the four-character text "null", which can appear when
     * a null value has been turned into a string.
     */
    public static boolean isNullOrEmpty(String htmlContent) {
        return TextUtils.isEmpty(htmlContent) || "null".equals(htmlContent);
    }

    public static String buildHtml(String message, String fontPath, String fontSize, String lineSpacing, String bgColor) {
        String htmlTemplate = "<style type=\"text/css\">" +
                "@font-face {" +
                " font-family: font_name;" +
                " src: url(\"file:///android_asset/font_path\")" +
                " } " +
                "div {" +
                " font-family: font_name;" +
                " font-size: font_sizepx;" +
                " line-height: line_spacingpx;" +
                " } " +
                "</style>" +
                "<body style=\"background-color: background_color\"><div>message</div></body>";
        // fontPath must contain ".ttf" after its last '/', or substring throws. For example,
        // "fonts/Roboto.ttf" gives start 6 and end 12, so the font name is "Roboto".
        int fontNameStart = fontPath.lastIndexOf('/') + 1;
        int fontNameEnd = fontPath.lastIndexOf(".ttf");
        String fontName = fontPath.substring(fontNameStart, fontNameEnd);

        // The placeholders are swapped in a fixed order, with the message last, so message text is
        // never scanned for placeholder words. With fontSize "16", "font_sizepx" becomes "16px".
        return htmlTemplate.replaceAll("font_name", fontName)
                .replaceAll("font_path", fontPath)
                .replaceAll("font_size", fontSize)
                .replaceAll("line_spacing", lineSpacing)
                .replaceAll("background_color", bgColor)
                // literal replacement so '$' or '\' in the message are kept as text
                .replace("message", message);
    }
}
