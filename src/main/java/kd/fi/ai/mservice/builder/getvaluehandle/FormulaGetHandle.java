/*
 * Wraps the formula in a FormulaMode when the text is not blank, and otherwise returns the default
 * value and reports no variables. The constructor compiles at once, so a formula assigned later
 * takes effect only after Compile is called again.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 公式取数逻辑：无公式时取默认值
 */
public class FormulaGetHandle<T> extends AbstractGetValueHandle<T> {

    /**
     * Null when the formula is blank; getVars and GetVchFldValue both check for this.
     */
    protected IGetValueMode<T> valueMode;

    protected String description;

    protected String formula;

    private T defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        super(taskContext);
        this.formula = formula;
        this.defaultValue = defaultValue;
        // Compile is overridable and runs from the constructor, so an override runs before the
        // subclass's own fields are initialised.
        this.Compile();
    }

    @Override
    public void Compile() {
        // A blank formula leaves valueMode null.
        if (!StringUtils.isBlank(formula)) {
            valueMode = new FormulaMode<T>(taskContext, formula);
        }
    }

    @Override
    public List<IVariableMode> getVars() {
        // A new empty list on each call when there is no mode.
        return valueMode == null ? new ArrayList<>() : valueMode.getVars();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
        DynamicObject extRow) {
        // With a blank formula and default 0, every row yields 0 whatever its contents.
        return valueMode == null ? defaultValue : valueMode.GetValue(fldProperties, sourceRow, extRow);
    }
}
