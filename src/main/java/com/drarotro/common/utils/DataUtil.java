package com.drarotro.common.utils;

/**
 * Text helpers for comparing values read on documents.
 */
public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Keeps letters, digits, dots and single spaces, so that values typed or read differently compare in one form.
     * Null stays null.
     */
    public static String cleanWithDotString(final String pText) {
        if (pText == null) {
            return null;
        }
        return pText.replaceAll("\\s+", " ").replaceAll("[^\\p{L}\\p{N}. ]", "").replaceAll(" {2,}", " ");
    }
}
