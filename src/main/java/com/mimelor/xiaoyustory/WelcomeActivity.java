/*
 * Runs the app's start-up screen: it shows a splash image and a progress bar, hosts the login
 * fragment, and drives a chained sign-in through messages handled by messageCallback on a
 * SafeHandler. login() stores credentials in the shared AppConfig and posts message 52, which
 * fetches a login code; loginWithCode then sends the login request. Each network reply is posted
 * back as the next message (53 login result, 54 index, 55 categories, 57 customer info), so
 * parsing and view updates run inside the handler callback. Messages 55 and 57 (or a failed
 * customer request) each set a flag, and once both are set message 58 opens MainActivity with the
 * collected data and finishes this screen; message 51 is the shared failure path. Server URLs and
 * ids from the replies go into IndexDB and credentials into PreferenceUtil, which lets a later
 * launch log in automatically from onCreate.
 */
package com.mimelor.xiaoyustory;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.common.commontool.util.AppUtils;
import com.common.commontool.util.Logger;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.RegisterActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.login.IndexReturnDatas;
import com.mimelor.xiaoyustory.fragment.BaseFragment;
import com.mimelor.xiaoyustory.fragment.LoginFragment;
import com.mimelor.xiaoyustory.fragment.PhoneLoginFragment;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.service.StartSoundService;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.umeng.analytics.AnalyticsConfig;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements ApkConfig {
	/**
	 * Also the request tag for the login chain: each request in it first cancels whatever is still
	 * pending under this tag.
	 */
	static final String TAG = "WelcomeActivity";
	private long lastExitTime = 0;
	/**
	 * Null until initView and again after onDestroy; every network callback checks it, so replies
	 * that arrive after destruction are dropped instead of posted.
	 */
	SafeHandler messageHandler = null;
	/**
	 * The AppConfig singleton that carries credentials, server address and login results from one
	 * step of the chain to the next.
	 */
	AppConfig sessionConfig = null;
	/**
	 * The login fragment added in onCreate; message 50 writes into its fields only when it is a
	 * PhoneLoginFragment.
	 */
	public Fragment currentFragment = null;
	private IndexReturnDatas indexData = null;
	private List<CategoryDatas> categoryList = null;
	private CustomerInfoData customerInfo = null;
	/**
	 * Together with isCategoryLoaded this gates message 58: both must be true, and message 52
	 * resets both so a retried login starts from scratch.
	 */
	boolean isCustomerLoaded = false;
	private boolean isCategoryLoaded = false;
	private RelativeLayout welcomeLayout = null;
	private ImageView welcomeImage = null;
	private ImageView marketLogo = null;
	ProgressBar progressBar = null;
	/**
	 * Profile handed in through saveUserInfo; message 57 copies it over blank server fields and
	 * uses it when the customer reply cannot be parsed.
	 */
	private CustomerInfoData userInfo = null;
	/**
	 * Set in message 57 when server profile fields were blank, and forwarded to MainActivity as
	 * isSubmitAvatar and isSubmitUserInfo.
	 */
	private boolean isAvatarSubmitted = false;
	private boolean isUserInfoSubmitted = false;
	/**
	 * Read from intent extras in initView; while either this or isExitApplication is true,
	 * onCreate skips auto-login and message 52 skips the start sound.
	 */
	public boolean isExitToLogin = false;
	private boolean isExitApplication = false;
	/**
	 * The "UMessage" intent extra, passed on unchanged to MainActivity as umengMsg.
	 */
	private String umengMessage = null;
	/**
	 * Becomes true only when the sound service connects; it keeps message 52 from binding a second
	 * time and tells onDestroy whether to unbind.
	 */
	private boolean isSoundBound = false;
	
	/**
	 * One switch over msg.what drives the chain; a case that starts a request returns at once, and
	 * the listener posts the next message when the reply arrives.
	 */
	private Handler.Callback messageCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// After onDestroy nulls the handler, any message still being delivered is consumed and
			// ignored.
			if (messageHandler == null) return true;
			switch(msg.what){
			// Step one: ask the server for a login code for sessionConfig.userId. A usable code
			// goes straight to loginWithCode; an empty code or a request error becomes message 51.
			case 52: { // request the login code
				progressBar.setProgress(10);
				if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
					toast.show(R.string.network_invalid);
					break;
				}
				// Cleared here so flags left over from an earlier attempt cannot fire message 58
				// early.
				isCustomerLoaded = false;
				isCategoryLoaded = false;
				String loginCodeUrl = String.format("http://%1$s:%2$s/aaa/ott/getLoginCode?userid=%3$s",
						sessionConfig.host, sessionConfig.port, sessionConfig.userId);
				Logger.logVerbose("httpUrl:" + loginCodeUrl);
				// Cancels any login-chain request still in flight, so a restarted login does not
				// race a stale reply.
				RetrofitClient.getInstance().cancel(TAG);
				new HttpRequest.Builder().tag(TAG).url(loginCodeUrl).build().get(String.class, new Listener() {
					
					@Override
					public void onSuccess(Object response) {
						String loginCode = JsonParser.parseLoginCode((String) response);
						if (!StringUtil.isEmpty(loginCode)) {
							loginWithCode(loginCode);
							return;
						}
						if (messageHandler != null) {
							messageHandler.sendEmptyMessage(51);
						}
					}

					@Override
					public void onError(Throwable error) {
						if (messageHandler != null) {
							messageHandler.sendEmptyMessage(51);
						}
					}
				});
				// The start sound plays only on a normal launch and is bound at most once per
				// activity.
				if (!isExitToLogin && !isExitApplication && !isSoundBound) {
					bindService(new Intent(WelcomeActivity.this, StartSoundService.class), soundServiceConnection, BIND_AUTO_CREATE);
				}
				break;
			}
			// A returnCode of "0" means success. For example returnCode "1" with description "bad
			// password" posts 51 carrying that text as the toast, while an unparsable reply posts
			// 51 with no text, so the generic login_failed string is shown.
			case 53: { // login result
				progressBar.setProgress(30);
				
				String aaaResult = (String) msg.obj;
				AAAReturnDatas aaaData = JsonParser.parseAAAReturnDatas(aaaResult);
				if (aaaData == null || !aaaData.getReturnCode().equals("0")) {
					if (aaaData != null) {
						Message infoMsg = messageHandler.handler.obtainMessage();
						infoMsg.what = 51;
						infoMsg.obj = aaaData.getDescription();
						messageHandler.sendMessage(infoMsg);	
					} else {
						messageHandler.sendEmptyMessage(51);
					}
					break;
				}
				
				// Login results are copied into the session before the network check below, so
				// they remain set even if the chain stops here.
				sessionConfig.usertoken = aaaData.getUsertoken();
				sessionConfig.aaaUserId = aaaData.getUserid();
				sessionConfig.cpspId = aaaData.getCpspid();
				sessionConfig.epgHeartTime = aaaData.getEPGHeartTime();
				sessionConfig.epgHeartUrl = aaaData.getEPGHeartUrl();
				sessionConfig.epgOfflineUrl = aaaData.getEPGOfflineUrl();
				sessionConfig.tokenExpireTime = aaaData.getTokenExpireTime();
				sessionConfig.tokenUpdateUrl = aaaData.getTokenUpdateUrl();
				sessionConfig.upgradeDomain = aaaData.getUpgradedomain();
				
				// apkUpdateUrl is saved only when non-empty and cpspid only when non-null; userId
				// and EPGOfflineUrl are always written.
				if (aaaData != null) {
				// 数据存在数据库
				IndexDB dbManager = new IndexDB(WelcomeActivity.this);
				// apk升级地址
				String apkUpdateUrl = aaaData.getUpgradedomain();
				if(!StringUtil.isEmpty(apkUpdateUrl)){
					dbManager.save("apkUpdateUrl", apkUpdateUrl);
				}
				String cpspid = aaaData.getCpspid();
				if (cpspid != null) {
					dbManager.save("cpspid", cpspid);
				}
				dbManager.save("userId", aaaData.getUserid());
				dbManager.save("EPGOfflineUrl", aaaData.getEPGOfflineUrl());
				}
				
				String epgDomain = aaaData.getEpgdomain();
				// Without network the chain stops here with the bar at 30 and the splash still
				// visible.
				if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
					toast.show(R.string.network_invalid);
					break;
				}
					
				// An empty EPG domain sends no request, so no further message follows and the bar
				// stays at 30.
				if(!StringUtil.isEmpty(epgDomain)){
					String api = CommonUtil.appendParam(epgDomain, "interWay=1&usertoken=%1$s&type=AndroidMobile");
					String httpUrl = CommonUtil.formatWithConfig(api);
					
					Logger.logVerbose("httpUrl:" + httpUrl);
					RetrofitClient.getInstance().cancel(TAG);
					new HttpRequest.Builder().tag(TAG).url(httpUrl).build().get(String.class, new Listener() {
						
						@Override
						public void onSuccess(Object response) {
							String epgResult = (String) response;
							if (messageHandler != null) {
								Message epgReturnMsg = messageHandler.handler.obtainMessage();
								epgReturnMsg.what = 54;
								epgReturnMsg.obj = epgResult;
								messageHandler.sendMessage(epgReturnMsg);
							}
						}

						@Override
						public void onError(Throwable error) {
							if (messageHandler != null) {
								messageHandler.sendEmptyMessage(51);
							}
						}
					});
				}
				
				break;
			}
			// Shared failure path: shows the server's description when one was passed in msg.obj,
			// otherwise the generic string, then hides the splash and resets the bar to 0.
			case 51: { // login failed
				String message = (String) msg.obj;
				if (!StringUtil.isEmpty(message)) {
					toast.show(message);
				} else {
					toast.show(R.string.login_failed);
				}
				welcomeLayout.setVisibility(View.GONE);
				progressBar.setProgress(0);
				break;
			}
			// Parses the index reply; any returnCode other than "0", or an unparsable reply, ends
			// in message 51 without saving anything.
			case 54: { // index (EPG) result
				progressBar.setProgress(50);
				String httpResponse = (String) msg.obj;
				indexData = JsonParser.parseIndexReturnDatas(httpResponse);
				
				// On success, message 56 is queued and so runs after this case returns; the
				// category request sent below therefore goes out first, and the customer request
				// uses its own tag so neither cancels the other.
				if (indexData == null || !indexData.getReturnCode().equals("0")) {
					messageHandler.sendEmptyMessage(51);
					return false;
				}
				
				// 请求客户信息
				messageHandler.sendEmptyMessage(56);
				
				// 请求分类首页
				IndexReturnDatas indexData = WelcomeActivity.this.indexData;
				
				if (!NetworkUtils.isNetworkAvailable(WelcomeActivity.this)) {
					toast.show(R.string.network_invalid);
				} else if (indexData != null && indexData.getCategory() != null && indexData.getCategory().size() > 0) {
					// Picks the first category whose code equals
					// sessionConfig.functionCategoryCode and stores its ids for later screens.
					CategoryDatas categoryData = null;
					for (int i = 0; i < indexData.getCategory().size(); i++) {
						if (sessionConfig.functionCategoryCode.equals(indexData.getCategory().get(i).getCode())) {
							categoryData = indexData.getCategory().get(i);
							
							IndexDB dbManager = new IndexDB(WelcomeActivity.this);
							// FunctionPid is saved only for a non-zero id, while
							// functionProgramListUrl is saved even when it is null or empty.
							if (categoryData.getId() != 0) {
								dbManager.save("FunctionPid", categoryData.getId() + "");
							}
							dbManager.save("functionProgramListUrl", categoryData.getProgramListUrl());
							
							break;
						}
					}
					
					// With no matching category, or an empty sub-category URL, no category request
					// is made, isCategoryLoaded stays false and message 58 is never sent.
					if (categoryData != null) {
						sessionConfig.programListUrl = categoryData.getProgramListUrl();
						String categoryUrl = categoryData.getSubCategoryUrl();
						if (!StringUtil.isEmpty(categoryUrl)) {
							String api = CommonUtil.appendParam(categoryUrl, "usertoken=%1$s&type=AndroidMobile");
							String httpUrl = CommonUtil.formatWithConfig(api);
							
							RetrofitClient.getInstance().cancel(TAG);
							new HttpRequest.Builder().tag(TAG).url(httpUrl).build().get(String.class, new Listener() {
								
								@Override
								public void onSuccess(Object response) {
									String menuResult = (String) response;
									if (messageHandler != null) {
										Message msg = messageHandler.handler.obtainMessage();
										msg.what = 55;
										msg.obj = menuResult;
										messageHandler.sendMessage(msg);
									}
								}

								@Override
								public void onError(Throwable error) {
									if (messageHandler != null) {
										messageHandler.sendEmptyMessage(51);
									}
								}
							});
						}
					}
				}
				
				// Saves every service URL from the index reply under fixed keys, so other screens
				// can read them from IndexDB by name.
				IndexDB dbManager = new IndexDB(WelcomeActivity.this);
				
				// Index URL
				dbManager.save("searchUrl", indexData.getSearchUrl());
				dbManager.save("favoritesUrl", indexData.getFavoritesUrl());
				dbManager.save("orderProductUrl", indexData.getOrderProductUrl());
				dbManager.save("orderHistoryUrl", indexData.getOrderHistoryUrl());
				dbManager.save("purchaseProductUrl", indexData.getPurchaseProductUrl());
				dbManager.save("chargeHistoryUrl", indexData.getChargeHistoryUrl());
				dbManager.save("purchaseHistoryUrl", indexData.getPurchaseHistoryUrl());
				dbManager.save("orderListUrl", indexData.getOrderListUrl());
				dbManager.save("getPaymentStatusUrl", indexData.getGetPaymentStatusUrl());
				dbManager.save("queryCustomerInfoUrl", indexData.getQueryCustomerInfoUrl());
				dbManager.save("uploadFileUrl", indexData.getUploadFileUrl());
				dbManager.save("getHotWordsUrl", indexData.getGetHotWordsUrl());
				dbManager.save("sharePageUrl", indexData.getSharePageUrl());
				dbManager.save("getUserAchievementUrl", indexData.getGetUserAchievementUrl());
				dbManager.save("addMemberPointsUrl", indexData.getAddMemberPointsUrl());
				dbManager.save("searchPictureBookUrl", indexData.getSearchPictureBookUrl());
				dbManager.save("reportUrl", indexData.getComplaintUrl());
				dbManager.save("unifiedOrderUrl", indexData.getUnifiedOrderUrl());
				dbManager.save("payOrdersUrl", indexData.getPayOrdersUrl());
				dbManager.save("getOrderStatusUrl", indexData.getGetOrderStatusUrl());
				dbManager.save("getOrdersUrl", indexData.getGetOrdersUrl());
				dbManager.save("TbkUatmFavoritesUrl", indexData.getTbkUatmFavoritesUrl());
				dbManager.save("TbkUatmFavoritesItemUrl", indexData.getTbkUatmFavoritesItemUrl());
				dbManager.save("getCustomerCategoryUrl", indexData.getGetCustomerCategoryUrl());
				dbManager.save("mineDynamicUrl", indexData.getMineDynamicUrl());
				dbManager.save("getUMengPushMesUrl", indexData.getGetUMengPushMesUrl());
				dbManager.save("queryCommentsUrl", indexData.getQueryCommentsUrl());
				dbManager.save("favorLikeUrl", indexData.getFavorLikeUrl());
				dbManager.save("verificationRedemptionCodeUrl", indexData.getVerificationRedemptionCodeUrl());
				dbManager.save("getProgramListByListenCard", indexData.getGetProgramListByListenCardUrl());
				dbManager.save("delPackageListenCardUrl", indexData.getDelPackageListenCardUrl());
				
				// Only the first ad picture is considered; isDownloadStartPic records whether the
				// stored start picture needs replacing.
				if (indexData.getAdpicture() != null && indexData.getAdpicture().length > 0) {
					String pictureUrl = indexData.getAdpicture()[0];
					// A blank first URL clears the flag; otherwise the URL is saved and the flag
					// set whenever the local start picture file is missing.
					if (!StringUtil.isBlank(pictureUrl)) {
						IndexDB mydb = new IndexDB(WelcomeActivity.this);
						// 判断图片文件是否存在
						String url = AppHelper.getStartPicPath(WelcomeActivity.this);
						if ((url != null) && !new File(url).exists()) {
							// 保存启动图片地址
							mydb.save("welecomePictureUrl", pictureUrl);
							// 下载更新标记
							PreferenceUtil.putBoolean(WelcomeActivity.this, "isDownloadStartPic", true);
						} else {
							// When the file exists: the same URL as last time clears the flag,
							// while a different URL or no stored URL saves the new one and sets
							// the flag.
							String lastPic = mydb.getValue("welecomePictureUrl");
							if (!StringUtil.isBlank(lastPic)) {
								if (lastPic.equals (pictureUrl)) {
									boolean isDownloadPic = PreferenceUtil.getBoolean(WelcomeActivity.this, "isDownloadStartPic", true);
									if(isDownloadPic){
										// 下载更新标记
										PreferenceUtil.putBoolean(WelcomeActivity.this, "isDownloadStartPic", false);
									}
								} else {
									mydb.save("welecomePictureUrl", pictureUrl);
									// 下载更新标记
									PreferenceUtil.putBoolean(WelcomeActivity.this, "isDownloadStartPic", true);
								}
							} else {
								mydb.save("welecomePictureUrl", pictureUrl);
								// 下载更新标记
								PreferenceUtil.putBoolean(WelcomeActivity.this, "isDownloadStartPic", true);
							}
						}
					} else {
						// 下载更新标记
						PreferenceUtil.putBoolean(WelcomeActivity.this, "isDownloadStartPic", false);
					}
				}
				break;
			}
			// Adds 15 to whatever the bar shows, because 55 and 57 can arrive in either order;
			// from 50 the two together reach 70 either way, before 58 sets 100.
			case 55: { // category result
				int progress = progressBar.getProgress();
				progressBar.setProgress(progress + 15);
				String getCategoryString = (String) msg.obj;
				categoryList = JsonParser.parseCategoryList(getCategoryString);
				// An empty or unparsable category list fails the whole login through 51, because
				// MainActivity is always given a non-empty list.
				if (categoryList != null && categoryList.size() > 0) {
					isCategoryLoaded = true;
					if (isCategoryLoaded && isCustomerLoaded) messageHandler.sendEmptyMessageDelayed(58, 1000);
				} else {
					messageHandler.sendEmptyMessage(51);
				}
				break;
			}
			// Fetches the customer profile. With no network, no index data or an empty URL nothing
			// is sent, isCustomerLoaded stays false and start-up does not continue.
			case 56: { // request customer info
				if(NetworkUtils.isNetworkAvailable(WelcomeActivity.this)){
					IndexReturnDatas indexData = WelcomeActivity.this.indexData;
					if(indexData != null){
						String queryCustomerInfoUrl = indexData.getQueryCustomerInfoUrl();
						if(!StringUtil.isEmpty(queryCustomerInfoUrl)){
							String api = CommonUtil.appendParam(queryCustomerInfoUrl, "userToken=%1$s&type=AndroidMobile");
							String httpUrl = CommonUtil.formatWithConfig(String.format(api,"%s"));
							
							// Uses its own tag so the category request pending under TAG is left
							// running.
							RetrofitClient.getInstance().cancel("customerInfo");
							new HttpRequest.Builder().tag("customerInfo").url(httpUrl).build().get(String.class, new Listener() {
								
								@Override
								public void onSuccess(Object response) {
									String customerInfo = (String) response;
									if (messageHandler != null) {
										Message message = messageHandler.handler.obtainMessage();
										message.what = 57;
										message.obj = customerInfo;
										messageHandler.sendMessage(message);
									}
								}

								@Override
								public void onError(Throwable error) {
									// A failed profile request still counts as loaded, so start-up
									// goes on without customer info; the one-second delay before
									// 58 leaves the full bar visible briefly.
									isCustomerLoaded = true;
									if (isCategoryLoaded && messageHandler != null) messageHandler.sendEmptyMessageDelayed(58, 1000);
								}
							});
						}
					}
				}
				break;
			}
			// Adds 5 to the bar and parses the profile; isCustomerLoaded is set even when parsing
			// fails.
			case 57: { // customer info result
				int progress = progressBar.getProgress();
				progressBar.setProgress(progress + 5);
				String customerResult = (String) msg.obj;
				customerInfo = JsonParser.parseCustomerInfoData(customerResult);
				// Only for loginWay 5 are blank avatar, nickname or birthday filled from userInfo,
				// each setting the matching flag for MainActivity.
				if(sessionConfig.loginWay == 5 ){
					if (customerInfo != null) {
						if(StringUtil.isBlank(customerInfo.getAvatar())){
							fillUserInfo();
							isAvatarSubmitted = true;
						}
						if (StringUtil.isEmpty(customerInfo.getNickname())) {
							fillUserInfo();
							isUserInfoSubmitted = true;
						}
						if (StringUtil.isBlank(customerInfo.getBirthday())) {
							fillUserInfo();
							isUserInfoSubmitted = true;
						}
					}
					// For loginWay 5 a null parse result falls back to userInfo, which may itself
					// be null.
					if (customerInfo == null) {
						customerInfo = userInfo;
					}
				}
				isCustomerLoaded = true;
				if (isCategoryLoaded && isCustomerLoaded) messageHandler.sendEmptyMessageDelayed(58, 1000);
				break;
			}
			// Final step, reached only once categories have loaded, so categoryList is non-empty
			// here.
			case 58: { // everything loaded, open the main page
				progressBar.setProgress(100);
				if(customerInfo != null && sessionConfig.loginWay == 5){
					// Nickname and avatar fall back to preferences saved by saveUserInfo under
					// userId + "nickName" and userId + "avatar".
					String userId = sessionConfig.userId;
					if(StringUtil.isEmpty(customerInfo.getNickname())){
						String nickName = PreferenceUtil.getString(WelcomeActivity.this, userId + "nickName", null);
						if(!StringUtil.isEmpty(nickName)){
							customerInfo.setNickname(nickName);
							customerInfo.setCustomername(nickName);
						}
					}
					if (StringUtil.isBlank(customerInfo.getAvatar())) {
						String avatar = PreferenceUtil.getString(WelcomeActivity.this, userId + "avatar", null);
						if(!StringUtil.isEmpty(avatar)) customerInfo.setAvatar(avatar);
					}
					// A still-blank birthday becomes today's date formatted as yyyy-MM-dd.
					if (StringUtil.isBlank(customerInfo.getBirthday())) {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						Date date = new Date(System.currentTimeMillis());
						customerInfo.setBirthday(format.format(date));
					}
				}
				
				// The session avatar is taken from the profile for every login way except 1.
				if(customerInfo != null && sessionConfig.loginWay != 1){
					sessionConfig.avatarUrl = customerInfo.getAvatar();
				}
				// An empty CustomerInfoData replaces null, so the session and MainActivity never
				// receive a null profile.
				if (customerInfo == null) {
					customerInfo = new CustomerInfoData();
				}
				sessionConfig.customerInfo = customerInfo;
				// Clearing isFirstLogin and saving the credentials is what enables auto-login in
				// onCreate on the next launch.
				PreferenceUtil.putBoolean(WelcomeActivity.this, "isFirstLogin", false);
				if(sessionConfig != null){
					PreferenceUtil.putString(WelcomeActivity.this, "userId", sessionConfig.userId);
					PreferenceUtil.putString(WelcomeActivity.this, "password", sessionConfig.password);
					PreferenceUtil.putInt(WelcomeActivity.this, "login_way", sessionConfig.loginWay);
					
					PreferenceUtil.putString(WelcomeActivity.this, "thirdPartAccount", sessionConfig.thirdPartAccount);
					PreferenceUtil.putString(WelcomeActivity.this, "accountSource", sessionConfig.accountSource);
				}
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("customerInfoData", customerInfo);
				bundle.putSerializable("home_menu", (Serializable) categoryList);
				bundle.putBoolean("isSubmitAvatar", isAvatarSubmitted);
				bundle.putBoolean("isSubmitUserInfo", isUserInfoSubmitted);
				bundle.putString("umengMsg", umengMessage);
				intent.putExtras(bundle);
				
				// Clearing the task together with NEW_TASK makes MainActivity the root of a fresh
				// task, so Back cannot return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				WelcomeActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.right, R.anim.left);
				
				WelcomeActivity.this.finish(); // 结束当前的activity的生命周期
				break;
			}
			// Fills the phone login form after a successful registration; it does nothing unless
			// the current fragment is a PhoneLoginFragment that is still attached.
			case 50: { // fill the login form after registering
				if (!(currentFragment instanceof PhoneLoginFragment)) {
					return false;
				}
				PhoneLoginFragment fragment = (PhoneLoginFragment)currentFragment;
				if(fragment.getActivity() == null) {
					return false;
				}
				
				// A fragment without a session falls back to the AppConfig singleton.
				if(fragment.userSession == null) {
					fragment.userSession = AppConfig.getInstance();
				}
				
				String registerId = fragment.userSession.userId;
				String registerPass = fragment.userSession.registerPassword;
			
				// Both registered id and password must be present before either field is filled.
				if(StringUtil.isEmpty(registerId) || StringUtil.isEmpty(registerPass)) return false;
				
				fragment.userIdEdit.setText(registerId);
				fragment.passwordEdit.setText(registerPass);
			}
				break;	
			}
			return false;
		}
	};
	
	/**
	 * When the sound service connects, a new MediaPlayer for the welcome sound is created on it
	 * and started, and the bound flag is set so onDestroy unbinds.
	 */
	private ServiceConnection soundServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StartSoundService.LocalBinder binder = (StartSoundService.LocalBinder)service;

			if (binder != null) {
				StartSoundService soundService = binder.getService();
				soundService.mediaPlayer = MediaPlayer.create(WelcomeActivity.this, R.raw.welcome_start);
				if (soundService.mediaPlayer.isPlaying()) {
					soundService.mediaPlayer.stop();
				}
				soundService.mediaPlayer.start();
				isSoundBound = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isSoundBound = false;			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the app already has a task and is launched again from the launcher icon, this extra
		// instance finishes at once instead of stacking a second welcome screen.
		if (!isTaskRoot()){
			Intent intent = getIntent();  
			String action = intent.getAction();  
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action!= null&& action.equals(Intent.ACTION_MAIN)) {    
				finish();
				return;
			}
		}
		
		AppState.getInstance().state = 0;
		
		super.onCreate(savedInstanceState);
		
		pageName = TAG;
		// Writes into sessionConfig, which only initView assigns, so it relies on initView having
		// run during super.onCreate.
		initServerConfig();
		String LOGIN_TAG = LoginFragment.LOGIN_TAG;
		
		// The chosen fragment is added under its tag and remembered in currentFragment;
		// showBackButton follows isExitToLogin.
		if (LOGIN_TAG != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			BaseFragment fragment = null;
			if (com.mimelor.xiaoyustory.fragment.LoginFragment.LOGIN_TAG
					.equals(LOGIN_TAG)) {
				fragment = new LoginFragment();				
				((LoginFragment)fragment).showBackButton = this.isExitToLogin;
				
			} else if (com.mimelor.xiaoyustory.fragment.PhoneLoginFragment.requestTag
					.equals(LOGIN_TAG)) {
				fragment = new PhoneLoginFragment();
				((PhoneLoginFragment)fragment).showBackButton = this.isExitToLogin;
			}
			transaction.add(R.id.welcome_fragment_content, fragment, LOGIN_TAG);
			transaction.commit();
			currentFragment = fragment;
		}
		
		// Auto-login needs a normal launch and a previous login that reached message 58. For
		// example, after a completed login isFirstLogin is false, so the next plain launch calls
		// login with the stored values.
		boolean isAutoLogin = !this.isExitToLogin && !this.isExitApplication && (!PreferenceUtil.getBoolean(this, "isFirstLogin", true));
		if (isAutoLogin) {
			String userId = PreferenceUtil.getString(WelcomeActivity.this, "userId", "");
			String password = PreferenceUtil.getString(WelcomeActivity.this, "password", "");
			// A stored password shorter than 64 characters is first passed through
			// TokenUtil.buildSign; one of 64 or more is used as stored.
			if(!StringUtil.isEmpty(password) && password.length() < 64) {
				password = TokenUtil.buildSign(userId, password);
			}
			// Missing preferences default to login way 1 and empty account strings.
			int loginWay = PreferenceUtil.getInt(WelcomeActivity.this, "login_way", 1);
			
			String accountSource = PreferenceUtil.getString(WelcomeActivity.this, "accountSource", "");
			String thirdPartAccount = PreferenceUtil.getString(WelcomeActivity.this, "thirdPartAccount", "");
			// Auto-login is skipped when either the user id or the password is empty.
			if(!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(password)) {
				this.login(userId, password, loginWay, accountSource, thirdPartAccount);
			}
		}
	}

	@Override
	protected final void initView() {
		super.initView();
		messageHandler = new SafeHandler(messageCallback);
		sessionConfig = AppConfig.getInstance();
		isExitToLogin = getIntent().getBooleanExtra("isExitToLogin", false);
		isExitApplication = getIntent().getBooleanExtra("isExitApplication", false);
		if (isExitApplication) sessionConfig.loginWay = 1;
		Intent intent = this.getIntent();
		if(intent != null){
			umengMessage = intent.getStringExtra("UMessage");
		}
	}

	@Override
	protected final void initData() {
		super.initData();

		welcomeLayout = (RelativeLayout) findViewById(R.id.welecom_layout);
		// The splash stays hidden until login() shows it, so the login fragment is what the user
		// sees first.
		welcomeLayout.setVisibility(View.GONE);
		welcomeImage = (ImageView) findViewById(R.id.welcome_img);
		marketLogo = (ImageView) findViewById(R.id.market_logo);
		String path = AppHelper.getStartPicPath(this);
		if (!StringUtil.isEmpty(path)) {
			boolean isFileExist = false;
			if (!new File(path).exists()) {
				isFileExist = false;
			} else {
				isFileExist = true;
			}
			if (isFileExist) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					welcomeImage.setImageBitmap(bitmap);
				} else {
					welcomeImage.setBackgroundResource(R.mipmap.start);
				}
			} else {
				welcomeImage.setBackgroundResource(R.mipmap.start);
			}
		} else {
			welcomeImage.setBackgroundResource(R.mipmap.start);
		}
		marketLogo.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.welecom_progress);
		progressBar.setProgress(0);
		// Returning true consumes every touch on the bar, so touching it does nothing.
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
	}
	
	@Override
	protected final void initListener() {
		super.initListener();
	}
	
	/**
	 * Chooses the server: serverType 0 selects a fixed test host, any other value the stored
	 * serverHost with its default; the port and category codes are then set on the session.
	 */
	public final void initServerConfig() {
		int serverType = PreferenceUtil.getInt(this, "serverType", 1);
		String serverHost = null;
		if (serverType == 0) {
			serverHost = "test-server.example";
		} else {
			serverHost = PreferenceUtil.getString(this, "serverHost", "api-server.example");
		}
		
		sessionConfig.host = serverHost;
		sessionConfig.port = PreferenceUtil.getString(this, "serverPort", "8660");
		sessionConfig.dataVersion = "Test_XiaoYu_DataVersion";
		sessionConfig.contributeCategoryCode = "xiaoyustorytougao";
		sessionConfig.functionCategoryCode = "xiaoyujianggushigongneng";
	}
	
	/**
	 * Keeps the profile for message 57 and stores a non-empty nickname and avatar under keys
	 * prefixed with the user id, where message 58 looks for them.
	 */
	public final void saveUserInfo(CustomerInfoData loginInfo) {
		userInfo = loginInfo;
		if (userInfo != null) {
			if (!StringUtil.isEmpty(userInfo.getNickname())) {
				PreferenceUtil.putString(this, userInfo.getUserid() + "nickName", userInfo.getNickname());
			}
			if (!StringUtil.isEmpty(userInfo.getAvatar())) {
				PreferenceUtil.putString(this, userInfo.getUserid() + "avatar", userInfo.getAvatar());
			}
		}
	}
	
	/**
	 * Stores the credentials only when both id and password are non-empty; empty account source or
	 * third-party account are stored as "". It then shows the splash and starts the chain with
	 * message 52.
	 */
	public final void login(String userId, String password,int loginWay, String accountSource,String thirdPartAccount) {
		if (!StringUtil.isEmpty(userId)
				&& !StringUtil.isEmpty(password)) {
			
			sessionConfig.userId = userId;
			sessionConfig.password = password;
			sessionConfig.loginWay = loginWay;
			
			if (!StringUtil.isEmpty(accountSource)) {
				sessionConfig.accountSource = accountSource;
			} else {
				sessionConfig.accountSource = "";
			}
			
			if (!StringUtil.isEmpty(thirdPartAccount)) {
				sessionConfig.thirdPartAccount = thirdPartAccount;
			} else {
				sessionConfig.thirdPartAccount = "";
			}
		}
		
		// Without network the credentials are already stored, but no request is made and the
		// splash stays hidden.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			toast.show(R.string.network_invalid);
			return;
		}
		if(messageHandler != null){
			welcomeLayout.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			// The 700 ms delay holds the splash at 0 briefly before the first request goes out.
			messageHandler.sendEmptyMessageDelayed(52, 700);
		}	
	}

	/**
	 * Sends the login request itself; the Authenticator is built by TokenUtil.buildToken from user
	 * id, password and the login code just received.
	 */
	private void loginWithCode(String loginCode) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			toast.show(R.string.network_invalid);
			return;
		}
		
		progressBar.setProgress(20);
		
		String userId = sessionConfig.userId;
		String password = sessionConfig.password;
		String hostName = sessionConfig.host;
		String hostPort = sessionConfig.port;
		String dataVersion = sessionConfig.dataVersion;
		int login_way = sessionConfig.loginWay;
		String accountSource = sessionConfig.accountSource;
		String thirdPartAccount = sessionConfig.thirdPartAccount;
		
		// wifimac地址
		String wifiMac = NetworkUtils.getWifiMac(getApplicationContext());
		// Without a current Wi-Fi MAC the last saved one, or the preference default, is sent; a
		// fresh value is saved for next time.
		if (wifiMac == null) {
			wifiMac = PreferenceUtil.getString(this, "macAddress", "00:00:00:00:00:00");
		} else {
			PreferenceUtil.putString(this, "macAddress", wifiMac);
		}
		
		// 友盟的渠道
		String channelId = AnalyticsConfig.getChannel(this);
		// A blank analytics channel is replaced with a fixed name, so appMarketName is never
		// blank.
		if (StringUtil.isBlank(channelId)) { channelId = "companyserver"; }
		// loginWay fills the integer %9$d placeholder (the anonymouslogin parameter) and
		// software_type is sent empty.
		String loginUrl = String.format("http://%1$s:%2$s/aaa/ott/login?userid=%3$s&Authenticator=%4$s&software_type=%5$s&wifimac=%6$s&softwareid=com.mimelor.xiaoyustory&appversion=%7$s&dataversion=%8$s&anonymouslogin=%9$d&accountSource=%10$s&thirdPartAccount=%11$s&apptype=XiaoYuStory&type=AndroidMobile&appMarketName=%12$s",
				hostName, hostPort, userId, 
				TokenUtil.buildToken(getApplicationContext(), userId, password, loginCode),
				"", wifiMac, AppUtils.getVersionName(this), dataVersion,
				login_way, accountSource, thirdPartAccount, channelId);
			
		Logger.logVerbose("httpUrl:" + loginUrl);
		RetrofitClient.getInstance().cancel(TAG);
		new HttpRequest.Builder().tag(TAG).url(loginUrl).build().get(String.class, new Listener() {
			
			@Override
			public void onSuccess(Object response) {
				String loginResult = (String) response;
				if (messageHandler != null) {
					// A successful reply goes to message 53 for parsing; any error goes to message
					// 51.
					Message loginReturnMsg = new Message();
					loginReturnMsg.what = 53;
					loginReturnMsg.obj = loginResult;
					messageHandler.sendMessage(loginReturnMsg);
				}
			}

			@Override
			public void onError(Throwable error) {
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(51);
				}
			}
		});
	}

	/**
	 * Copies avatar, birthday, nickname (also as customer name) and sex from userInfo into
	 * customerInfo, and the user id only when blank; it does nothing if either object is null, and
	 * repeated calls just rewrite the same values.
	 */
	private void fillUserInfo(){
		if(customerInfo != null && userInfo != null){
			if(StringUtil.isBlank(customerInfo.getUserid())) customerInfo.setUserid(userInfo.getUserid());
			customerInfo.setAvatar(userInfo.getAvatar());
			customerInfo.setBirthday(userInfo.getBirthday());
			customerInfo.setNickname(userInfo.getNickname());
			customerInfo.setCustomername(userInfo.getNickname());
			customerInfo.setSex(userInfo.getSex());
		}
	}
	
	/**
	 * Opens registration with request code 1, which onActivityResult checks.
	 */
	public final void openRegister(){
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, RegisterActivity.class);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && (resultCode == 2 
				|| resultCode == 3)) {
			login(sessionConfig.userId, sessionConfig.password, 0,"","");
			if (messageHandler != null) {
				messageHandler.sendEmptyMessage(50);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RetrofitClient.getInstance().cancel(TAG);
		RetrofitClient.getInstance().cancel("customerInfo");
		if (null != messageHandler) {
			messageHandler.removeAllCallbacks();
			messageHandler = null;
		}
		if (isSoundBound) {
			unbindService(soundServiceConnection);
			isSoundBound = false;
		}
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.activity_welcome;
	}
}
