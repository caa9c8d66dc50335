/*
 * One expression variable: the source property named by its first path element, and the full
 * dotted path, which AcctItemCompiler uses as its map key.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 源单字段变量，如org.id：字段org，全名org.id
 */
public class SourceBillFieldMode implements IVariableMode {
    private final DynamicProperty sourceField;
    private final String fullPropName;

    public SourceBillFieldMode(DynamicProperty sourceField, String fullPropName) {
        this.sourceField = sourceField;
        this.fullPropName = fullPropName;
    }

    public DynamicProperty getSourceField() {
        return sourceField;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
