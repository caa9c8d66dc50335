/*
 * Mutable holder for one dimension value, with the flex field name in asstype and the value as
 * text in assval.
 */
package kd.fi.ai;

/**
 * 核算维度值：弹性域字段名及值
 */
public class BizAssit {
    private String asstype;
    private String assval;

    public String getAsstype() {
        return asstype;
    }

    public void setAsstype(String asstype) {
        this.asstype = asstype;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }
}
