/*
 * Resolves the cash flow item ID of a voucher row from the template's cash flow settings. The
 * settings are compiled once in the constructor by source type: fixed settings become a single
 * constant or an ordered list of condition rules, mapping settings become a GetMappingBaseData
 * formula, and expression settings a plain formula. GetVchFldValue evaluates whichever form was
 * built and returns the resulting ID. Mapped and single-constant IDs are translated to the item
 * with the same number in the book's accounting organization, and each unresolved case gives 0.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 现金流量取数逻辑
 */

public class CashflowGetHandle extends FormulaGetHandle<Long> {

    /**
     * Template settings; GetVchFldValue reads the source type again to pick its branch, so it must
     * still match what cashflowCompile built.
     */
    private VchTplCashflow cashflowConfig;

    /**
     * Ordered rules used only for fixed settings with entries; each pairs a condition with a
     * one-element list holding the item ID.
     */
    private List<Tuple<IGetValueMode<Boolean>, List<Long>>> rules = new ArrayList<>();

    /**
     * Variables read by the rule conditions; filled only in the fixed-with-entries case.
     */
    private List<IVariableMode> vars = new ArrayList<>();

    public CashflowGetHandle(ISingleTaskContext taskContext, VchTplCashflow cashflowConfig) {
        super(taskContext, cashflowConfig.getSourcefield(), 0L);
        this.cashflowConfig = cashflowConfig;
        preCashflowCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        // When no rule conditions were compiled, the inherited formula's variables are reported
        // instead.
        return vars.isEmpty() ? super.getVars() : vars;
    }
    /**
     * 编译现金流量配置
     */
    public void cashflowCompile() {
        if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            List<VchTplCashflowConst> consts = cashflowConfig.getVchFixData();
            // 描述信息构建
            StringBuilder sBuilder = new StringBuilder();
            // 取常量值规则
            if (consts.isEmpty()) {
                // A constant ID of zero or less sets no value mode, leaving whatever the base
                // class holds.
                if (cashflowConfig.getConstid() > 0) {
                    this.valueMode = new ConstMode<Long>(cashflowConfig.getConstid());
                }
                description = ResManager.loadKDString("现金流量取固定值", "CashflowGetHandle_0", "fi-ai-mservice");
            } else {
                int seq = 1;
                for (VchTplCashflowConst item : consts) {
                    String dcStr = item.getCashflowConstName();
                    // A structured filter is turned into an expression against the source entity
                    // and then cleared, so the template entry is rewritten in place and holds only
                    // the expression afterwards.
                    if (item.getFilterSet().getFilterCondition() != null) {
                        item.getFilterSet()
                                .setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                        item.getFilterSet().setFilterCondition(null);
                    }
                    IGetValueMode<Boolean> condition;
                    // A blank expression matches every row, so rules after it are never reached.
                    if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                        condition = new ConstMode<Boolean>(true);
                        String logMessage = ResManager.loadKDString("第{0}条规则，无条件取现金流量{1}",
                            "CashflowGetHandle_2", "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, dcStr);
                        sBuilder.append(logMessage).append("; ");
                    } else {
                        condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                        String logMessage = ResManager.loadKDString(
                            "第{0}条规则，取值条件：{1}，满足条件取现金流量：{2}", "CashflowGetHandle_3",
                            "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                        sBuilder.append(logMessage).append("; ");
                    }
                    List<Long> list = new ArrayList<>();
                    list.add(item.getCashflowConstId());
                    Tuple<IGetValueMode<Boolean>, List<Long>> rule = new Tuple<>(condition, list);
                    rules.add(rule);
                    // Condition variables are collected so getVars exposes the fields the rules
                    // need.
                    vars.addAll(condition.getVars());
                    seq++;
                }
                description = sBuilder.toString();
            }
        } else if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            // 映射取数规则
            // getmappingbasedata('合并方存货',账号.银行账户,'科目编码',账号.银行账户2,'现金流量项目','映射方案编码')
            List<VchMainDataMapping> vchMainDatas = cashflowConfig.getVchMainDataMapping();
            if (null != vchMainDatas && !vchMainDatas.isEmpty()) {
                StringBuilder builder = new StringBuilder("GetMappingBaseData('");
                // 标记是否第一个映射因子，处理参数拼接顺序
                int row = 0;
                for (VchMainDataMapping vchMainData : vchMainDatas) {
                    // Reference fields contribute their .id path, other factors their expression
                    // key.
                    String factorEnKey = vchMainData.getFactorkey();
                    // 参照字段要取id
                    String currentBillId = vchMainData.isField() ? vchMainData.getFactorsource() + ".id"
                            : vchMainData.getExpkey();
                    // The first factor also carries the empty middle argument, the "id" result
                    // field and the mapping scheme; later factors add only key and source. With
                    // factor a (field org), factor b (expression x) and scheme M:
                    // GetMappingBaseData('a',org.id,'','id','M','b',x).
                    if (row < 1) {
                        builder.append(factorEnKey).append("',").append(currentBillId).append(",")
                                .append("'").append("','").append("id").append("','")
                                .append(cashflowConfig.getFieldmappingid()).append("'");
                    } else {
                        builder.append(",'").append(factorEnKey).append("',").append(currentBillId);
                    }
                    row++;
                }
                builder.append(")");

                this.valueMode = new FormulaMode<Long>(taskContext, builder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1",
                    "fi-ai-mservice"), formula);
            } else if (StringUtils.isNotEmpty(cashflowConfig.getExp())) { // 自由公式获取映射值，根据值反查
                StringBuilder sBuilder = new StringBuilder();
                // Maps the free expression's value back through the scheme, e.g. expression E and
                // scheme M give GetMappingBaseData("", E, "", "id", "M").
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getExp()).append(", \"\", \"")
                        .append("id").append("\", \"").append(cashflowConfig.getFieldmappingid()).append("\")");

