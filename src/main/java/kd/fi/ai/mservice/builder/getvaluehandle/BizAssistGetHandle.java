/*
 * Turns a voucher template's accounting-item settings into the accounting-dimension entries of one
 * voucher row. The constructor builds one AcctItemCompiler per configured item class and gathers
 * the fields they read. GetVchFldValue then walks those compilers for a source row. For each item
 * it fetches the raw value, swaps base-data references for master IDs, and formats numbers and
 * dates by dimension type. It adds one BizAssit per usable value, and values that cannot be
 * resolved or formatted are dropped and reported as warnings.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.DataType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 核算项目属性取数
 */
public class BizAssistGetHandle extends AbstractGetValueHandle<BizAssitEntry> {

    /**
     * Union of the selected fields of every compiler built in Compile, returned by getVars.
     */
    private List<IVariableMode> vars = new ArrayList<>();

    /**
     * Compilers keyed by item class; GetVchFldValue parses each key with Long.valueOf to load the
     * dimension type, so keys must be numeric IDs.
     */
    private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<>();

    /**
     * Prefix of the lookup key built in getIsNeedGetValue; with the default empty string those
     * keys begin with "-".
     */
    private String amountEntity = "";

    private VchTplBizAssists vchTplBizAssists;

    public String getAmountEntity() {
        return amountEntity;
    }

    public void setAmountEntity(String amountEntity) {
        this.amountEntity = amountEntity;
    }

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    /**
     * Compiling runs inside the constructor, so vars and the compiler map are filled as soon as
     * the handle exists.
     */
    public BizAssistGetHandle(ISingleTaskContext taskContext, VchTplBizAssists vchTplBizAssists) {
        super(taskContext);
        this.vchTplBizAssists = vchTplBizAssists;
        preCompile();
    }

