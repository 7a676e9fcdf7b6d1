/*
 * Read-only reply to an order request: an integer result code and a recordId string.
 */
package com.mimelor.xiaoyustory.pay;

public class PayOrderResult {
    private int result;
    private String recordId;

    public int getResult() {
        return result;
    }

    public String getRecordId() {
        return recordId;
    }
}
