/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getExtendName(), type);
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.get(entityName);
    }
}
