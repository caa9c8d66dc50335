/*
 * Wraps a FormulaMode<Object> and turns its result into a Boolean, reporting the formula's own
 * variables as its variables.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 条件取数：结果为true才满足，null或其他值视为false
 */
public class ConditionMode implements IGetValueMode<Boolean> {
    private final FormulaMode<Object> formula;

    public ConditionMode(ISingleTaskContext taskContext, String expression) {
        this.formula = new FormulaMode<>(taskContext, expression);
    }

    @Override
    public Boolean GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
        DynamicObject extRow) {
        // For "amount > 100", a row with amount 150.505 gives TRUE and one with 20 gives FALSE.
        return Boolean.TRUE.equals(formula.GetValue(fldProperties, sourceRow, extRow));
    }

    @Override
    public List<IVariableMode> getVars() {
        return formula.getVars();
    }
}
