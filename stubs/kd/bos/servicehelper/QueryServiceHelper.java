/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {
    /**
     * selectFields and orderBys are ignored, so rows come unsorted in save order, unlike the
     * platform.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return new DataSet(SaveServiceHelper.query(entityName, filters).stream().map(Row::new)
            .collect(Collectors.toList()));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = SaveServiceHelper.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
