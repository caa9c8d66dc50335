/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The in-memory store: rows by entity name. */
public class SaveServiceHelper {
    public static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    /**
     * Only appends in memory: saving one row twice stores it twice, where the platform updates the
     * existing record.
     */
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            STORE.computeIfAbsent(row.getEntityName(), k -> new ArrayList<>()).add(row);
        }
    }

    public static List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : STORE.getOrDefault(entityName, new ArrayList<>())) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.match(row))) {
                result.add(row);
            }
        }
        return result;
    }
}
