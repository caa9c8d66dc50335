/*
 * Base for handles that turn a compiled rule into one voucher field value. Subclasses compile
 * their rule, list the source variables it reads and evaluate it for a source row and an optional
 * extension row. All of them share the task context kept here.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证字段取数逻辑基类
 */
public abstract class AbstractGetValueHandle<T> {

    protected ISingleTaskContext taskContext;

    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract void Compile();

    public abstract List<IVariableMode> getVars();

    /**
     * The example passes an empty property map and a null extension row.
     */
    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
        DynamicObject extRow);
}
