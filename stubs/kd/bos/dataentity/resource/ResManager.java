/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.dataentity.resource;

/** Returns the given text; no other languages are kept. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
