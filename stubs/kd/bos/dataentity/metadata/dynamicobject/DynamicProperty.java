/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.EntityType;

public class DynamicProperty {
    private final String name;
    private final EntityType parent;

    public DynamicProperty(String name, EntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public EntityType getParent() {
        return parent;
    }
}
