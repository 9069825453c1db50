package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for an empty text or one of white space alone. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** The first index at or after start where str stands in text, or -1. */
    public static int indexOf(CharSequence text, String str, int start, boolean ignoreCase) {
        if (!ignoreCase && text instanceof String) {
            return ((String) text).indexOf(str, start);
        }
        for (int i = Math.max(start, 0); i <= text.length() - str.length(); i++) {
            if (text.toString().regionMatches(ignoreCase, i, str, 0, str.length())) return i;
        }
        return -1;
    }
}
