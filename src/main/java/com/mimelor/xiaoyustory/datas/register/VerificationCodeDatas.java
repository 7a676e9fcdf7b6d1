/*
 * Read-only int result and String resultObj, the same shape as ResponseUserInfo.
 */
package com.mimelor.xiaoyustory.datas.register;

public class VerificationCodeDatas {
    private int result;
    private String resultObj;

    public int getResult() {
        return result;
    }

    public String getResultObj() {
        return resultObj;
    }
}