                this.valueMode = new FormulaMode<Long>(taskContext, sBuilder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1",
                    "fi-ai-mservice"), formula);
            } else if (StringUtils.isNotEmpty(cashflowConfig.getSourcefield())) { // 参照字段获取映射值，根据值反查
                StringBuilder sBuilder = new StringBuilder();
                // Same call with the source field's id path as the value.
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSourcefield()).append(".id, \"\", \"")
                        .append("id").append("\", \"").append(cashflowConfig.getFieldmappingid()).append("\")");

                this.valueMode = new FormulaMode<Long>(taskContext, sBuilder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1",
                    "fi-ai-mservice"), formula);
            } else { // 取值规则为映射，但是无映射来源，取值为0
                // Mapping chosen but no source set, so every row gets 0.
                this.valueMode = new ConstMode<Long>(0L);
                description = ResManager.loadKDString("未设置现金流量映射来源", "CashflowGetHandle_4","fi-ai-mservice");
            }
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            // 表达式
            this.valueMode = new FormulaMode<Long>(taskContext, cashflowConfig.getExp());
            description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1",
                "fi-ai-mservice"), cashflowConfig.getDescription());
        }
    }

    /**
     * 返回值为现金流量ID
     */
    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        // Mapping and single-constant settings share this path: the base evaluation yields an item
        // ID from the template, which is then translated to the accounting organization.
        if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())
                || ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype()) && cashflowConfig.getVchFixData().isEmpty()
                        )) { // 取值规则为映射，或取值规则为固定且固定值为空
            Long cashflowitem = 0L;
            // 取到的ID转为核算组织下的现金流量ID
            Object fldValue = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            // Null or blank text gives 0; any other result is cast to Long, so the compiled mode
            // must produce a Long here.
            if (null == fldValue || (fldValue instanceof String && StringUtils.isBlank(fldValue))) {
                cashflowitem = 0L;
            } else {
                cashflowitem = getValueForID((Long) fldValue);
            }

            return cashflowitem;
        } else if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype())
                && !cashflowConfig.getVchFixData().isEmpty()) {
            // 要求按照配置的顺序匹配
            for (Tuple<IGetValueMode<Boolean>, List<Long>> ruleItem : rules) {
                // 已获取的值为条件，条件为空视为true
                if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                    // Rules are tried in configured order and the first match wins; its ID is
                    // returned as configured, without translation to the accounting organization.
                    return ruleItem.item2.get(0);
                }
            }
            // 未获得现金流量项，返回0
            return 0L;
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {    //表达式
            // The formula result is treated as an item number and looked up in the accounting
            // organization; no result or no matching item gives 0.
            Object number = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            long cashId = 0;
            if (number != null && StringUtils.isNotEmpty(number.toString())) {
                CashFlowItem cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(),
                        String.valueOf(number), acctOrgID);
                if (cfi != null) {
                    cashId = cfi.getId();
                }
            }

            return cashId;
        } else {
            return 0L;
        }
    }

    /**
     * 获取补充现金流量
     */
    public Long GetVchSuppCFValue() {
        // Returns the configured supplementary ID unchanged; the result of getValueForID is
        // discarded, though the call fills the per-task number cache for that ID.
        if (cashflowConfig.getSuppcfitemid() != 0L) {
            getValueForID(cashflowConfig.getSuppcfitemid());
        }
        return cashflowConfig.getSuppcfitemid();
    }

    /**
     * 根据现金流量ID取编码，再按核算组织取对应的现金流量ID
     */
    private Long getValueForID(long cashitemId) {
        // Zero stands for no item and skips both lookups.
        if(cashitemId == 0){
            return 0L;
        }
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        // Numbers are cached per task by item ID; for an item that no longer exists the function
        // returns null, which computeIfAbsent does not store, so the query repeats on the next
        // call.
        String cfNum = (String) taskContext.getCfItemNumberCache().computeIfAbsent(cashitemId, k -> {
            DynamicObject cashitem = QueryServiceHelper.queryOne("gl_cashflowitem", "number",
                    new QFilter("id", "=", cashitemId).toArray());
            if (cashitem != null) {
                return cashitem.getString("number");
            }
            return null;
        });
        CashFlowItem cfi = null;
        if (cfNum != null) { // 可能引用到已经删除的
            // E.g. an item numbered CF01 resolves to the item numbered CF01 in the accounting
            // organization, and to 0 if that organization has none.
            cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), cfNum, acctOrgID);
        }
        return cfi == null ? 0L : cfi.getId();
    }

    /**
     * Called only from the constructor, after the base class is set up.
     */
    private void preCashflowCompile() {
        // 预编译取数规则
        this.cashflowCompile();
    }
}
