/*
 * Stand-in for the outside library's StringUtils (not served by any registry): only the member
 * that the app calls.
 */
package co.app.common.util;

public class StringUtils {
    /** A description as plain text: markup tags dropped, surrounding whitespace trimmed. */
    public static String cleanText(String text) {
        if (text == null) return "";
        return text.replaceAll("<[^>]*>", "").trim();
    }
}
