/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A structured filter: rows of field, compare operator and value, all to hold. */
public class FilterCondition {
    private final List<Object[]> rows = new ArrayList<>();

    public FilterCondition add(String field, String compare, Object value) {
        rows.add(new Object[] {field, compare, value});
        return this;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
