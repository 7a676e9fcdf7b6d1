/*
 * Carries a response with a numeric code, a message, a MessageDatas result, a string extra and a
 * RequestUrlMap, through getter and setter pairs that store and return each value unchanged.
 */
package com.mimelor.xiaoyustory.message.data;

public class AddCommentData {

    private int code = 0;
    private String resultMessage = null;
    private MessageDatas resultObj = null;
    private String resultExtObj = null;
    /**
     * Typed as the package-level RequestUrlMap, since this class declares no nested type of that
     * name; it stays null until set.
     */
    private RequestUrlMap requestUrlMap = null;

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

    public MessageDatas getResultObj() {
        return resultObj;
    }

    public void setResultObj(MessageDatas resultObj) {
        this.resultObj = resultObj;
    }

    public String getResultExtObj() {
        return resultExtObj;
    }

    public void setResultExtObj(String resultExtObj) {
        this.resultExtObj = resultExtObj;
    }

    public RequestUrlMap getRequestUrlMap() {
        return requestUrlMap;
    }

    public void setRequestUrlMap(RequestUrlMap requestUrlMap) {
        this.requestUrlMap = requestUrlMap;
    }
}
