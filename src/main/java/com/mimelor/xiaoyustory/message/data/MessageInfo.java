/*
 * Read-only reply for a message page: a status code, a RequestUrlMap, and a ResultObj holding a
 * list of MessageDatas with a totalCount, all set by reflection-based parsing.
 */
package com.mimelor.xiaoyustory.message.data;

import java.util.List;

public class MessageInfo {
    private int code;
    private ResultObj resultObj;
    private RequestUrlMap requestUrlMap;

    public int getCode() {
        return code;
    }

    public ResultObj getResultObj() {
        return resultObj;
    }

    public RequestUrlMap getRequestUrlMap() {
        return requestUrlMap;
    }

    public static class ResultObj {
        private List<MessageDatas> datas;
        private int totalCount;

        public List<MessageDatas> getDatas() {
            return datas;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
