/*
 * Holds the home page response: a return code, the second-level category list, the recommendation
 * list, an ad picture array, and a long set of endpoint addresses for search, favourites,
 * ordering, payment, points, comments, listen cards and other features. It is a Serializable bean
 * in which each field is stored and returned by reference with no validation. Every instance field
 * starts null except returnCode, which starts as "0". Several fields already begin with get, such
 * as getPaymentStatusUrl, so their accessors carry a doubled prefix like getGetPaymentStatusUrl.
 */
package com.mimelor.xiaoyustory.datas.login;

import com.mimelor.xiaoyustory.datas.CategoryDatas;

import java.io.Serializable;
import java.util.List;

/**
 * 首页返回的二级列表
 * 
 */

public class IndexReturnDatas implements Serializable {

	/**
	 * Fixed version id; because the category and recommendTV lists are instance fields,
	 * serializing an instance also needs CategoryDatas and IndexRecommendTV to be serializable
	 * whenever those lists are non-null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as the string "0", as in TerminalInfoDatas, whereas AAAReturnDatas starts its
	 * returnCode as null.
	 */
	private String returnCode = "0";

	/**
	 * 二级菜单序列化
	 */
	private List<CategoryDatas> category = null;

	/**
	 * 推荐 列表
	 */
	private List<IndexRecommendTV> recommendTV = null;

	/**
	 * 搜索模块
	 */
	private String searchUrl = null;

	/**
	 * 收藏模块
	 */
	private String favoritesUrl = null;

	/**
	 * 产品下单模块
	 */
	private String orderProductUrl = null;

	/**
	 * 订单返回
	 */
	private String orderHistoryUrl = null;
	/**
	 * 产品鉴权
	 */
	private String purchaseProductUrl = null;

	/**
	 * 产品计费返回
	 */
	private String chargeHistoryUrl = null;
	/**
	 * 产品购买历史
	 */
	private String purchaseHistoryUrl = null;

	/**
	 * 实时查询订单模块
	 */
	private String orderListUrl = null;
	/**
	 * 查询全网订单支付状态
	 */
	private String getPaymentStatusUrl = null;

	/**
	 * Customer info query address; it starts null and is kept exactly as given.
	 */
	private String queryCustomerInfoUrl = null;

	/**
	 * 上传文件（图片）模块
	 */
	private String uploadFileUrl = null;

	/**
	 * 获取热词模块
	 */
	private String getHotWordsUrl = null;

	/**
	 * 获取分享模块
	 */
	private String sharePageUrl = null;

	/**
	 * 学说话，看图识字，开机图片
	 */
	private String[] adpicture = null;

	/**
	 * 成就等级（积分）
	 */
	private String getUserAchievementUrl = null;

	/**
	 * 增加会员积分
	 */
	private String addMemberPointsUrl = null;

	/**
	 * 看图识字
	 */
	private String searchPictureBookUrl = null;

	/**
	 * 举报
	 */
	private String complaintUrl = null;

	/**
	 * 下单 -支付 一键支付
	 */
	private String unifiedOrderUrl = null;
	/**
	 * 下单 -支付
	 */
	private String payOrdersUrl = null;
	/**
	 * 下单 -状态查询
	 */
	private String getOrderStatusUrl = null;
	// 订单历史查询
	private String getOrdersUrl = null;
	// 淘宝联盟聚划算
	private String TbkUatmFavoritesUrl = null;
	// 淘宝联盟聚划算商品
	private String TbkUatmFavoritesItemUrl = null;
	// 获取机顶盒类型
	private String getCustomerCategoryUrl = null;
	// 我的动态
	private String mineDynamicUrl = null;
	// 友盟推送消息
	private String getUMengPushMesUrl = null;
	// 讨论点赞列表
	private String queryCommentsUrl = null;
	// 讨论点赞
	private String favorLikeUrl = null;
	// 兑换码验证
	private String verificationRedemptionCodeUrl = null;
	//获取听书卡道具列表
	private String getProgramListByListenCardUrl=null;
	/**
	 * Starts null and is read through getDelPackageListenCardUrl.
	 */
	private String delPackageListenCardUrl = null;
	
	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * Returns the category list itself; it is null until setCategory runs.
	 */
	public List<CategoryDatas> getCategory() {
		return category;
	}

