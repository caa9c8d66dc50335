/*
 * Pairs a dimension type id, kept as text and parsed with Long.valueOf by AcctItemCompiler, with
 * the expression that yields the dimension's value.
 */
package kd.fi.ai;

/**
 * 凭证模板核算维度设置：维度类型ID及取值表达式
 */
public class AbstractVchTplItemMap {
    private final String itemClass;
    private final String valueExp;

    public AbstractVchTplItemMap(String itemClass, String valueExp) {
        this.itemClass = itemClass;
        this.valueExp = valueExp;
    }

    public String getItemClass() {
        return itemClass;
    }

    public String getValueExp() {
        return valueExp;
    }
}
