/*
 * Tells whether a character sequence is null or has no characters; whitespace-only text counts as
 * not empty.
 */
package cnc.cad.netmaster.utils;

/**
 * String checks used by JsonUtils.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
