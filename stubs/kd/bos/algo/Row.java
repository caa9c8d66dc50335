/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Long getLong(String name) {
        return data.getLong(name);
    }

    public String getString(String name) {
        return data.getString(name);
    }
}
