/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    /**
     * selectFields is ignored and whole rows come back, where the platform loads only listed
     * fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return SaveServiceHelper.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> rows = SaveServiceHelper.query(entityName, new QFilter("id", "=", pk).toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }
}
