/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType {
    private final String extendName;
    private final Map<String, DynamicProperty> properties = new HashMap<>();

    public EntityType(String extendName, String... propertyNames) {
        this.extendName = extendName;
        for (String name : propertyNames) {
            properties.put(name, new DynamicProperty(name, this));
        }
    }

    public String getExtendName() {
        return extendName;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }
}
