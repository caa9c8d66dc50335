/*
 * Checks the value modes built from formula text against a bill type with org and remark, in a
 * context with no book or template.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.SingleTaskContext;

class FormulaModeTest {
    private final MainEntityType bill = new MainEntityType("ar_finarbill", "billno", "org", "remark");
    private final SingleTaskContext context = new SingleTaskContext(null, bill, null, "");

    @Test
    void conditionYieldingNullIsFalse() {
        // The row has no remark, so the formula yields null, which the condition treats as false.
        assertFalse(new ConditionMode(context, "remark").GetValue(null, new DynamicObject("ar_finarbill"), null));
    }

    @Test
    void variablesAreSourceFieldsWithTheirPath() {
        SourceBillFieldMode var = (SourceBillFieldMode) new FormulaMode<Object>(context, "org.id + 1").getVars().get(0);
        // The variable holds the bill type's own org property object, with the full path org.id
        // kept beside it.
        assertSame(bill.getProperty("org"), var.getSourceField());
        assertEquals("org.id", var.getFullPropName());
    }

    @Test
    void readsTheExtRowWhenTheSourceRowLacksTheField() {
        DynamicObject ext = new DynamicObject("ext").set("remark", "x");
        // Row "s" lacks remark, so the value comes from the ext row.
        assertEquals("x", new FormulaMode<Object>(context, "remark").GetValue(null, new DynamicObject("s"), ext));
    }
}
