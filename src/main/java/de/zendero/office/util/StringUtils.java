/*
 * True for null, or for text that is empty after trimming whitespace.
 */
package de.zendero.office.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || "".equals(text.trim());
    }
}
