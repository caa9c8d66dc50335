/*
 * Immutable book data for one build task: the accounting org id and the voucher build type; the
 * example uses org 100.
 */
package kd.fi.ai.builder;

/**
 * 账簿信息
 */
public class BookInfo {
    private final long acctOrgId;
    private final BuildVoucherType buildVoucherType;

    public BookInfo(long acctOrgId, BuildVoucherType buildVoucherType) {
        this.acctOrgId = acctOrgId;
        this.buildVoucherType = buildVoucherType;
    }

    public long getAcctOrgId() {
        return acctOrgId;
    }

    public BuildVoucherType getBuildVoucherType() {
        return buildVoucherType;
    }
}
