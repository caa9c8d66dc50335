/*
 * Read-only view of one ai_asstacttype row: each getter reads one named field of the wrapped
 * DynamicObject, as BaseDataLoader selects them.
 */
package kd.fi.ai;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算维度类型，取自ai_asstacttype
 */
public class AsstactType {
    private final DynamicObject data;

    public AsstactType(DynamicObject data) {
        this.data = data;
    }

    public String getValueType() {
        return data.getString("valuetype");
    }

    public String getValuesourceID() {
        return data.getString("valuesource");
    }

    public long getAssistanttypeID() {
        return data.getLong("assistanttype");
    }

    /**
     * The stored value is read as a long and cast to int, so values outside the int range wrap.
     */
    public int getPercision() {
        return (int) data.getLong("percision");
    }

    public String getShowformat() {
        return data.getString("showformat");
    }

    public String getFlexfield() {
        return data.getString("flexfield");
    }
}
