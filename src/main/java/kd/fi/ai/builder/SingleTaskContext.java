/*
 * Holds the state of one voucher build task. The book, source entity type, template and build type
 * are fixed at construction, while the build context and three maps are created empty for each
 * task. Getters return the live maps, so entries a caller puts in, such as the example's
 * isNeedGetValueByBizasst flags, are seen by later readers. The source bill name is derived from
 * the source entity type on each call.
 */
package kd.fi.ai.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.VchTemplate;

/**
 * 单个生成凭证任务的上下文，由调用方填写
 */
public class SingleTaskContext implements ISingleTaskContext {
    private final BuildVchContext buildVchContext = new BuildVchContext();
    /**
     * Entity types keyed by name, empty until callers fill the map.
     */
    private final Map<String, EntityType> baseDateEntityTypeCache = new HashMap<>();
    /**
     * Per-field flags; the example sets customer.id and amount to true before building its
     * handles.
     */
    private final Map<String, Boolean> isNeedGetValueByBizasst = new HashMap<>();
    /**
     * Cash flow item cache keyed by id with untyped values, starting empty.
     */
    private final Map<Long, Object> cfItemNumberCache = new HashMap<>();
    private final BookInfo bookInfo;
    private final MainEntityType srcEntityType;
    private final VchTemplate template;
    private final String buildType;

    public SingleTaskContext(BookInfo bookInfo, MainEntityType srcEntityType, VchTemplate template,
        String buildType) {
        this.bookInfo = bookInfo;
        this.srcEntityType = srcEntityType;
        this.template = template;
        this.buildType = buildType;
    }

    @Override
    public BuildVchContext getBuildVchContext() {
        return buildVchContext;
    }

    @Override
    public Map<String, EntityType> getBaseDateEntityTypeCache() {
        return baseDateEntityTypeCache;
    }

    @Override
    public BookInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public Map<String, Boolean> getIsNeedGetValueByBizasst() {
        return isNeedGetValueByBizasst;
    }

    @Override
    public String getSourceBill() {
        // Read through srcEntityType, so a null source entity type makes this throw
        // NullPointerException.
        return srcEntityType.getExtendName();
    }

    @Override
    public VchTemplate getTemplate() {
        return template;
    }

    @Override
    public String getBuildType() {
        return buildType;
    }

    @Override
    public Map<Long, Object> getCfItemNumberCache() {
        return cfItemNumberCache;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
