/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** One lock table for all instances, keyed by [groupId, entityKey, dataObjId]. */
public class DataMutex implements Closeable {
    public static final Map<List<String>, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static List<String> key(Map<String, Object> param) {
        return List.of(String.valueOf(param.get("groupId")), String.valueOf(param.get("entityKey")),
            String.valueOf(param.get("dataObjId")));
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            Map<String, String> info = Map.of("userid", String.valueOf(RequestContext.get().getCurrUserId()),
                "lockedTime", String.valueOf(System.currentTimeMillis()));
            result.put(String.valueOf(param.get("dataObjId")), LOCKS.putIfAbsent(key(param), info) == null);
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            result.put(String.valueOf(param.get("dataObjId")), LOCKS.remove(key(param)) != null);
        }
        return result;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(List.of(groupId, entityKey, dataObjId));
    }

    @Override
    public void close() throws IOException {
    }
}
