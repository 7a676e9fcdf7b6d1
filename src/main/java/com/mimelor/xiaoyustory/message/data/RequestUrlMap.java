/*
 * Holds six comment URL strings as a Serializable bean, with the fields declared in two groups
 * among their accessors; that placement has no effect on behavior.
 */
package com.mimelor.xiaoyustory.message.data;

import java.io.Serializable;

public class RequestUrlMap implements Serializable {
    /**
     * Kept fixed so earlier serialized instances still deserialize; changing it makes Java reject
     * those streams with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String unlikeCommentsUrl;

    public String getUnlikeCommentsUrl() {
        return unlikeCommentsUrl;
    }

    public void setUnlikeCommentsUrl(String unlikeCommentsUrl) {
        this.unlikeCommentsUrl = unlikeCommentsUrl;
    }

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

    /**
     * Declared after the accessors that use them, which Java allows for fields referenced inside
     * methods.
     */
    private String getCommentByIdUrl;
    private String deleteCommentsUrl;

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

    /**
     * Like the other URLs, these start null until their setters run.
     */
    private String reportCommentsUrl;
    private String addCommentsUrl;
    private String likeCommentsUrl;

}
