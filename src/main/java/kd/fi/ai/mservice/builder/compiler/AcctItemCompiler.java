/*
 * Prepares one dimension setting for value lookup. Compolier parses the setting's value expression
 * into a FormulaGetHandle, records each expression variable under its full dotted name and loads
 * the dimension type to get its flex field name. Until Compolier runs, getGetItemHandle and
 * getFlexName return null and getSelectedFields returns an empty map, so it must be called first.
 * The constructor stores only the task context and the item map.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 核算维度编译：取值表达式、引用字段及弹性域字段名
 */
public class AcctItemCompiler {
    private ISingleTaskContext taskContext;
    private AbstractVchTplItemMap itemMap;
    private FormulaGetHandle<Object> getItemHandle;
    private Map<String, IVariableMode> selectedFields = new HashMap<>();
    private String flexName;

    public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap,
        List<VchTplAsstDimFactorSource> sources, boolean isBizAssist) {
        this.taskContext = taskContext;
        this.itemMap = itemMap;
    }

    public void Compolier() {
        // A null default means a blank expression gives a handle with no mode, which yields null
        // and no variables.
        getItemHandle = new FormulaGetHandle<>(taskContext, itemMap.getValueExp(), null);
        for (IVariableMode var : getItemHandle.getVars()) {
            // The cast holds because FormulaMode creates only SourceBillFieldMode variables; a
            // repeated full name overwrites its earlier entry.
            selectedFields.put(((SourceBillFieldMode) var).getFullPropName(), var);
        }
        // Long.valueOf throws NumberFormatException for a non-numeric item class; for type 101 in
        // the example the flex name is f0001.
        flexName = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(),
            Long.valueOf(itemMap.getItemClass())).getFlexfield();
    }

    public Map<String, IVariableMode> getSelectedFields() {
        return selectedFields;
    }

    public FormulaGetHandle<Object> getGetItemHandle() {
        return getItemHandle;
    }

    public String getFlexName() {
        return flexName;
    }
}
