/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** Supports the compare types = and in; values are compared as text. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean match(DynamicObject row) {
        String actual = String.valueOf(row.get(property));
        if ("in".equalsIgnoreCase(cp)) {
            return ((Collection<?>) value).stream().anyMatch(v -> String.valueOf(v).equals(actual));
        }
        return String.valueOf(value).equals(actual);
    }
}
