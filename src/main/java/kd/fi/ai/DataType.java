/*
 * Maps dimension value kinds to the text codes stored in ai_asstacttype.valuetype, read through
 * getValue.
 */
package kd.fi.ai;

/**
 * 核算维度值类型，对应ai_asstacttype.valuetype
 */
public enum DataType {
    ASSISTANT("1"), NUMERICAL("2"), DATE("3");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
