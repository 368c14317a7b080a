/*
 * Null-tolerant string helpers: case changes that use the Finnish locale for single characters and
 * lowercasing, blank and empty checks, and number parsing that returns a sentinel instead of
 * throwing.
 */
package app.util;

import fi.solrato.mobiili.android.main.PoTeApp;

public final class StringUtils {

    public static String capitalize(String s) {
        if (null == s) {
            return null;
        }
        int length = s.length();
        switch (length) {
            case 0:
                return "";
            case 1:
                return s.toUpperCase(PoTeApp.FINNISH);
            default:
                // Only the first character changes, so hELLO becomes HELLO, while toSentenceCase
                // below gives Hello.
                return Character.toTitleCase(s.charAt(0)) + s.substring(1);
        }
    }

    public static String toSentenceCase(String s) {
        if (null == s) {
            return null;
        }
        int length = s.length();
        switch (length) {
            case 0:
                return "";
            case 1:
                return s.toUpperCase(PoTeApp.FINNISH);
            default:
                return Character.toTitleCase(s.charAt(0)) + s.substring(1).toLowerCase(PoTeApp.FINNISH);
        }
    }

    public static boolean isNotBlank(String toCheck) {
        return toCheck != null && toCheck.trim().length() > 0;
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static float parseFloatSafe(String data) {
        // NaN signals text that is not a float.
        float output = Float.NaN;
        try {
            output = Float.parseFloat(data);
        } catch (NumberFormatException ignored) {
        }
        return output;
    }

    public static int parseIntSafe(String value) {
        int i = Integer.MIN_VALUE;
        try {
            // Cuts at the first dot, so 12.7 gives 12 and -3.9 gives -3. Null, .5 or other
            // non-integer text returns Integer.MIN_VALUE because Integer.parseInt throws
            // NumberFormatException.
            if (value != null && value.contains(".")) {
                value = value.substring(0, value.indexOf('.'));
            }

            i = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return i;
    }
}
