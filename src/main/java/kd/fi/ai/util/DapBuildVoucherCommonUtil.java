/*
 * Helpers that split a set into chunks of a fixed size and read an entity's bill number field name
 * from metadata.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

/**
 * 生成凭证公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * 按size拆分集合
     */
    public static <T> List<Set<T>> splitSet(Set<T> set, int size) {
        List<Set<T>> result = new ArrayList<>();
        Set<T> part = new HashSet<>();
        for (T item : set) {
            // A chunk is closed only when another item arrives, so 4001 items with size 2000 give
            // chunks of 2000, 2000 and 1, with no empty chunk at the end.
            if (part.size() == size) {
                result.add(part);
                part = new HashSet<>();
            }
            part.add(item);
        }
        // Empty input returns an empty list rather than one empty set.
        if (!part.isEmpty()) {
            result.add(part);
        }
        return result;
    }

    /**
     * 取单据编号字段名
     */
    public static String getBillNoFormBill(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey).getBillNo();
    }
}
