/*
 * Static base-data lookups for voucher building: a dimension type by id, a base record's master
 * id, and a cash flow item by number and org. The last two return null when their query finds no
 * row, and otherwise return or wrap the single row found.
 */
package kd.fi.ai.mservice.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.BuildVchContext;

/**
 * 基础资料加载
 */
public class BaseDataLoader {

    public static AsstactType loadBizAsstactType(BuildVchContext buildContext, Long id) {
        // Selects exactly the fields AsstactType reads; for id 101 in the example the flex field
        // is f0001.
        return new AsstactType(BusinessDataServiceHelper.loadSingleFromCache(id, "ai_asstacttype",
            "id,name,valuetype,valuesource,assistanttype,percision,showformat,flexfield"));
    }

    /**
     * 取基础资料的masterid；辅助资料还须属于该辅助资料类型。无则返回null
     */
    public static Object loadAcctItemMasterID(BuildVchContext buildContext, Object value, String baseEntityKey,
        long acctOrgId, long assistantTypeId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", value));
        // Assistant data details must also belong to the given group, so an id from another group
        // yields null.
        if ("bos_assistantdata_detail".equals(baseEntityKey)) {
            filters.add(new QFilter("group", "=", assistantTypeId));
        }
        // Example: bd_customer id 11 gives masterid 10, while id 99 has no row and gives null.
        DynamicObject row = QueryServiceHelper.queryOne(baseEntityKey, "masterid", filters.toArray(new QFilter[0]));
        return row == null ? null : row.get("masterid");
    }

    public static CashFlowItem loadCashflowItemByNumAndOrg(BuildVchContext buildContext, String number, long orgId) {
        // Numbers repeat across orgs, so the org filter picks one: CF01 is id 501 in org 1 and id
        // 601 in org 100.
        DynamicObject row = QueryServiceHelper.queryOne("gl_cashflowitem", "id",
            new QFilter[] {new QFilter("number", "=", number), new QFilter("org", "=", orgId)});
        return row == null ? null : new CashFlowItem(row.getLong("id"));
    }
}
