/*
 * Serializable holder for an achievement reply: return code, integral, login days, listened count
 * and two addresses. integral is the only field with a setter, so it alone can change after the
 * object is built.
 */
package com.mimelor.xiaoyustory.achievement.data;

import java.io.Serializable;

public class AchievementDatas implements Serializable {
    private String returnCode;
    private int integral;
    private int loginDays;
    private int listenedCount;
    private String cardListUrl;
    private String cardExchangeUrl;

    public String getReturnCode() {
        return returnCode;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getLoginDays() {
        return loginDays;
    }

    public int getListenedCount() {
        return listenedCount;
    }

    public String getCardListUrl() {
        return cardListUrl;
    }

    public String getCardExchangeUrl() {
        return cardExchangeUrl;
    }
}
