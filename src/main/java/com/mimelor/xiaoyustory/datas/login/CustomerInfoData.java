package com.mimelor.xiaoyustory.datas.login;

import com.mimelor.xiaoyustory.datas.MemberProductInfo;
import java.io.Serializable;

public class CustomerInfoData implements Serializable {
	private String userid;
	private String customername;
	private String nickname;
	private String avatar;
	private int sex;
	private String birthday;
	private String updateCustomerAccountInfoUrl;
	private String addAppFeedbackUrl;
	private MemberProductInfo memberProductInfo;
	private String mobileUserId;
	private String wechatUserId;
	private String wechatNickname;
	private String qqUserId;
	private String qqNickname;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setCustomername(String customername) {
		this.customername = customername;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getUpdateCustomerAccountInfoUrl() {
		return updateCustomerAccountInfoUrl;
	}

	public String getAddAppFeedbackUrl() {
		return addAppFeedbackUrl;
	}

	public MemberProductInfo getMemberProductInfo() {
		return memberProductInfo;
	}

	public void setMobileUserId(String mobileUserId) {
		this.mobileUserId = mobileUserId;
	}

	public void setWechatUserId(String wechatUserId) {
		this.wechatUserId = wechatUserId;
	}

	public void setWechatNickname(String wechatNickname) {
		this.wechatNickname = wechatNickname;
	}

	public void setQqUserId(String qqUserId) {
		this.qqUserId = qqUserId;
	}

	public void setQqNickname(String qqNickname) {
		this.qqNickname = qqNickname;
	}
}
