/*
 * Holds the reply to a request that exchanges stars for a card: a status code, a description, a
 * record id and an optional nested bean. The nested bean carries the star count left afterwards
 * and details of the card. Every field starts at 0 or null and is only changed through its setter.
 * Because ResultObjBean is a non-static inner class, creating one with `new` needs an enclosing
 * CardExchangeResultDatas instance.
 */
package com.mimelor.xiaoyustory.achievement.data;

/**
 * @desc : 星星兑换卡片的结果
 */

public class CardExchangeResultDatas {
    /**状态*/
    private int result = 0;
    /**信息描述*/
    private String description = null;
    /**纪录ID*/
    private int recordId = 0;
    /**附加自定义对象*/
    private ResultObjBean resultObj = null;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * Returns null until setResultObj is called, so callers must check it before reading the
     * remaining stars or the card text.
     */
    public ResultObjBean getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObjBean resultObj) {
        this.resultObj = resultObj;
    }

    /**
     * 附加自定义对象
     */
    public class ResultObjBean {
        /**剩余星星数量*/
        private int remainingPoints = 0;
        private int star = 0;
        private String speechText = null;
        private String cardDesc = null;

        /**
         * Defaults to 0 when the reply does not set it, so 0 cannot be told apart from "not
         * provided".
         */
        public int getRemainingPoints() {
            return remainingPoints;
        }

        public void setRemainingPoints(int remainingPoints) {
            this.remainingPoints = remainingPoints;
        }

        public int getStar() {
            return star;
        }

        public void setStar(int star) {
            this.star = star;
        }

        public String getSpeechText() {
            return speechText;
        }

        public void setSpeechText(String speechText) {
            this.speechText = speechText;
        }

        public String getCardDesc() {
            return cardDesc;
        }

        public void setCardDesc(String cardDesc) {
            this.cardDesc = cardDesc;
        }
    }
}
