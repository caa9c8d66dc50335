/*
 * Collects error reports in a list in the order they are added.
 */
package kd.fi.ai.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * 生成凭证的报告，按添加顺序保存
 */
public class BuildVchReporter {

    public record ErrorReport(long billId, Long templateId, VoucherCheckItem checkItem, VoucherErrLevel level,
        String message) {
    }

    private final List<ErrorReport> errorReports = new ArrayList<>();

    /**
     * The message supplier is called at once, and the record keeps the bill id, template id, check
     * item, level and the resulting text.
     */
    public void AddErrorReport(BookInfo book, String sourceBill, long billId, String entryId, Long templateId,
        VoucherCheckItem checkItem, VoucherErrLevel level, Supplier<String> message, String buildType,
        String buildVoucherType) {
        errorReports.add(new ErrorReport(billId, templateId, checkItem, level, message.get()));
    }

    public List<ErrorReport> getErrorReports() {
        return errorReports;
    }
}
