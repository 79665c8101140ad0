/*
 * Holds one string helper that drops a trailing slash.
 */
package com.prirero.android.helpers;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Drops one trailing "/", so "http://node/" gives "http://node"; null stays null.
     */
    public static String removeLastSlash(String text) {
        if (text != null && text.endsWith("/")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }
}
