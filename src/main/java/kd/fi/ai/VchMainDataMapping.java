/*
 * Immutable description of one mapping factor: the key it fills in a mapping row and where its
 * value comes from.
 */
package kd.fi.ai;

/**
 * 映射因子：字段因子取factorsource.id，否则取表达式expkey
 */
public class VchMainDataMapping {
    private final String factorkey;
    /**
     * True when the value comes from the source field named by factorsource, and false when expkey
     * holds an expression; the example passes true, org and a null expkey.
     */
    private final boolean field;
    private final String factorsource;
    private final String expkey;

    public VchMainDataMapping(String factorkey, boolean field, String factorsource, String expkey) {
        this.factorkey = factorkey;
        this.field = field;
        this.factorsource = factorsource;
        this.expkey = expkey;
    }

    public String getFactorkey() {
        return factorkey;
    }

    public boolean isField() {
        return field;
    }

    public String getFactorsource() {
        return factorsource;
    }

    public String getExpkey() {
        return expkey;
    }
}
