/*
 * Describes one card on the achievement page: its id, name, image URL, description, the points
 * needed to exchange it, and whether it has already been exchanged. It also has a few further ints
 * and a speech text with no shown meaning. The class is a serializable mutable holder, and every
 * field defaults to 0 or null. The status field is meant to be compared against the two public
 * constants declared here.
 */
package com.mimelor.xiaoyustory.achievement.data;

import java.io.Serializable;

/**
 * @desc : 成就页面数据
 */

public class CardPageList implements Serializable {
    /**
     * Fixed at 1. Serialized forms stay compatible only as long as this value and the field layout
     * are kept in step.
     */
    private static final long serialVersionUID = 1L;
    // 已兑换
    public static final int ALREADY_EXCHANGE = 1;
    // 未兑换
    public static final int NOT_EXCHANGE = 0;
    /**卡片ID*/
    private int id = 0;
    /**卡片名称*/
    private String cardName = null;
    /**卡片兑换状态*/
    private int status = 0;
    /**兑换卡片所需积分额*/
    private int scores = 0;
    /**卡片图片URL*/
    private String cardPictureUrl = null;
    /**卡片介绍描述*/
    private String description = null;
    private int cpspid = 0;
    private int buyStatus = 0;
    /**星星*/
    private int star = 0;
    private String speechText = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Expected to be ALREADY_EXCHANGE (1) or NOT_EXCHANGE (0), but nothing is checked and any int
     * is stored as given. The default 0 reads as NOT_EXCHANGE.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getScores() {
        return scores;
    }

    /**
     * The number of points an exchange costs. Nothing here compares it with the user's balance.
     */
    public void setScores(int scores) {
        this.scores = scores;
    }

    /**
     * Null until set, so image loaders must handle a missing URL.
     */
    public String getCardPictureUrl() {
        return cardPictureUrl;
    }

    public void setCardPictureUrl(String cardPictureUrl) {
        this.cardPictureUrl = cardPictureUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCpspid() {
        return cpspid;
    }

    public void setCpspid(int cpspid) {
        this.cpspid = cpspid;
    }

    public int getBuyStatus() {
        return buyStatus;
    }

    public void setBuyStatus(int buyStatus) {
        this.buyStatus = buyStatus;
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
}
