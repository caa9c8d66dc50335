/*
 * Checks how BizAssistGetHandle turns a receivable bill row into auxiliary dimensions keyed by
 * each assistant type's flex field. setUp resets the shared store, marks three source paths as
 * wanted, saves four assistant types and a customer, and maps types 101 and 102 to template items.
 * dimensions() runs the handle on a built row and returns a flex-field-to-value map, and warnings
 * are read from the context's reporter.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.BizAssit;
import kd.fi.ai.VchTemplate;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.BookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.SingleTaskContext;

class BizAssistGetHandleTest {
    private SingleTaskContext context;
    /**
     * JUnit 5 builds a new instance for each test by default, so items added by one test don't
     * reach the next, unlike the static STORE.
     */
    private final VchTplBizAssists template = new VchTplBizAssists();

    @BeforeEach
    void setUp() {
        // Without this, rows left by earlier tests, such as the raised precision, would still be
        // found.
        SaveServiceHelper.STORE.clear();
        EntityMetadataCache.register(new MainEntityType("bd_customer", "number", "id", "masterid"));
        MainEntityType bill = new MainEntityType("ar_finarbill", "billno", "customer", "amount", "bizdate");
        context = new SingleTaskContext(new BookInfo(100L, BuildVoucherType.Voucher), bill, new VchTemplate(7L), "");
        for (String field : new String[] {"customer.id", "amount", "bizdate"}) {
            // switchedOffItemGivesNothing sets the amount key to false and expects that dimension
            // to vanish.
            context.getIsNeedGetValueByBizasst().put("-ar_finarbill-" + field, true);
        }
        SaveServiceHelper.save(new DynamicObject[] {
            asstType(101L, "客户", "0", "f1").set("valuesource", "bd_customer"),
            asstType(102L, "金额", "2", "f2").set("percision", 2),
            asstType(103L, "日期", "3", "f3").set("showformat", "1"),
            asstType(104L, "月份", "3", "f4").set("showformat", "2"),
            new DynamicObject("bd_customer").set("id", 11L).set("masterid", 10L)});
        template.getItemClassMaps().add(new AbstractVchTplItemMap("101", "customer.id"));
        template.getItemClassMaps().add(new AbstractVchTplItemMap("102", "amount"));
    }

    private static DynamicObject asstType(long id, String name, String valueType, String flexField) {
        return new DynamicObject("ai_asstacttype").set("id", id).set("name", name).set("valuetype", valueType)
            .set("flexfield", flexField);
    }

    private Map<String, String> dimensions(long customerId, Object amount) {
        DynamicObject row = new DynamicObject("ar_finarbill").set("id", 1L).set("amount", amount)
            .set("customer", new DynamicObject("bd_customer").set("id", customerId))
            .set("bizdate", new GregorianCalendar(2026, 11, 5).getTime());
        // Collectors.toMap throws on a repeated flex field or a null value.
        return new BizAssistGetHandle(context, template).GetVchFldValue(new HashMap<>(), row, null).getBizAssits()
            .stream().collect(Collectors.toMap(BizAssit::getAsstype, BizAssit::getAssval));
    }

    @Test
    void givesOneDimensionPerValue() {
        template.getItemClassMaps().add(new AbstractVchTplItemMap("103", "bizdate"));
        // Customer id 11 gives "10", its stored masterid; 2.345 at precision 2 gives "2.35", so a
        // half rounds up; calendar month 11 is December.
        assertEquals(Map.of("f1", "10", "f2", "2.35", "f3", "2026-12-05"), dimensions(11L, new BigDecimal("2.345")));
        assertTrue(context.getBuildVchContext().getReporter().getErrorReports().isEmpty());
    }

    @Test
    void unknownReferenceIsWarnedAndDropped() {
        // Customer 99 is not stored, so its dimension is dropped while the amount still comes
        // through, and the warning names the type and the id in brackets.
        assertEquals(Map.of("f2", "2.35"), dimensions(99L, new BigDecimal("2.345")));
        String message = context.getBuildVchContext().getReporter().getErrorReports().get(0).message();
        assertTrue(message.contains("[客户]") && message.contains("[99]"), message);
    }

    @Test
    void zeroAtHighPrecisionIsPlainDigits() {
        // Index 1 is type 102, since save appends rows in the given order.
        SaveServiceHelper.STORE.get("ai_asstacttype").get(1).set("percision", 8);
        // Plain digits, not the "0E-8" that BigDecimal.toString gives for zero at scale 8.
        assertEquals("0.00000000", dimensions(11L, BigDecimal.ZERO).get("f2"));
    }

    @Test
    void monthFormatAndUnformattableValue() {
        template.getItemClassMaps().add(new AbstractVchTplItemMap("104", "bizdate"));
        // "n/a" cannot be formatted as an amount, so f2 is dropped with a warning, while type 104
        // shows only year and month.
        assertEquals(Map.of("f1", "10", "f4", "2026-12"), dimensions(11L, "n/a"));
        assertTrue(context.getBuildVchContext().getReporter().getErrorReports().get(0).message().contains("[金额]"));
    }

    @Test
    void switchedOffItemGivesNothing() {
        context.getIsNeedGetValueByBizasst().put("-ar_finarbill-amount", false);
        assertEquals(Map.of("f1", "10"), dimensions(11L, new BigDecimal("2.345")));
    }
}
