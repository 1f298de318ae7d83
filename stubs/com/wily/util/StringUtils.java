/* Stands in for the Introscope agent API: written from the extension's calls, not the agent's code. */
package com.wily.util;

public class StringUtils {
    private StringUtils() {
    }

    /** Replaces every occurrence of target in text. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }
}
