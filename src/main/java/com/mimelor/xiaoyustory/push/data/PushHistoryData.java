/*
 * Reply wrapper for the push history: an integer result code and the PushResult payload.
 */
package com.mimelor.xiaoyustory.push.data;

public class PushHistoryData {
    private int result;
    private PushResult resultObj;

    public int getResult() {
        return result;
    }

    public PushResult getResultObj() {
        return resultObj;
    }
}
