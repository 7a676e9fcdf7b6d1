/*
 * Keeps a login user token refreshed in the background. startHeartbeat derives a period from the
 * configured heartbeat and token-expiry times and schedules HeartbeatTask on a one-thread
 * executor. Each run posts message 889 to the SafeHandler, whose callback calls requestLoginCode.
 * That method fetches a login code, builds a token with TokenUtil, logs in and stores the returned
 * usertoken in the shared AppConfig, and it retries after a second on request errors. Network
 * changes after the first reported one also trigger a login, and onDestroy clears the handler, the
 * executor and pending requests.
 */
package com.mimelor.xiaoyustory.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.common.commontool.NetworkType;
import com.common.commontool.util.AppUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.umeng.analytics.AnalyticsConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EPGHeartService extends Service implements NetworkType.NetworkChangeListener, ApkConfig {

	public static final String TAG = EPGHeartService.class.getSimpleName();

	AppConfig appConfig = null;
	private NetworkType networkMonitor = null;
	SafeHandler heartbeatScheduler = null;
	/**
	 * Period in milliseconds, written by startHeartbeat and never below 60000.
	 */
	private int heartbeatInterval = 0;
	/**
	 * True until the first onNetworkChanged call, which is ignored.
	 */
	private boolean firstNetworkChange = true;
	private ScheduledExecutorService executor = null;
	private HeartbeatTask heartbeatTask = null;

	/**
	 * Runs for messages on the SafeHandler: 888 rebuilds the schedule and 889 performs a login.
	 * Once onDestroy has nulled the handler field, messages are consumed and ignored.
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			if (heartbeatScheduler == null) {
				return true;
			}
			switch (msg.what) {
			case 888:
				startHeartbeat();
				break;
			case 889: {
				requestLoginCode();
				break;
			}
			}
			return false;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		heartbeatScheduler = new SafeHandler(handlerCallback);
		appConfig = AppConfig.getInstance();
		networkMonitor = new NetworkType(this);
		networkMonitor.listener = this;
		firstNetworkChange = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startHeartbeat();
		// START_STICKY asks the system to recreate the service after it is killed, and every start
		// command rebuilds the schedule.
		return START_STICKY;
	}

	private void startHeartbeat() {
		if (appConfig == null) {
			return;
		}
		// Both settings are read as seconds, with a default of 300 each. A digit string beyond int
		// range makes parseInt throw.
		int defaultInterval = 300;
		int heartbeatInterval = defaultInterval;
		String heartbeatIntervalText = appConfig.epgHeartTime;
		if (!StringUtil.isEmpty(heartbeatIntervalText) && TextUtils.isDigitsOnly(heartbeatIntervalText)) {
			heartbeatInterval = Integer.parseInt(appConfig.epgHeartTime);
		}
		int maxHeartbeatInterval = 300;
		String maxHeartbeatIntervalText = appConfig.tokenExpireTime;
		if (!StringUtil.isEmpty(maxHeartbeatIntervalText) && TextUtils.isDigitsOnly(maxHeartbeatIntervalText)) {
			maxHeartbeatInterval = Integer.parseInt(appConfig.tokenExpireTime);
		}
		// The heartbeat setting is capped at the token expiry time.
		if (heartbeatInterval > maxHeartbeatInterval) {
			this.heartbeatInterval = maxHeartbeatInterval;
		} else {
			this.heartbeatInterval = heartbeatInterval;
		}
		// A 60-second margin is taken off before the value becomes milliseconds. For example,
		// heartbeat 600 with expiry 900 gives 540000, while heartbeat 90 gives 30000, which is
		// raised to 60000.
		this.heartbeatInterval = (this.heartbeatInterval - 60) * 1000;
		if (this.heartbeatInterval < 60 * 1000) {
			this.heartbeatInterval = 60 * 1000;
		}

		// The previous executor is shut down before a new one is made, so repeated start commands
		// leave only one schedule running.
		stopHeartbeat();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask = null;
		}
		executor = Executors.newScheduledThreadPool(1);
		heartbeatTask = new HeartbeatTask();
		// The first run comes one full period after scheduling and then repeats at that period.
		executor.scheduleAtFixedRate(heartbeatTask, this.heartbeatInterval, this.heartbeatInterval, TimeUnit.MILLISECONDS);
	}

	private void stopHeartbeat() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask = null;
		}
	}

	private void requestLoginCode() {
		String loginCodeUrl = String.format("http://%1$s:%2$s/aaa/ott/getLoginCode?userid=%3$s", appConfig.host, appConfig.port, appConfig.userId);
		// Cancelling the tag first drops any login chain still in flight, so each step runs alone
		// under TAG.
		RetrofitClient.getInstance().cancel(TAG);
		new HttpRequest.Builder().tag(TAG).url(loginCodeUrl).build().get(String.class, new Listener() {
			@Override
			public final void onSuccess(Object object) {
				// 获取loginCode
				String loginCode = JsonParser.parseLoginCode((String) object);
				// An empty login code ends the attempt without a retry, and the next heartbeat
				// tries again.
				if (!StringUtil.isEmpty(loginCode)) {
					String userId = appConfig.userId;
					String password = appConfig.password;
					String host = appConfig.host;
					String port = appConfig.port;
					String dataVersion = appConfig.dataVersion;
					int anonymousLogin = appConfig.loginWay;
					String bindAccountSource = appConfig.accountSource;
					String thirdPartAccount = appConfig.thirdPartAccount;
					String macAddress = NetworkUtils.getMacAddress(getApplicationContext());
					// When the MAC cannot be read, the last stored one is used, or all zeros if
					// none was stored; a readable MAC is saved for later.
					if (macAddress == null) {
						macAddress = PreferenceUtil.getString(EPGHeartService.this, "macAddress", "00:00:00:00:00:00");
					} else {
						PreferenceUtil.putString(EPGHeartService.this, "macAddress", macAddress);
					}
					String channel = AnalyticsConfig.getChannel(EPGHeartService.this);
					// Without an analytics channel, the fixed name companyserver is sent.
					if (StringUtil.isNullOrEmpty(channel)) {
						channel = "companyserver";
					}
					String loginUrl = "http://%1$s:%2$s/aaa/ott/login?userid=%3$s&Authenticator=%4$s&software_type=%5$s&wifimac=%6$s&softwareid=com.mimelor.xiaoyustory&appversion=%7$s&dataversion=%8$s&anonymouslogin=%9$d&accountSource=%10$s&thirdPartAccount=%11$s&apptype=XiaoYuStory&type=AndroidMobile&appMarketName=%12$s";
					String token = TokenUtil.buildToken(getApplicationContext(), userId, password, loginCode);
					String softwareType = "";
					// Twelve values fill %1$s to %12$s in order. anonymousLogin is the only
					// integer, matching %9$d, and software_type is sent empty.
					loginUrl = String.format(loginUrl, host, port, userId, token, softwareType, macAddress, AppUtils.getVersionName(EPGHeartService.this), dataVersion, anonymousLogin, bindAccountSource, thirdPartAccount, channel);
					RetrofitClient.getInstance().cancel(TAG);
					new HttpRequest.Builder().tag(TAG).url(loginUrl).build().get(String.class, new Listener() {
						@Override
						public final void onSuccess(Object object) {
							// 登录获取usertoken
							AAAReturnDatas aaaReturnDatas = JsonParser.parseAAAReturnDatas((String) object);
							// Only return code "0" updates the token. Other codes and parse
							// failures keep the old token and schedule no retry.
							if (aaaReturnDatas != null && aaaReturnDatas.getReturnCode().equals("0")) {
								appConfig.usertoken = aaaReturnDatas.getUsertoken();
							}
						}

						@Override
						public final void onError(Throwable e) {
							if (heartbeatScheduler != null) {
								// A failed login retries after one second, and removing pending
								// 889 messages first keeps only one retry queued.
								heartbeatScheduler.removeMessages(889);
								heartbeatScheduler.sendEmptyMessageDelayed(889, 1000L);
							}
						}
					});
				}
			}

			@Override
			public final void onError(Throwable e) {
				if (heartbeatScheduler != null) {
					heartbeatScheduler.removeMessages(889);
					heartbeatScheduler.sendEmptyMessageDelayed(889, 1000L);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (networkMonitor != null) {
			networkMonitor.unregister();
		}
		// Nulling the handler makes HeartbeatTask, the handler callback and the error callbacks do
		// nothing if they still run.
		if (heartbeatScheduler != null) {
			heartbeatScheduler.removeAllCallbacks();
			heartbeatScheduler = null;
		}
		stopHeartbeat();
		RetrofitClient.getInstance().cancel(TAG);
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onNetworkChanged(int newNetworkType) {
		// The first callback only clears the flag. Later changes to type 1 or 0 trigger a login at
		// once.
		if (firstNetworkChange) {
			firstNetworkChange = false;
		} else {
			if (newNetworkType == 1 || newNetworkType == 0) {
				requestLoginCode();
			}
		}
	}

	/**
	 * Runs on the executor thread and hands the login to the handler instead of calling it
	 * directly. Removing pending 889 messages first keeps at most one queued.
	 */
	private final class HeartbeatTask implements Runnable {
		@Override
		public final void run() {
			if (heartbeatScheduler != null) {
				heartbeatScheduler.removeMessages(889);
				heartbeatScheduler.sendEmptyMessage(889);
			}
		}
	}
}
