/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
