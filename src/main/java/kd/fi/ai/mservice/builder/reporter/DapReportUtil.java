/*
 * Builds one report row per bill with the same message, voucher info and extra info on each. The
 * bill number is read from the field that entity metadata names as the bill number field. All rows
 * go to the store in a single save call.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 生成凭证报告
 */
public class DapReportUtil {

    /**
     * Saves one ai_dapreport row per bill, with the bill's id and number.
     */
    public static void saveReport(String entityKey, DynamicObject[] bills, String message, String voucherInfo,
        String extInfo) {
        // Looked up once per call: billno for ar_finarbill as registered in the example and tests.
        String billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey);
        DynamicObject[] reports = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            reports[i] = new DynamicObject("ai_dapreport").set("entitykey", entityKey)
                .set("billid", bills[i].getLong("id")).set("billno", bills[i].getString(billNoField))
                .set("message", message).set("voucherinfo", voucherInfo).set("extinfo", extInfo);
        }
        // One save for all rows; an empty bills array saves an empty array.
        SaveServiceHelper.save(reports);
    }
}
