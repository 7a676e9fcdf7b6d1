/*
 * Carries the inputs of one login attempt as a Serializable bean: user id, passWord and
 * textPassWord, account source, third-party account and name, login way and SMS verification code.
 * Fields are read and written through getter/setter pairs with no validation. Source and
 * third-party strings start empty, while user id, both passwords and the code start null, so
 * readers must allow for both.
 */
package com.mimelor.xiaoyustory.datas.login;

import java.io.Serializable;

/**
 * 登录用到的数据
 */
public class LoginInfoData implements Serializable {

    /**
     * Fixed so instances serialized earlier stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /** 用户名称 */
    private String userId = null;

    /** 密码 */
    private String passWord = null;

    /** 明文密码  */
    private String textPassWord = null;
    /**
     * 账户来源
     */
    private String accountSource = "";

    /**
     * 第三方账号
     */
    private String thirdPartAccount = "";

    /**
     * 第三方名称
     */
    private String thirdPartAccountName = "";

    /**
     * 登录方式
     */
    private int loginWay = 0;

    /** 短信验证码 */
    private String verificationCode = null;

    public String getTextPassWord() {
        return textPassWord;
    }

    public void setTextPassWord(String textPassWord) {
        this.textPassWord = textPassWord;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    /**
     * Defaults to 0 until a caller sets it.
     */
    public int getLoginWay() {
        return loginWay;
    }

    public void setLoginWay(int loginWay) {
        this.loginWay = loginWay;
    }

    public String getAccountSource() {
        return accountSource;
    }

    public void setAccountSource(String accountSource) {
        this.accountSource = accountSource;
    }

    public String getThirdPartAccount() {
        return thirdPartAccount;
    }

    public void setThirdPartAccount(String thirdPartAccount) {
        this.thirdPartAccount = thirdPartAccount;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * These accessors read and write thirdPartAccountName.
     */
    public String getThirdPartAccounName() {
        return thirdPartAccountName;
    }

    public void setThirdPartAccounName(String thirdPartAccountName) {
        this.thirdPartAccountName = thirdPartAccountName;
    }
}
