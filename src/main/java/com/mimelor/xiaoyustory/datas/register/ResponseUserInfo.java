/*
 * Read-only pair of an int result and resultObj, which in this class is a plain String.
 */
package com.mimelor.xiaoyustory.datas.register;

public class ResponseUserInfo {
    private int result;
    private String resultObj;

    public int getResult() {
        return result;
    }

    public String getResultObj() {
        return resultObj;
    }
}
