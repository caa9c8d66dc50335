/*
 * Pairs a named cash flow item id with a filter that decides when the rule applies. The filter
 * starts empty and is filled through getFilterSet, as the example does with an expression.
 */
package kd.fi.ai;

import kd.bos.entity.filter.FilterSet;

/**
 * 现金流量固定值规则：条件及现金流量项目
 */
public class VchTplCashflowConst {
    private final String cashflowConstName;
    private final long cashflowConstId;
    /**
     * Each rule gets its own FilterSet, so setting one rule's expression leaves the others
     * unchanged.
     */
    private final FilterSet filterSet = new FilterSet();

    public VchTplCashflowConst(String cashflowConstName, long cashflowConstId) {
        this.cashflowConstName = cashflowConstName;
        this.cashflowConstId = cashflowConstId;
    }

    public String getCashflowConstName() {
        return cashflowConstName;
    }

    public long getCashflowConstId() {
        return cashflowConstId;
    }

    public FilterSet getFilterSet() {
        return filterSet;
    }
}
