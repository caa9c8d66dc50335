/*
 * Voucher template reduced to its id, held by the task context.
 */
package kd.fi.ai;

/**
 * 凭证模板
 */
public class VchTemplate {
    private final long id;

    public VchTemplate(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
