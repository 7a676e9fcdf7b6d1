/*
 * Read-only int result and description pair, the same shape as JudgeIsRegisterData.
 */
package com.mimelor.xiaoyustory.datas.register;

public class SetPasswordDatas {
    private int result;
    private String description;

    public int getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }
}
