/*
 * Payload of the push history reply: a counts number and the mesList of CustomPushInfo entries.
 */
package com.mimelor.xiaoyustory.push.data;

import java.util.List;

public class PushResult {
    private int counts;
    private List<CustomPushInfo> mesList;

    public int getCounts() {
        return counts;
    }

    public List<CustomPushInfo> getMesList() {
        return mesList;
    }
}
