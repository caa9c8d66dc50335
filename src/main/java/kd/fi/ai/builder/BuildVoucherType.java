/*
 * Voucher build types with integer codes; Voucher has code 0.
 */
package kd.fi.ai.builder;

/**
 * 生成凭证类型
 */
public enum BuildVoucherType {
    Voucher(0);

    private final int value;

    BuildVoucherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
