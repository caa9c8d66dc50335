package kd.fi.ai.builder;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.VchTemplate;

/**
 * 单个生成凭证任务的上下文
 */
public interface ISingleTaskContext {

    BuildVchContext getBuildVchContext();

    Map<String, EntityType> getBaseDateEntityTypeCache();

    BookInfo getBookInfo();

    /**
     * Keys are amount entity, extend name of the field's entity and field path joined by "-".
     */
    Map<String, Boolean> getIsNeedGetValueByBizasst();

    String getSourceBill();

    VchTemplate getTemplate();

    String getBuildType();

    Map<Long, Object> getCfItemNumberCache();

    MainEntityType getSrcEntityType();
}