	public void setCategory(List<CategoryDatas> category) {
		this.category = category;
	}

	/**
	 * Returns the stored recommendation list, not a copy.
	 */
	public List<IndexRecommendTV> getRecommendTV() {
		return recommendTV;
	}

	public void setRecommendTV(List<IndexRecommendTV> recommendTV) {
		this.recommendTV = recommendTV;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public String getFavoritesUrl() {
		return favoritesUrl;
	}

	public void setFavoritesUrl(String favoritesUrl) {
		this.favoritesUrl = favoritesUrl;
	}

	public String getOrderProductUrl() {
		return orderProductUrl;
	}

	public void setOrderProductUrl(String orderProductUrl) {
		this.orderProductUrl = orderProductUrl;
	}

	public String getOrderHistoryUrl() {
		return orderHistoryUrl;
	}

	public void setOrderHistoryUrl(String orderHistoryUrl) {
		this.orderHistoryUrl = orderHistoryUrl;
	}

	public String getPurchaseProductUrl() {
		return purchaseProductUrl;
	}

	public void setPurchaseProductUrl(String purchaseProductUrl) {
		this.purchaseProductUrl = purchaseProductUrl;
	}

	public String getChargeHistoryUrl() {
		return chargeHistoryUrl;
	}

	public void setChargeHistoryUrl(String chargeHistoryUrl) {
		this.chargeHistoryUrl = chargeHistoryUrl;
	}

	public String getPurchaseHistoryUrl() {
		return purchaseHistoryUrl;
	}

	public void setPurchaseHistoryUrl(String purchaseHistoryUrl) {
		this.purchaseHistoryUrl = purchaseHistoryUrl;
	}

	public String getOrderListUrl() {
		return orderListUrl;
	}

	public void setOrderListUrl(String orderListUrl) {
		this.orderListUrl = orderListUrl;
	}

	/**
	 * The field name itself starts with get, so the accessor name doubles the prefix; the same
	 * holds for the other get-prefixed URL fields below.
	 */
	public String getGetPaymentStatusUrl() {
		return getPaymentStatusUrl;
	}

	public void setGetPaymentStatusUrl(String getPaymentStatusUrl) {
		this.getPaymentStatusUrl = getPaymentStatusUrl;
	}

	public String getQueryCustomerInfoUrl() {
		return queryCustomerInfoUrl;
	}

	public void setQueryCustomerInfoUrl(String queryCustomerInfoUrl) {
		this.queryCustomerInfoUrl = queryCustomerInfoUrl;
	}

	public String getUploadFileUrl() {
		return uploadFileUrl;
	}

	public void setUploadFileUrl(String uploadFileUrl) {
		this.uploadFileUrl = uploadFileUrl;
	}

	public String getGetHotWordsUrl() {
		return getHotWordsUrl;
	}

	public void setGetHotWordsUrl(String getHotWordsUrl) {
		this.getHotWordsUrl = getHotWordsUrl;
	}

	public String getSharePageUrl() {
		return sharePageUrl;
	}

	public void setSharePageUrl(String sharePageUrl) {
		this.sharePageUrl = sharePageUrl;
	}

	/**
	 * Returns the array itself, so writing an element such as adpicture[0] changes this object; it
	 * is null until setAdpicture runs.
	 */
	public String[] getAdpicture() {
		return adpicture;
	}

	/**
	 * Keeps the caller's array as given, so later changes the caller makes to that array show up
	 * here.
	 */
	public void setAdpicture(String[] adpicture) {
		this.adpicture = adpicture;
	}

	public String getGetUserAchievementUrl() {
		return getUserAchievementUrl;
	}

	public void setGetUserAchievementUrl(String getUserAchievementUrl) {
		this.getUserAchievementUrl = getUserAchievementUrl;
	}

	public String getAddMemberPointsUrl() {
		return addMemberPointsUrl;
	}

	public void setAddMemberPointsUrl(String addMemberPointsUrl) {
		this.addMemberPointsUrl = addMemberPointsUrl;
	}

	public String getSearchPictureBookUrl() {
		return searchPictureBookUrl;
	}

	public void setSearchPictureBookUrl(String searchPictureBookUrl) {
		this.searchPictureBookUrl = searchPictureBookUrl;
	}

	public String getComplaintUrl() {
		return complaintUrl;
	}

	public void setComplaintUrl(String complaintUrl) {
		this.complaintUrl = complaintUrl;
	}

	public String getUnifiedOrderUrl() {
		return unifiedOrderUrl;
	}

	public void setUnifiedOrderUrl(String unifiedOrderUrl) {
		this.unifiedOrderUrl = unifiedOrderUrl;
	}

	public String getPayOrdersUrl() {
		return payOrdersUrl;
	}

	public void setPayOrdersUrl(String payOrdersUrl) {
		this.payOrdersUrl = payOrdersUrl;
	}

	public String getGetOrderStatusUrl() {
		return getOrderStatusUrl;
	}

	public void setGetOrderStatusUrl(String getOrderStatusUrl) {
		this.getOrderStatusUrl = getOrderStatusUrl;
	}

	public String getGetOrdersUrl() {
		return getOrdersUrl;
	}

	public void setGetOrdersUrl(String getOrdersUrl) {
		this.getOrdersUrl = getOrdersUrl;
	}

	public String getTbkUatmFavoritesUrl() {
		return TbkUatmFavoritesUrl;
	}

	/**
	 * The parameter tbkUatmFavoritesUrl and the field TbkUatmFavoritesUrl differ only in the case
	 * of their first letter, so the assignment without this targets the field.
	 */
	public void setTbkUatmFavoritesUrl(String tbkUatmFavoritesUrl) {
		TbkUatmFavoritesUrl = tbkUatmFavoritesUrl;
	}

	public String getTbkUatmFavoritesItemUrl() {

		return TbkUatmFavoritesItemUrl;
	}

	/**
	 * As with the setter above, the lower-case parameter name keeps the bare assignment pointed at
	 * the capitalised field.
	 */
	public void setTbkUatmFavoritesItemUrl(String tbkUatmFavoritesItemUrl) {
		TbkUatmFavoritesItemUrl = tbkUatmFavoritesItemUrl;
	}

	public String getGetCustomerCategoryUrl() {
		return getCustomerCategoryUrl;
	}

	public void setGetCustomerCategoryUrl(String getCustomerCategoryUrl) {
		this.getCustomerCategoryUrl = getCustomerCategoryUrl;
	}

	public String getMineDynamicUrl() {
		return mineDynamicUrl;
	}

	public void setMineDynamicUrl(String mineDynamicUrl) {
		this.mineDynamicUrl = mineDynamicUrl;
	}

	public String getGetUMengPushMesUrl() {
		return getUMengPushMesUrl;
	}

	public void setGetUMengPushMesUrl(String getUMengPushMesUrl) {
		this.getUMengPushMesUrl = getUMengPushMesUrl;
	}

	public String getQueryCommentsUrl() {
		return queryCommentsUrl;
	}

	public void setQueryCommentsUrl(String queryCommentsUrl) {
		this.queryCommentsUrl = queryCommentsUrl;
	}

	public String getFavorLikeUrl() {
		return favorLikeUrl;
	}

	public void setFavorLikeUrl(String favorLikeUrl) {
		this.favorLikeUrl = favorLikeUrl;
	}
	public String getVerificationRedemptionCodeUrl() {
		return verificationRedemptionCodeUrl;
	}
	/**
	 * Stores the redemption code check address as given, with no validation.
	 */
	public void setVerificationRedemptionCodeUrl(
			String verificationRedemptionCodeUrl) {
		this.verificationRedemptionCodeUrl = verificationRedemptionCodeUrl;
	}

	public String getGetProgramListByListenCardUrl() {
		return getProgramListByListenCardUrl;
	}

	/**
	 * Stores the listen card program list address, which the matching getter returns unchanged.
	 */
	public void setGetProgramListByListenCardUrl(
			String getProgramListByListenCardUrl) {
		this.getProgramListByListenCardUrl = getProgramListByListenCardUrl;
	}

	/**
	 * Returns the stored address, which starts null.
	 */
	public String getDelPackageListenCardUrl() {
		return delPackageListenCardUrl;
	}

	

}
