/*
 * Checks which cash-flow item id CashflowGetHandle picks for a bill row under the source types
 * fix, mapping and exp. setUp stores items CF01 and CF02 in orgs 1 and 100, plus one mapping
 * record under scheme M that points orgkey 1 and cfkey CF02 at item 502. The book id is 100, and
 * every nonzero expected result is the org-100 item with the chosen number; 0 means no item was
 * found.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTemplate;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.builder.BookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.SingleTaskContext;

class CashflowGetHandleTest {
    private SingleTaskContext context;
    private final VchTplCashflow config = new VchTplCashflow();

    @BeforeEach
    void setUp() {
        SaveServiceHelper.STORE.clear();
        MainEntityType bill = new MainEntityType("ar_finarbill", "billno", "amount", "org", "cfnumber");
        context = new SingleTaskContext(new BookInfo(100L, BuildVoucherType.Voucher), bill, new VchTemplate(7L), "");
        // 501 and 502 are in org 1, 601 and 602 in org 100.
        SaveServiceHelper.save(new DynamicObject[] {item(501L, "CF01", 1L), item(601L, "CF01", 100L),
            item(502L, "CF02", 1L), item(602L, "CF02", 100L),
            new DynamicObject("ai_mappingdata").set("scheme", "M").set("orgkey", 1L).set("cfkey", "CF02")
                .set("target", new DynamicObject("gl_cashflowitem").set("id", 502L))});
    }

    private static DynamicObject item(long id, String number, long org) {
        return new DynamicObject("gl_cashflowitem").set("id", id).set("number", number).set("org", org);
    }

    private Long cashflow(int amount, String orgNumber, String cfNumber) {
        DynamicObject row = new DynamicObject("ar_finarbill").set("id", 1L).set("amount", new BigDecimal(amount))
            .set("org", new DynamicObject("bos_org").set("id", 1L).set("number", orgNumber)).set("cfnumber", cfNumber);
        return new CashflowGetHandle(context, config).GetVchFldValue(new HashMap<>(), row, null);
    }

    @Test
    void fixedConstantIsTheSameNumberedItemOfTheBookOrg() {
        config.setSourcetype("fix");
        config.setConstid(501L);
        config.setSuppcfitemid(9L);
        // 501 is CF01 in org 1, so the result is 601, CF01 in the book's org 100; the
        // supplementary item comes back as set.
        assertEquals(601L, cashflow(0, "A", null));
        assertEquals(9L, new CashflowGetHandle(context, config).GetVchSuppCFValue());
    }

    @Test
    void firstRuleThatHoldsGivesItsItem() {
        config.setSourcetype("fix");
        VchTplCashflowConst structured = new VchTplCashflowConst("B", 802L);
        structured.getFilterSet().setFilterCondition(new FilterCondition().add("amount", ">", 100)
            .add("org.number", "==", "A"));
        config.getVchFixData().add(new VchTplCashflowConst("A", 801L));
        config.getVchFixData().get(0).getFilterSet().setExpression("amount > 200");
        config.getVchFixData().add(structured);
        // 250 meets both rules, yet the first listed wins; 150 fails "amount > 200" and falls to
        // the structured rule.
        assertEquals(801L, cashflow(250, "A", null));
        assertEquals(802L, cashflow(150, "A", null));
        // Evaluating the rule has replaced its structured filter with the equivalent expression
        // and cleared the condition.
        assertEquals("amount > 100 && org.number == 'A'", structured.getFilterSet().getExpression());
        assertNull(structured.getFilterSet().getFilterCondition());
        // Org B fails the second rule and no rule is left, so 0.
        assertEquals(0L, cashflow(150, "B", null));
        config.getVchFixData().add(new VchTplCashflowConst("C", 803L));
        // A rule with neither expression nor condition holds for any row.
        assertEquals(803L, cashflow(150, "B", null));
    }

    @Test
    void mappingByFactorsExpressionOrSourceField() {
        config.setSourcetype("mapping");
        config.setFieldmappingid("M");
        // With no source field, expression or factors, the mapping scheme alone gives nothing.
        assertEquals(0L, cashflow(0, "A", "CF02"));
        config.setSourcefield("org");
        assertEquals(602L, cashflow(0, "A", "CF02"));
        config.setExp("cfnumber");
        assertEquals(602L, cashflow(0, "A", "CF02"));
        // orgkey is matched against the row's org and cfkey against cfnumber; a CF01 row misses
        // the record's CF02 key and gives 0.
        config.getVchMainDataMapping().add(new VchMainDataMapping("orgkey", true, "org", null));
        config.getVchMainDataMapping().add(new VchMainDataMapping("cfkey", false, null, "cfnumber"));
        assertEquals(602L, cashflow(0, "A", "CF02"));
        assertEquals(0L, cashflow(0, "A", "CF01"));
    }

    @Test
    void expressionGivesItemNumberOfTheBookOrg() {
        config.setSourcetype("exp");
        config.setExp("cfnumber");
        assertEquals(602L, cashflow(0, "A", "CF02"));
        // CF09 names no stored item, so 0.
        assertEquals(0L, cashflow(0, "A", "CF09"));
    }
}