    @Override
    public void Compile() {
        List<AbstractVchTplItemMap> itemList = vchTplBizAssists.getItemClassMaps();
        for (AbstractVchTplItemMap itemMap : itemList) {
            // 生成编译源
            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
            // Each compiler starts with its own empty source list; a repeated item class replaces
            // the earlier compiler in the map while its fields stay in vars.
            AcctItemCompiler itemComplier = new AcctItemCompiler(taskContext, itemMap, assSourceList, true);
            acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
            itemComplier.Compolier();
            vars.addAll(itemComplier.getSelectedFields().values());
        }

    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public BizAssitEntry GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
            DynamicObject extRow) {
        BizAssitEntry bizAssitEntry = new BizAssitEntry();
        long billid = sourceRow.getLong("id");
        for (Map.Entry<String, AcctItemCompiler> itemEntry : acctItemCompilers.entrySet()) {
            BizAssit bizAssit = new BizAssit();
            String itemKey = itemEntry.getKey();
            AcctItemCompiler itemComp = itemEntry.getValue();
            Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
            // Items whose source-bill fields are switched off for the current amount entity yield
            // no BizAssit at all.
            boolean isNeedGetValue = getIsNeedGetValue(vars, amountEntity);
            if (!isNeedGetValue) {
                continue;
            }
            AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(),
                    Long.valueOf(itemKey));
            String baseEntityKey = null;
            // Assistant-data dimensions always resolve against the assistant data detail entity;
            // other types use their own value source, which may be null and then skips the master
            // ID step.
            if (DataType.ASSISTANT.getValue().equals(asstacttype.getValueType())) {
                baseEntityKey = "bos_assistantdata_detail";
            } else {
                baseEntityKey = asstacttype.getValuesourceID();
            }
            DynamicProperty masteridProp = null;
            if (baseEntityKey != null) {
                // Entity metadata is cached in the task context, and the masterid property per
                // thread under entity key plus suffix, so repeated rows skip metadata lookups.
                MainEntityType entityType = (MainEntityType) taskContext.getBaseDateEntityTypeCache()
                        .computeIfAbsent(baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                masteridProp = (DynamicProperty) ThreadCache.get(baseEntityKey + "masteridProperty",
                        () -> entityType.getProperty("masterid"));
            }
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
            if (masteridProp != null) {
                try {
                    Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem,
                            baseEntityKey, taskContext.getBookInfo().getAcctOrgId(),
                            asstacttype.getAssistanttypeID());
                    // A non-zero Long or non-empty String master ID replaces the raw value; an
                    // empty String matches neither branch, so the raw value is kept.
                    if (masterid instanceof Long && (long) masterid != 0 || masterid instanceof String
                            && StringUtils.isNotEmpty((String) masterid)) {
                        acctItem = masterid;
                    }
                    // A null or zero master ID means the reference could not be mapped, so a
                    // warning is written with the raw value and the item is dropped.
                    if (masterid == null || masterid instanceof Long && (long) masterid == 0) {
                        // 记录异常
                        writeReport(billid, itemKey, acctItem);
                        acctItem = null;
                    }
                } catch (Exception e) { // NOSONAR
                                        // 记录异常
                    writeReport(billid, itemKey, acctItem);
                    // Any failure while loading the master ID is handled the same way: report and
                    // discard.
                    acctItem = null;
                }
            }
            // 设置核算项目字段名
            String flexField = itemComp.getFlexName();
            if (acctItem != null) {
                bizAssit.setAsstype(flexField);
                String value = acctItem.toString();
                // A value whose text is empty is skipped without a warning.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                if (DataType.NUMERICAL.getValue().equals(asstacttype.getValueType())) {
                    int percision = asstacttype.getPercision();
                    if (percision >= 0) {
                        try {
                            // Rounds half up to the configured precision, e.g. 2.345 at precision
                            // 2 gives "2.35"; a value that is not a BigDecimal throws, is reported
                            // and skipped.
                            value = ((BigDecimal) acctItem).setScale(percision, BigDecimal.ROUND_HALF_UP).toPlainString();
                        } catch (Throwable e) { // NOSONAR
                            writeReport(billid, itemKey, acctItem);
                            continue;
                        }
                    } else {
                        // 处理取数是零
                        if ("0E-10".equals(value)) {
                            // With a negative precision the value is kept as fetched, apart from
                            // this zero rewrite.
                            value = "0.0000000000";
                        }
                    }
                } else if (DataType.DATE.getValue().equals(asstacttype.getValueType())) {
                    try {
                        // Show format "1" prints the full date, any other just year and month; a
                        // value SimpleDateFormat cannot format is reported and skipped.
                        String format = "1".equals(asstacttype.getShowformat()) ? "yyyy-MM-dd" : "yyyy-MM";
                        DateFormat dateFormat = new SimpleDateFormat(format);
                        value = dateFormat.format(acctItem);
                    } catch (Throwable e) { // NOSONAR
                        writeReport(billid, itemKey, acctItem);
                        continue;
                    }
                } else {
                    // 处理取数是零
                    if ("0E-10".equals(value)) {
                        // For other types a scale-10 zero becomes just "0".
                        value = "0";
                    }
                }

                bizAssit.setAssval(value);
                bizAssitEntry.getBizAssits().add(bizAssit);
            }
        }

        return bizAssitEntry;
    }

    /**
     * 取金额字段的取值规则
     */
    private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity) {
        // Starts true, so an empty field list, or one without source-bill fields, always needs a
        // value.
        boolean result = true;
        Map<String, Boolean> isNeedGetValueByBizasst = taskContext.getIsNeedGetValueByBizasst();
        for (IVariableMode var : vars) {
            if (var instanceof SourceBillFieldMode) {
                // Joins amount entity, the extend name of the field's owning entity and the full
                // property path with "-", e.g. "e-bill-amount"; each such key must exist in the
                // task map because the Boolean is unboxed.
                String key = amountEntity + "-"
                        + ((EntityType) ((SourceBillFieldMode) var).getSourceField().getParent()).getExtendName()
                        + "-" + ((SourceBillFieldMode) var).getFullPropName();
                result = isNeedGetValueByBizasst.get(key);
                if (!result) { // 有一个字段满足一个条件，则全部取核算项目的字段，所以其中有一个false，则都为false
                    return result;
                }
            }
        }
        return result;
    }

    private void writeReport(long billid, String itemKey, Object acctItem) {
        // Adds a warning under the accounting-item check with book, source bill, row id and, when
        // set, template id; the message is passed as a lambda, so the name lookup runs only when
        // the reporter calls it.
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), billid, "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem,
                VoucherErrLevel.Warning, () -> {
                    // Dimension names are cached per thread by ID, each loaded once from the
                    // ai_asstacttype entity.
                    Map<String, String> assTypeNames = (Map<String, String>) ThreadCache.get("asstacttype_name",
                            () -> new HashMap<>(4));
                    String value = assTypeNames.computeIfAbsent(itemKey, k -> {
                        DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k),
                                "ai_asstacttype", "id,name");
                        return asst.getString("name");
                    });
                    return String.format(ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置",
                        "AsstGetHandle_0", "fi-ai-mservice"), value, acctItem);
                }, this.taskContext.getBuildType(), this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    private void preCompile() {
        // 预编译取数规则
        this.Compile();
    }

}
