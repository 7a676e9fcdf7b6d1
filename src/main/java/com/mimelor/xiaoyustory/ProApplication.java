/*
 * Sets up the SDKs the app uses and keeps process-wide state that screens share. onCreate first
 * publishes the instance and application context. It then configures UMConfigure, SpeechUtility
 * and the RetrofitClient builder, and builds an OkHttpClient with HttpLogInterceptor at BODY level
 * that Phoenix uses as Fresco's network fetcher. Next it registers the IWXAPI object and wires
 * PushAgent, MiPushRegistar and HuaWeiRegister, and finally gives LoadSir its state pages. The
 * program list and category map are public fields that are not assigned here; their getters
 * substitute empty collections for null.
 */
package com.mimelor.xiaoyustory;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;

import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.okhttp.HttpLogInterceptor;
import com.mimelor.xiaoyustory.okhttp.ImageNetworkFetcher;
import com.mimelor.xiaoyustory.push.PushClickHandler;
import com.facebook.fresco.helper.Phoenix;
import com.facebook.fresco.helper.config.PhoenixConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.iflytek.cloud.SpeechUtility;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class ProApplication extends Application {


	/**
	 * Assigned at the start of onCreate; getInstance returns null before that point.
	 */
	private static ProApplication instance;

	/**
	 * 单例模式中获取唯一的ProApplication实例.
	 */
	public static ProApplication getInstance() {
		return instance;
	}

	/**
	 * Set to true in the push handler's getNotification each time a notification is built; nothing
	 * in this class resets it.
	 */
	public static boolean hasPendingNotification = false;

	/**
	 * Payment state written by VipActivity: 2 once WeChat pay is launched, 1 again when it closes.
	 */
	public static int payStatus = 0;

    /**
     * 程序数据
     */
    public List<ProgramInfoData> programList =null;
    /**
     * 分类数据
     */
    public Map<Integer,List<ProgramInfoData>> programMap =null;

    public  int selectedIndex = 0;

    public int pageIndex = 0;

    public ProgramInfoData currentProgram = null;

    public ProgramInfoData selectedProgram = null;

    /**
     * 用于全局获取context
     */
    public static Context appContext;


    @Override
    public void onCreate() {
        super.onCreate();

        // Both statics are set before anything else in onCreate, so they are available to
        // everything that runs after this point.
        instance = this;
        appContext = getApplicationContext();

        UMConfigure.init(
                this,//应用上下文
                "YOUR_UMENG_APP_KEY",//友盟appkey
                null, //渠道名
                UMConfigure.DEVICE_TYPE_PHONE,//设备类型，手机或平板
                "YOUR_UMENG_PUSH_SECRET");//推送secret


        // 设置应用appid
        SpeechUtility.createUtility(this, "appid=" + "YOUR_IFLYTEK_APP_ID");

        // The built client is not kept in a field here; AdviseActivity later reaches a client
        // through RetrofitClient.getInstance(). Connect and read timeouts are both 7 seconds.
        new RetrofitClient.Builder(this)
                .connectTimeout(7, TimeUnit.SECONDS)
                .readTimeout(7, TimeUnit.SECONDS)
                // 设置日志开关
                .addLog(false)
                // 设置baseUrl
                .baseUrl("http://www.baidu.com")
                .build();

        //配置log
        Set<RequestListener> requestListeners = new HashSet<>();
        // The listener set is handed to Phoenix below, so Fresco image requests report their
        // events to RequestLoggingListener.
        requestListeners.add(new RequestLoggingListener());

        ///////////////////////////////配置okHttpLog////////////////////////////////////////////////

        HttpLogInterceptor logInterceptor = new HttpLogInterceptor();
        HttpLogInterceptor.Level level = HttpLogInterceptor.Level.BODY;
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        logInterceptor.level = level;
        // This client carries the logging interceptor and is passed only to ImageNetworkFetcher,
        // not to the RetrofitClient built above.
        OkHttpClient okHttpClient =
                new OkHttpClient.Builder()
                        .addInterceptor(logInterceptor)
                        .build();

        //////////////////////////////设置fresco库图片缓存以及处理图片加载////////////////////////////////
        Phoenix.init(
                this,
                new PhoenixConfig.Builder(this)
                        .setNetworkFetcher(new ImageNetworkFetcher(okHttpClient))
                        .setRequestListeners(requestListeners)
                        .build());

        IWXAPI api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        PushAgent mPushAgent = PushAgent.getInstance(this);

        //注册推送服务
        mPushAgent.setDisplayNotificationNumber(2);
        mPushAgent.setNotificationPlaySound(1);  //响铃
        // Both registration callbacks are empty, so the device token is not stored and a failed
        // registration is ignored.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
        //自定义消息
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Before the default notification is built, a local broadcast with action
                // notificationPush and extra hasNotification=true reaches any receiver registered
                // in this process, and the static flag records the notification for screens that
                // were not listening.
                Intent intent = new Intent();
                intent.putExtra("hasNotification", true);
                intent.setAction("notificationPush");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                hasPendingNotification = true;
                // Returning the superclass result keeps the library's standard notification; this
                // override only adds the side effects above.
                return super.getNotification(context, msg);
            }

            // Custom messages are received and dropped.
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {

            }
        });
        //自定义通知栏点击事件
        mPushAgent.setNotificationClickHandler(new PushClickHandler());

        MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        HuaWeiRegister.register(this);

        // Registers the error, empty and loading pages with LoadSir; setDefaultCallback makes
        // LoadingCallback the page a newly registered view starts on.
        LoadSir.beginBuilder()
                .addCallback(new ErrorCallback())//添加各种状态页
                .addCallback(new EmptyCallback())
                .addCallback(new LoadingCallback())
                .setDefaultCallback(LoadingCallback.class)//设置默认状态页
                .commit();
    }

    /**
     * 安装MultiDex
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable before any SDK above is touched.
        MultiDex.install(base);
    }

    /**
     * 获取程序数据
     * */
    public final List<ProgramInfoData> getProgramList(){
        // A null list yields a new empty ArrayList on every call, so callers never see null, but
        // items added to that returned list are not kept in programList.
        if(null==programList){
            return new ArrayList<ProgramInfoData>();
        }
        return programList;
    }
    /**
     * 获取分类数据
     * */
    public final Map<Integer,List<ProgramInfoData>> getProgramMap(){
        // Same rule as getProgramList: a fresh empty HashMap stands in for a null map and is not
        // stored.
        if(null==programMap){
            return new HashMap<Integer, List<ProgramInfoData>>();
        }
        return programMap;
    }
}
