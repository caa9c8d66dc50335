/*
 * Holds one entry's dimension values in a mutable list that callers fill through the getter.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证分录的核算维度
 */
public class BizAssitEntry {
    private final List<BizAssit> bizAssits = new ArrayList<>();

    public List<BizAssit> getBizAssits() {
        return bizAssits;
    }
}
