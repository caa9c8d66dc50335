/*
 * Parses a JEXL expression once and records each referenced variable path as a field of the task's
 * source entity type. It evaluates the script per row through a context that reads names from the
 * source row and falls back to the extension row. Unknown names do not raise errors, because has
 * always answers true and the engine is non-strict. GetMappingBaseData, callable from expressions
 * without a prefix, returns a field of the target of the first ai_mappingdata row of a scheme
 * whose key-value pairs match.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 公式取数：JEXL表达式，变量先取源单行，再取扩展行
 */
public class FormulaMode<T> implements IGetValueMode<T> {
    /**
     * Functions without a namespace, such as GetMappingBaseData, are the static methods of this class.
     */
    private static final JexlEngine JEXL = new JexlBuilder()
        .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*",
            "kd.fi.ai.mservice.builder.getvaluemode.*"))
        .namespaces(Collections.singletonMap(null, FormulaMode.class)).strict(false).collectMode(2).create();

    /**
     * Parsed once in the constructor and reused for every row.
     */
    private final JexlScript script;
    private final List<IVariableMode> vars = new ArrayList<>();

    public FormulaMode(ISingleTaskContext taskContext, String expression) {
        // JEXL throws on a syntax error here, so a bad expression fails when the mode is built and
        // not for each row.
        this.script = JEXL.createScript(expression);
        // Each variable comes back as its path of names, for example [customer, id] for
        // customer.id. The first name picks the source property and the joined path is the full
        // name.
        for (List<String> path : script.getVariables()) {
            vars.add(new SourceBillFieldMode(taskContext.getSrcEntityType().getProperty(path.get(0)),
                String.join(".", path)));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // A new context per call binds name lookups to this call's pair of rows.
        return (T) script.execute(new JexlContext() {
            @Override
            public Object get(String name) {
                Object value = sourceRow.get(name);
                // A null on the source row, whether stored or missing, falls through to the
                // extension row: amount missing on sourceRow but 5 on extRow gives 5. When extRow
                // is null, the null stays.
                return value == null && extRow != null ? extRow.get(name) : value;
            }

            @Override
            public void set(String name, Object value) {
                // Assignments in the expression write into the source row passed in.
                sourceRow.set(name, value);
            }

            @Override
            public boolean has(String name) {
                // Every name counts as defined, so an unknown variable reads as null instead of
                // raising an error.
                return true;
            }
        });
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    /**
     * 映射取数：GetMappingBaseData(key1, value1, '', resultField, scheme, key2, value2, ...)。
     * 映射方案scheme下各key的值（按文本比较，key为空则任一字段）都相等的映射行，取其目标的resultField，无则null
     */
    public static Object GetMappingBaseData(Object... args) {
        // args[4] is the scheme. At least five arguments are needed, since index 4 is read before
        // any check, and the first matching row in load order wins.
        for (DynamicObject row : BusinessDataServiceHelper.load("ai_mappingdata", "*",
            new QFilter("scheme", "=", args[4]).toArray())) {
            // The first key-value pair is args[0] and args[1]; any further pairs start at index 5.
            boolean matched = isMatched(row, args[0], args[1]);
            // Pairs are read from index 5 in steps of 2 while i + 1 < length, so a trailing key
            // with no value is skipped: 9 arguments check (5,6) and (7,8). The loop stops at the
            // first mismatch.
            for (int i = 5; matched && i + 1 < args.length; i += 2) {
                matched = isMatched(row, args[i], args[i + 1]);
            }
            if (matched) {
                // The target is cast to DynamicObject and its field named by args[3] is returned,
                // for example 501 for resultField id on the example's scheme M row.
                return ((DynamicObject) row.get("target")).get(String.valueOf(args[3]));
            }
        }
        return null;
    }

    private static boolean isMatched(DynamicObject row, Object key, Object value) {
        // Values compare as text, so a Long 1 and the string "1" both match a stored 1, and a null
        // value becomes "null".
        String text = String.valueOf(value);
        // An empty key matches when any field value of the row has that text.
        if ("".equals(key)) {
            return row.getValues().values().stream().anyMatch(v -> text.equals(String.valueOf(v)));
        }
        return text.equals(row.getString(String.valueOf(key)));
    }
}
