/*
 * Serializable record of the accounts bound to one user id: a mobile user id, WeChat and QQ user
 * ids, and WeChat and QQ nicknames. Each field is a plain getter/setter pair with no checks; unset
 * strings stay null and id stays 0.
 */
package com.mimelor.xiaoyustory.datas.login;

import java.io.Serializable;

public class BindingAccountInfoData implements Serializable {

    /**
     * Fixed so instances serialized earlier stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private int id = 0;

    /** 手机号 */
    private String mobileUserId = null;

    /** 微信账号 */
    private String wechatUserId = null;

    /** qq账号 */
    private String qqUserId = null;

    /** 微信昵称 */
    private String wechatUserName = null;

    /** qq昵称 */
    private String qqUserName = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public String getWechatUserId() {
        return wechatUserId;
    }

    public void setWechatUserId(String wechatUserId) {
        this.wechatUserId = wechatUserId;
    }

    public String getQqUserId() {
        return qqUserId;
    }

    public void setQqUserId(String qqUserId) {
        this.qqUserId = qqUserId;
    }

    /**
     * The nickname accessors read and write the wechatUserName and qqUserName fields.
     */
    public String getWechatNickname() {
        return wechatUserName;
    }

    public void setWechatNickname(String wechatUserName) {
        this.wechatUserName = wechatUserName;
    }

    public String getQqNickname() {
        return qqUserName;
    }

    public void setQqNickname(String qqUserName) {
        this.qqUserName = qqUserName;
    }
}
