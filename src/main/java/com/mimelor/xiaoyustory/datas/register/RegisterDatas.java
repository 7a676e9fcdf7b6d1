/*
 * Read-only reply made of an int result, a description and a nested ResultObj that holds two URL
 * strings.
 */
package com.mimelor.xiaoyustory.datas.register;

public class RegisterDatas {
    private int result;
    private String description;
    private ResultObj resultObj;

    public int getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    public ResultObj getResultObj() {
        return resultObj;
    }

    /**
     * Static nested, so it needs no enclosing RegisterDatas instance; getResultObj returns null if
     * none was set.
     */
    public static class ResultObj {
        private String setPasswordForMKCURL;
        private String updateCustomerAccountURL;

        public String getSetPasswordForMKCURL() {
            return setPasswordForMKCURL;
        }

        public String getUpdateCustomerAccountURL() {
            return updateCustomerAccountURL;
        }
    }
}
