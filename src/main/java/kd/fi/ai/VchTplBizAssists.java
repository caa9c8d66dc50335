/*
 * Holds a template's dimension settings, one item map per dimension, in a mutable list that
 * callers add to.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板核算维度
 */
public class VchTplBizAssists {
    private final List<AbstractVchTplItemMap> itemClassMaps = new ArrayList<>();

    public List<AbstractVchTplItemMap> getItemClassMaps() {
        return itemClassMaps;
    }
}
