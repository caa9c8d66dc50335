/*
 * Mutable cash flow settings of a voucher template, where sourcetype chooses which of the other
 * fields matter. The example fills vchFixData for "fix", and fieldmappingid with
 * vchMainDataMapping for "mapping". Both lists are created empty with the object and are never
 * replaced, so callers change only their contents through the getters.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板现金流量设置，sourcetype为fix、mapping或exp
 */
public class VchTplCashflow {
    /**
     * Left null until set; the example uses "fix" and "mapping".
     */
    private String sourcetype;
    private String sourcefield;
    private String exp;
    private String description;
    /**
     * Mapping scheme id; the example sets M, the scheme value of its saved ai_mappingdata row.
     */
    private String fieldmappingid;
    /**
     * Primitive ids, so an unset value reads as 0 rather than null.
     */
    private long constid;
    private long suppcfitemid;
    /**
     * Rules are kept in insertion order; the example adds the filtered rule before the unfiltered
     * one.
     */
    private final List<VchTplCashflowConst> vchFixData = new ArrayList<>();
    private final List<VchMainDataMapping> vchMainDataMapping = new ArrayList<>();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFieldmappingid() {
        return fieldmappingid;
    }

    public void setFieldmappingid(String fieldmappingid) {
        this.fieldmappingid = fieldmappingid;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public long getSuppcfitemid() {
        return suppcfitemid;
    }

    public void setSuppcfitemid(long suppcfitemid) {
        this.suppcfitemid = suppcfitemid;
    }

    public List<VchTplCashflowConst> getVchFixData() {
        return vchFixData;
    }

    public List<VchMainDataMapping> getVchMainDataMapping() {
        return vchMainDataMapping;
    }
}
