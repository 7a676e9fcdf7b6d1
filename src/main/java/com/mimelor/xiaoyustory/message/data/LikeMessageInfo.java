/*
 * Holds a response with a code, a message, an int result, a list of strings and a table of comment
 * URLs, each kept in a private field behind a getter and setter pair that stores and returns it
 * unchanged.
 */
package com.mimelor.xiaoyustory.message.data;

import java.util.List;

public class LikeMessageInfo {
    private int code;
    private String resultMessage;
    private int resultObj;
    /**
     * Resolves to the nested LikeMessageInfo.RequestUrlMap below, which shadows the package-level
     * class of the same name, so only the query, report and add URLs are reachable through this
     * field.
     */
    private RequestUrlMap requestUrlMap;
    /**
     * Null until set; no empty list is put in its place.
     */
    private List<String> resultExtObj;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public int getResultObj() {
        return resultObj;
    }

    public void setResultObj(int resultObj) {
        this.resultObj = resultObj;
    }

    public RequestUrlMap getRequestUrlMap() {
        return requestUrlMap;
    }

    public void setRequestUrlMap(RequestUrlMap requestUrlMap) {
        this.requestUrlMap = requestUrlMap;
    }

    public List<String> getResultExtObj() {
        return resultExtObj;
    }

    public void setResultExtObj(List<String> resultExtObj) {
        this.resultExtObj = resultExtObj;
    }

    /**
     * Static, so it can be created without an outer instance; its three URL fields start null.
     */
    public static class RequestUrlMap {

        private String queryCommentsUrl;
        private String reportCommentsUrl;
        private String addCommentsUrl;

        public String getQueryCommentsUrl() {
            return queryCommentsUrl;
        }

        public void setQueryCommentsUrl(String queryCommentsUrl) {
            this.queryCommentsUrl = queryCommentsUrl;
        }

        public String getReportCommentsUrl() {
            return reportCommentsUrl;
        }

        public void setReportCommentsUrl(String reportCommentsUrl) {
            this.reportCommentsUrl = reportCommentsUrl;
        }

        public String getAddCommentsUrl() {
            return addCommentsUrl;
        }

        public void setAddCommentsUrl(String addCommentsUrl) {
            this.addCommentsUrl = addCommentsUrl;
        }
    }
}
