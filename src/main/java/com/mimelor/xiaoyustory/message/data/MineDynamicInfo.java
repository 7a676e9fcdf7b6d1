/*
 * Models a paged response: the outer holder keeps a code, a message, an int extra and a ResultObj
 * page, and ResultObj wraps a list of DynamicDatas with its paging counters. Each value sits in a
 * private field behind a getter and setter pair that stores and returns it unchanged, so nothing
 * here checks or derives one value from another. The nested RequestUrlMap is a separate table of
 * eight comment and dynamic URLs that no field of this class holds.
 */
package com.mimelor.xiaoyustory.message.data;

import java.util.List;

public class MineDynamicInfo {
    private int code = 0;
    private String resultMessage = null;
    /**
     * Unlike the other fields this one has no initializer, but as an object reference it still
     * starts null, so getResultObj returns null until setResultObj runs.
     */
    private ResultObj resultObj;
    private int resultExtObj = 0;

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

    public ResultObj getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObj resultObj) {
        this.resultObj = resultObj;
    }

    public int getResultExtObj() {
        return resultExtObj;
    }

    public void setResultExtObj(int resultExtObj) {
        this.resultExtObj = resultExtObj;
    }

    /**
     * Static nested class, named MineDynamicInfo.ResultObj from outside; it can be created without
     * an outer instance.
     */
    public static class ResultObj {
        /**
         * Starts null, so getDatas returns null rather than an empty list until setDatas is
         * called.
         */
        private List<DynamicDatas> datas = null;
        /**
         * The paging counters are independent: setting totalCount 45 and pageSize 20 leaves
         * totalPages at whatever was last set, 0 by default, not 3; start is likewise not computed
         * from pageNo and pageSize.
         */
        private int totalCount = 0;
        private int pageSize = 0;
        private int pageNo = 0;
        private int start = 0;
        private int totalPages = 0;

        public List<DynamicDatas> getDatas() {
            return datas;
        }

        public void setDatas(List<DynamicDatas> datas) {
            this.datas = datas;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNo() {
            return pageNo;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }
    }

    /**
     * Inside this class the simple name RequestUrlMap means this nested type, shadowing the
     * package-level class; from outside it is MineDynamicInfo.RequestUrlMap, a different type that
     * cannot be passed where the package-level one is expected.
     */
    public static class RequestUrlMap {

        private String queryCommentsUrl = null;
        private String getCommentByIdUrl = null;
        private String deleteCommentsUrl = null;
        private String deleteDynamincUrl = null;
        private String updateDynamincUrl = null;
        private String reportCommentsUrl = null;
        private String addCommentsUrl = null;
        private String likeCommentsUrl = null;

        public String getQueryCommentsUrl() {
            return queryCommentsUrl;
        }

        public void setQueryCommentsUrl(String queryCommentsUrl) {
            this.queryCommentsUrl = queryCommentsUrl;
        }

        /**
         * Follows JavaBeans naming for a property called getCommentByIdUrl, hence the doubled get
         * prefix; renaming the method changes that property name.
         */
        public String getGetCommentByIdUrl() {
            return getCommentByIdUrl;
        }

        public void setGetCommentByIdUrl(String getCommentByIdUrl) {
            this.getCommentByIdUrl = getCommentByIdUrl;
        }

        public String getDeleteCommentsUrl() {
            return deleteCommentsUrl;
        }

        public void setDeleteCommentsUrl(String deleteCommentsUrl) {
            this.deleteCommentsUrl = deleteCommentsUrl;
        }

        public String getDeleteDynamincUrl() {
            return deleteDynamincUrl;
        }

        public void setDeleteDynamincUrl(String deleteDynamincUrl) {
            this.deleteDynamincUrl = deleteDynamincUrl;
        }

        public String getUpdateDynamincUrl() {
            return updateDynamincUrl;
        }

        public void setUpdateDynamincUrl(String updateDynamincUrl) {
            this.updateDynamincUrl = updateDynamincUrl;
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

        public String getLikeCommentsUrl() {
            return likeCommentsUrl;
        }

        public void setLikeCommentsUrl(String likeCommentsUrl) {
            this.likeCommentsUrl = likeCommentsUrl;
        }
    }
}
