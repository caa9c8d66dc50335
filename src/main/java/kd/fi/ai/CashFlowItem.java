/*
 * Immutable id of one gl_cashflowitem row, as BaseDataLoader builds it from a query result.
 */
package kd.fi.ai;

/**
 * 现金流量项目
 */
public class CashFlowItem {
    private final long id;

    public CashFlowItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
