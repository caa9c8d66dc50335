/*
 * Registers the bill and customer entity types and saves sample users, bills, customers, dimension
 * types, cash flow items and one mapping row. It then uses MutexRequireUtil to lock bill ids 1 to
 * 4 while bills 3 and 4 are already held by user 2. It prints the ids it got and the saved
 * ai_dapreport rows, releases those ids and locks them again. Next it builds one SingleTaskContext
 * for accounting org 100 and template 7. For two source rows it prints the dimensions from
 * BizAssistGetHandle and the cash flow item from CashflowGetHandle under a fixed-rule setting and
 * a mapping setting, and it prints the reporter's warnings last.
 */
package kd.fi.ai.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.BizAssit;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTemplate;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.builder.BookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.SingleTaskContext;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CashflowGetHandle;

/**
 * Example: puts a little data into the platform stand-in, then locks bills and gets the accounting
 * dimensions and cash flow items of two source rows.
 */
public class VoucherExample {
    /**
     * One key serves as the registered source entity type, the type of the saved bills and the
     * entity key of the locks.
     */
    private static final String BILL = "ar_finarbill";

    public static void main(String[] args) {
        // The expressions and factors below read only customer, amount and org, so these fields
        // must stay in the type.
        MainEntityType bill = new MainEntityType(BILL, "billno", "customer", "amount", "org");
        EntityMetadataCache.register(bill);
        // Customer 11 is saved with masterid 10, and customer 99, used for the second row, has no
        // saved row.
        EntityMetadataCache.register(new MainEntityType("bd_customer", "number", "id", "masterid"));
        // Flexfields f0001 and f0002 become the flex names AcctItemCompiler gives for types 101
        // and 102. Number CF01 exists as id 501 in org 1 and as id 601 in org 100, and the scheme
        // M mapping row with orgkey 1 targets item 501.
        SaveServiceHelper.save(new DynamicObject[] {
            new DynamicObject("bos_user").set("id", 2L).set("name", "Lee"),
            new DynamicObject(BILL).set("id", 3L).set("billno", "AR-3"),
            new DynamicObject(BILL).set("id", 4L).set("billno", "AR-4"),
            new DynamicObject("bd_customer").set("id", 11L).set("masterid", 10L),
            new DynamicObject("ai_asstacttype").set("id", 101L).set("name", "客户").set("valuetype", "0")
                .set("valuesource", "bd_customer").set("flexfield", "f0001"),
            new DynamicObject("ai_asstacttype").set("id", 102L).set("name", "金额").set("valuetype", "2")
                .set("percision", 2).set("flexfield", "f0002"),
            new DynamicObject("gl_cashflowitem").set("id", 501L).set("number", "CF01").set("org", 1L),
            new DynamicObject("gl_cashflowitem").set("id", 601L).set("number", "CF01").set("org", 100L),
            new DynamicObject("ai_mappingdata").set("scheme", "M").set("orgkey", 1L)
                .set("target", new DynamicObject("gl_cashflowitem").set("id", 501L))});

        // Locks: user 2 holds bill 3 since just now and bill 4 since 61 minutes ago.
        RequestContext.get().setCurrUserId(1L);
        // Lock times are epoch milliseconds as text: 61 * 60 * 1000 = 3,660,000 ms makes bill 4's
        // lock 61 minutes old. The tests expect a lock of that age to be taken over and a 5-minute
        // one to stay held.
        long now = System.currentTimeMillis();
        // Lock keys are the group, the entity key and the bill id as text, with the same group the
        // tests use.
        DataMutex.LOCKS.put(List.of("buildvoucherservice", BILL, "3"),
            Map.of("userid", "2", "lockedTime", String.valueOf(now)));
        DataMutex.LOCKS.put(List.of("buildvoucherservice", BILL, "4"),
            Map.of("userid", "2", "lockedTime", String.valueOf(now - 61 * 60 * 1000)));
        // Ids 1 and 2 are free, bill 3 is held recently and bill 4 is held by a stale lock, so the
        // printed set and the reports show how each case is handled.
        Set<Long> locked = MutexRequireUtil.requireMutex(BILL, Set.of(1L, 2L, 3L, 4L));
        System.out.println("locked: " + locked);
        // Prints every ai_dapreport row in the in-memory store by bill number and message.
        for (DynamicObject report : SaveServiceHelper.STORE.get("ai_dapreport")) {
            System.out.println("report " + report.getString("billno") + ": " + report.getString("message"));
        }
        // Releases exactly the ids this user got, so the next call can take them again.
        MutexRequireUtil.batchRelease(BILL, locked);
        System.out.println("after release, locked again: " + MutexRequireUtil.requireMutex(BILL, locked));

        // The source entity type is the registered bill, so FormulaMode resolves expression
        // variables against its properties, and the build type is empty text.
        SingleTaskContext context = new SingleTaskContext(new BookInfo(100L, BuildVoucherType.Voucher), bill,
            new VchTemplate(7L), "");
        // Keys join the amount entity, the field entity's extend name and the field path with '-';
        // the amount entity part is left empty here, hence the leading '-'.
        context.getIsNeedGetValueByBizasst().put("-" + BILL + "-customer.id", true);
        context.getIsNeedGetValueByBizasst().put("-" + BILL + "-amount", true);
        VchTplBizAssists bizAssists = new VchTplBizAssists();
        // Type 101 takes its value from customer.id and type 102 from amount; AcctItemCompiler
        // parses each expression and loads the type's flex field.
        bizAssists.getItemClassMaps().add(new AbstractVchTplItemMap("101", "customer.id"));
        bizAssists.getItemClassMaps().add(new AbstractVchTplItemMap("102", "amount"));
        BizAssistGetHandle bizAssistHandle = new BizAssistGetHandle(context, bizAssists);

        // The first fixed rule has filter "amount > 100" and item 701, and the second has no
        // expression and item 702. Row 11 (amount 150.505) passes the first filter and row 99
        // (amount 20) does not.
        VchTplCashflow rules = new VchTplCashflow();
        rules.setSourcetype("fix");
        rules.getVchFixData().add(new VchTplCashflowConst("大额", 701L));
        rules.getVchFixData().get(0).getFilterSet().setExpression("amount > 100");
        rules.getVchFixData().add(new VchTplCashflowConst("其他", 702L));
        // Scheme M with one field factor, orgkey, taken from the row's org. Row 11's org 1 equals
        // the saved mapping row's orgkey and row 99's org 2 does not.
        VchTplCashflow mapping = new VchTplCashflow();
        mapping.setSourcetype("mapping");
        mapping.setFieldmappingid("M");
        mapping.getVchMainDataMapping().add(new VchMainDataMapping("orgkey", true, "org", null));

        // Each row's id equals its customer id: customer 11 is saved, is in org 1 and has amount
        // 150.505, while customer 99 is not saved, is in org 2 and has amount 20.
        for (long customer : new long[] {11L, 99L}) {
            DynamicObject row = new DynamicObject(BILL).set("id", customer).set("amount", new BigDecimal(customer == 11L ? "150.505" : "20"))
                .set("customer", new DynamicObject("bd_customer").set("id", customer))
                .set("org", new DynamicObject("bos_org").set("id", customer == 11L ? 1L : 2L));
            System.out.print("row " + customer + " dimensions:");
            // An empty field-property map and a null extension row are passed, so FormulaMode
            // reads variables from the source row only.
            for (BizAssit assist : bizAssistHandle.GetVchFldValue(new HashMap<>(), row, null).getBizAssits()) {
                System.out.print(" " + assist.getAsstype() + "=" + assist.getAssval());
            }
            System.out.println();
            // A new CashflowGetHandle is built for each setting and row, with the same task
            // context.
            System.out.println("row " + customer + " cash flow by rules: "
                + new CashflowGetHandle(context, rules).GetVchFldValue(new HashMap<>(), row, null)
                + ", by mapping: " + new CashflowGetHandle(context, mapping).GetVchFldValue(new HashMap<>(), row, null));
        }
        // The reporter keeps reports in the order they were added.
        context.getBuildVchContext().getReporter().getErrorReports()
            .forEach(r -> System.out.println("warning: " + r.message()));
    }
}
