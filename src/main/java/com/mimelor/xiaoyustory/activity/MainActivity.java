/*
 * Hosts the home screen: a story tab and a mine tab swap StoryFragment and MyFragment by hide and
 * show, and a play button opens AudioPlayerActivity and binds AudioPlayerService, whose state
 * comes back through replyMessenger to spin the button. Startup work is queued as numbered
 * messages on messageHandler and run by handlerCallback; some steps chain, as 60 to 62 and 65 to
 * 66, and the upgrade check in onCreate is what queues 65. initView and initData must set app,
 * messageHandler and the views before onCreate's body uses them. A TIME_TICK receiver applies
 * UsageLimitUtil checks each minute, EventBus events adjust the service binding and the shown
 * lists, and onDestroy stops services and records usage.
 */
package com.mimelor.xiaoyustory.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.commontool.util.AppPathUtil;
import com.common.commontool.util.AppUtils;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.Logger;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.download.DownloadPicTask;
import com.mimelor.xiaoyustory.fragment.BaseFragment;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.fragment.StoryFragment;
import com.mimelor.xiaoyustory.localdb.DatabaseHelper;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.HomeMenuDB;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramInfoCache;
import com.mimelor.xiaoyustory.push.PushNavigator;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.DownloadService;
import com.mimelor.xiaoyustory.service.EPGHeartService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.StatusBarUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.CampaignPushDialog;
import com.mimelor.xiaoyustory.widget.GoTopImage;
import com.mimelor.xiaoyustory.widget.ImageText;
import com.mimelor.xiaoyustory.widget.UpdateDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.upgrade.api.UpgradeCallback;
import com.upgrade.api.UpgradeManager;
import com.upgrade.api.UpgradePackageInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Clicks on the search icon, both tabs and the play button all arrive at one onClick, which
 * switches on the view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ApkConfig
{
    /**
     * Serves as pageName and as the fragment tag under which the campaign push dialog is shown.
     */
    public static final String TAG = "MainActivity";
    /**
     * A value of 0 means no press yet, so the first back press only shows the prompt.
     */
    private long lastBackPressTime = 0; //上次按下返回键的时间
    /**
     * Shared application object; initView resets its playlist fields and the history thread in
     * onCreate fills them again.
     */
    ProApplication app = null; // 在initView中赋值
    private ImageView searchIcon = null; // 搜索图标
    private ImageText storyTab = null; // 小语时间Tab
    private ImageView playButton = null; // 中间播放Tab
    private ImageText myTab = null; // "我的"Tab
    private LinearLayout bottomLayout = null; // 底部容器布局
    private Fragment currentFragment = null; // 当前Fragment
    ImageView newVersionIcon = null; // 新版本图标
    /**
     * Story tabs built from the intent come first and the mine tab is appended last, which is why
     * the my-tab code indexes size() - 1.
     */
    List<HomeMenuDatas> homeMenus = null; // 底部导航菜单,0:小语时间,1:我的
    /**
     * Read from the intent in initView; messages 60, 61 and 62 take the avatar URL, update URL,
     * nickname, birthday and sex from it and do nothing when it is null.
     */
    private CustomerInfoData customerInfo = null; // 用户信息
    private GoTopImage goTopButton = null; // 返回顶部按钮
    // 播放器服务通信
    public Messenger serviceMessenger = null;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and a later
     * bindAudioService call tries again.
     */
    private boolean audioServiceBound = false; // 后台播放服务是否绑定
    // 是否退出息屏
    private boolean exitRest = false;
    // 是否更新头像
    private boolean submitAvatar = false;
    // 是否更新用户信息
    private boolean submitUserInfo = false;
    // 消息Handler
    public SafeHandler messageHandler = null;
    /**
     * Loaded in initData with a linear interpolator, started and cleared by player state message
     * 113, and cancelled in onDestroy.
     */
    private Animation playRotateAnimation = null; // 播放按钮的动画
    /**
     * Filled by the upgrade listener from the matching apk entry and compared with the installed
     * version code.
     */
    int upgradeVersionCode = 0; // APK的服务器版本号
    /**
     * Created at most once by the upgrade listener; while it is non-null, message 65 skips the
     * home push request, and in message 66 a dialog it holds blocks the push popup.
     */
    UpdateDialog upgradeDialog = null; // 升级对话框
    /**
     * A non-empty value makes message 64 navigate and keeps both the upgrade dialog and the home
     * push request from appearing.
     */
    String umengMessage = null; // 友盟消息中所携带的参数
    //记录是否已经注册TIME_TICK广播
    private boolean timeTickRegistered = false;

    /**
     * Writes nothing to the bundle and does not call super, so no view or fragment state is saved
     * for a later recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

    }

    // 消息处理回调接口
    private Handler.Callback handlerCallback = new Handler.Callback()
    {
        // Runs the numbered jobs: 60 fetches a third-party avatar, 61 posts profile fields, 62
        // uploads the avatar file, 63 cleans downloads, 64 opens a pushed page, 65 requests the
        // home push list, 66 shows it and 67 fetches the start picture.
        @Override
        public boolean handleMessage(Message message)
        {
            // Returning true when the handler is gone consumes the message; the false returned at
            // the end lets the wrapping Handler's own handleMessage see the message as well.
            if (messageHandler == null)
            {
                return true;
            }

            switch (message.what)
            {
                // 三方登录头像下载
                case 60:
                {
                    // The download itself happens off the main thread; AvatarDownloadTask then
                    // saves the image and chains to message 62, which uploads it.
                    if (customerInfo != null)
                    {
                        String userHeadImgUrl = customerInfo.getAvatar();
                        if (!StringUtil.isEmpty(userHeadImgUrl))
                        {
                            // 后台下载头像
                            new AvatarDownloadTask().execute(userHeadImgUrl);
                        }
                    }
                    break;
                }

                // 上传用户信息
                case 61:
                {
                    // Posts nickname, birthday and sex as a form, with customername also carrying
                    // the nickname; both callbacks ignore the outcome, so a failed update is not
                    // retried.
                    if (NetworkUtils.isNetworkAvailable(MainActivity.this) && customerInfo != null)
                    {
                        String httpTemp = customerInfo.getUpdateCustomerAccountInfoUrl();
                        if (!StringUtil.isEmpty(httpTemp))
                        {
                            int sex = customerInfo.getSex();
                            String nickName = customerInfo.getNickname();
                            String birthday = customerInfo.getBirthday();

                            // The usertoken placeholder %1$s is left unfilled here and handed to
                            // CommonUtil.formatWithConfig; an empty result skips the request.
                            httpTemp = CommonUtil.appendParam(httpTemp, "usertoken=%1$s&type=AndroidMobile");
                            Logger.logVerbose("httpUrl:" + httpTemp);
                            httpTemp = CommonUtil.formatWithConfig(httpTemp);

                            if (!StringUtil.isEmpty(httpTemp))
                            {
                                // 形成HttpUrl实体对象
                                HttpRequest request = new HttpRequest.Builder()
                                        .url(httpTemp).param("customername", nickName)
                                        .param("nickname", nickName).param("birthday", birthday)
                                        .param("sex", String.valueOf(sex)).build();
                                request.postForm(String.class, new Listener()
                                {
                                    @Override
                                    public void onSuccess(Object data)
                                    {

                                    }

                                    @Override
                                    public void onError(Throwable ex)
                                    {

                                    }
                                });
                            }
                        }
                    }

                    break;
                }

                // 上传头像
                case 62:
                {
                    // message.obj must be the File saved by AvatarDownloadTask; a missing file or
                    // no network drops the upload without notice.
                    File headImgFile = (File) message.obj;
                    if (NetworkUtils.isNetworkAvailable(MainActivity.this) && headImgFile != null
                            && headImgFile.exists())
                    {
                        if (customerInfo != null)
                        {
                            String httpTemp = customerInfo.getUpdateCustomerAccountInfoUrl();
                            if (!StringUtil.isEmpty(httpTemp))
                            {
                                int sex = customerInfo.getSex();
                                String nickName = customerInfo.getNickname();
                                String birthday = customerInfo.getBirthday();

                                httpTemp = CommonUtil.appendParam(httpTemp, "usertoken=%1$s&type=AndroidMobile");
                                httpTemp = CommonUtil.formatWithConfig(httpTemp);

                                if (!StringUtil.isEmpty(httpTemp))
                                {
                                    // 形成HttpUrl实体对象
                                    HttpRequest request = new HttpRequest.Builder()
                                            .url(httpTemp).param("customername", nickName)
                                            .param("nickname", nickName).param("birthday", birthday)
                                            .param("sex", String.valueOf(sex)).build();
                                    // Sends the same profile fields as message 61 plus the file
                                    // under the part name avatar, so when submitAvatar is set the
                                    // profile update travels with the avatar and message 61 is not
                                    // scheduled.
                                    request.uploadFile("avatar", headImgFile, ResponseUserInfo.class,
                                            new Listener()
                                            {
                                                @Override
                                                public void onSuccess(Object data)
                                                {

                                                }

                                                @Override
                                                public void onError(Throwable ex)
                                                {

                                                }
                                            });
                                }
                            }
                        }
                    }

                    break;
                }

                // MainActivity后台清理下载缓存
                case 63:
                {
                    // Runs on its own thread because it stops a service and walks the download
                    // database.
                    new DownloadCleanupThread().start();
                    break;
                }

                // 进入推送页面
                case 64:
                {
                    // The stored umengMessage value is opened by key through PushNavigator; an
                    // empty value does nothing.
                    if (!StringUtil.isNullOrEmpty(umengMessage))
                    {
                        PushNavigator.openByKey(MainActivity.this, umengMessage); // 跳转到友盟消息指定页面
                    }

                    break;
                }

                // 请求首页推送数据
                case 65:
                {
                    // Skips the request while an upgrade dialog exists, while umengMessage is set,
                    // or while UsageLimitUtil reports resting.
                    if (upgradeDialog == null && StringUtil.isNullOrEmpty(umengMessage))
                    {
                        if (!UsageLimitUtil.isResting(MainActivity.this))
                        {
                            if (NetworkUtils.isNetworkAvailable(MainActivity.this))
                            {
                                // The list URL comes from the IndexDB key functionProgramListUrl;
                                // a missing value ends the job.
                                String storyHomeListUrl = new IndexDB(MainActivity.this).getValue("functionProgramListUrl");
                                if (!StringUtil.isNullOrEmpty(storyHomeListUrl))
                                {
                                    storyHomeListUrl = CommonUtil.appendParam(storyHomeListUrl,
                                            "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile");
                                    // String.format fills the template: %1$s becomes the literal
                                    // %s so a later formatting step can supply it, start becomes 0
                                    // and total 1. For example
                                    // usertoken=%1$s&start=%2$d&total=%3$d turns into
                                    // usertoken=%s&start=0&total=1, asking for just the first
                                    // item.
                                    storyHomeListUrl = CommonUtil.formatWithConfig(String.format(storyHomeListUrl,
                                            "%s", 0, 1));

                                    // Cancelling by tag first keeps a repeated request from
                                    // overlapping one still in flight.
                                    RetrofitClient.getInstance().cancel("homePushTag");
                                    HttpRequest httpRequest = new HttpRequest.Builder().tag("homePushTag").url(storyHomeListUrl)
                                            .build();
                                    httpRequest.get(String.class, new Listener()
                                    {
                                        @Override
                                        public void onSuccess(Object result)
                                        {
                                            String responeData = (String) result;
                                            // The response goes back through the handler as
                                            // message 66 instead of being parsed in the callback;
                                            // a null handler drops it.
                                            if (messageHandler != null)
                                            {
                                                Message message = messageHandler.handler.obtainMessage();
                                                message.what = 66;
                                                message.obj = responeData;
                                                messageHandler.sendMessage(message);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable ex)
                                        {

                                        }
                                    });
                                }
                            }
                        }
                    }

                    break;
                }

                // 处理首页推送数据
                case 66:
                {
                    String responeData = (String) message.obj;
                    // Nothing is shown unless the parsed data reports a positive total and a
                    // non-empty list; only the first list entry is used.
                    ProgramDatas homeData = JsonParser.parseProgramDatas(responeData);
                    if (homeData != null && homeData.getTotalNum() > 0)
                    {
                        if (homeData.getList() != null && homeData.getList().size() > 0)
                        {
                            // An UpdateDialog that already holds a Dialog counts as blocking, so
                            // the push popup does not stack on the upgrade prompt.
                            boolean noDialog = true;
                            if (upgradeDialog != null)
                            {
                                Dialog dialog = upgradeDialog.getDialog();
                                if (dialog != null)
                                {
                                    noDialog = false;
                                }
                            }

                            // 判断是否在息屏时段 & 没有升级对话框
                            if (RestDialogActivity.isRestMode && noDialog)
                            {
                                // 首页推送弹框
                                final CampaignPushDialog pushDialog = CampaignPushDialog.newInstance(MainActivity.this);
                                final ProgramList list = homeData.getList().get(0);
                                // homePushId remembers the last pushed entry id, with 0 meaning
                                // none; for example a stored 42 skips entry 42, while entry 43
                                // shows the dialog.
                                int id = PreferenceUtil.get(MainActivity.this, "homePushId", 0);
                                // 判断是否在首页推送过同样内容
                                if (id == 0 || list.getId() != id)
                                {
                                    // 获取封面缩略图路径
                                    String imgUrl = list.getImageUrl();
                                    List<ImageList> imgList = list.getImageList();
                                    if ((imgList != null && imgList.size() > 0)
                                            || (!StringUtil.isNullOrEmpty(imgUrl)))
                                    {
                                        // 是否有大图
                                        if (imgList != null)
                                        {
                                            // Scans every image and keeps the last type 1 entry
                                            // with a non-empty URL, replacing the cover URL; cover
                                            // a with images type 2 b, type 1 c and type 1 empty
                                            // ends with c.
                                            for (int i = 0; i < imgList.size(); i++)
                                            {
                                                if (imgList.get(i).getType() == 1)
                                                {
                                                    if (!StringUtil.isNullOrEmpty(imgList.get(i).getFileurl()))
                                                    {
                                                        imgUrl = imgList.get(i).getFileurl();
                                                    }
                                                }
                                            }
                                        }

                                        if (!StringUtil.isNullOrEmpty(imgUrl))
                                        {
                                            // 记录id
                                            PreferenceUtil.put(MainActivity.this, "homePushId", list.getId());
                                            // 首页推送信息
                                            pushDialog.imageUrl = imgUrl;

                                            // 弹框点击事件
                                            pushDialog.clickListener = new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // 单节目(单点)
                                                    if (list.getType() == 1)
                                                    {
                                                        // Parent id and name come from whichever menu sits
                                                        // first in homeMenus.
                                                        HomeMenuDatas menuData = homeMenus.get(0);
                                                        String imgUrl = null; // 大图缩略图路径
                                                        ProgramInfoData programInfoData = null;

                                                        if (list != null && menuData != null)
                                                        {
                                                            programInfoData = new ProgramInfoData();
                                                            programInfoData.setParentId(menuData.getId());
                                                            programInfoData.setParentName(menuData.getName());
                                                            programInfoData.setParentImageUrl(null);

                                                            // 单集
                                                            if (list.getType() == 1)
                                                            {
                                                                programInfoData.setCompilationId(list.getId());
                                                                programInfoData.setCompilationName(list.getName());
                                                                programInfoData.setCompilationImage(list.getImageUrl());
                                                                // 设置剧集视频id
                                                                programInfoData.setVideoId(list.getId());
                                                                programInfoData.setVideoName(list.getName());
                                                                programInfoData.setVideoImageUrl(list.getImageUrl());
                                                            }
                                                            // 单曲
                                                            else if (list.getType() == 2)
                                                            {
                                                                programInfoData.setCompilationId(0);
                                                                programInfoData.setCompilationName(null);
                                                                programInfoData.setCompilationImage(null);
                                                                // 设置剧集视频id
                                                                programInfoData.setVideoId(list.getId());
                                                                programInfoData.setVideoName(list.getName());
                                                                programInfoData.setVideoImageUrl(list.getImageUrl());
                                                            }

                                                            // 获取封面缩略图路径
                                                            List<ImageList> imgList = list.getImageList();
                                                            // The recommend image is the first type 4 image;
                                                            // when images exist but none is type 4 the recommend
                                                            // URL is set to null, and with no images it is left
                                                            // unset.
                                                            if (imgList != null && imgList.size() > 0)
                                                            {
                                                                for (int index = 0; index < imgList.size(); index++)
                                                                {
                                                                    if (imgList.get(index).getType() == 4)
                                                                    {
                                                                        // 大图缩略图路径
                                                                        imgUrl = imgList.get(index).getFileurl();
                                                                        break;
                                                                    }
                                                                }

                                                                programInfoData.setRecommendImgUrl(imgUrl);
                                                            }

                                                            // Free flag, product id and price come only from the
                                                            // first charge entry.
                                                            if (list.getCharge() != null && list.getCharge().size() > 0)
                                                            {
                                                                programInfoData.setFree(list.getCharge().get(0).getFree());
                                                                programInfoData.setProductid(list.getCharge().get(0).getProductid());
                                                                programInfoData.setProductprice(list.getCharge().get(0).getProductprice());
                                                            }
                                                            programInfoData.setParentIsSeries(0);
                                                            programInfoData.setType(list.getType());
                                                            programInfoData.setMediaType(list.getMediaType());
                                                            programInfoData.setProgramListUrl(list.getProgramListUrl());
                                                            programInfoData.setDetailUrl(list.getDetailUrl());
                                                            programInfoData.setTerminalStateUrl(list.getTerminalStateUrl());
                                                            programInfoData.setDuration(list.getDuration());
                                                            programInfoData.setPlayCount(list.getPlaycount());
                                                            programInfoData.setParentIsSeries(0);
                                                        }

                                                        // 跳转付费专辑界面
                                                        Intent intent = new Intent();
                                                        Bundle bundle = new Bundle();
                                                        intent.setClass(MainActivity.this, PaySeriesActivity.class);
                                                        bundle.putSerializable("programInfoData", programInfoData);
                                                        intent.putExtras(bundle);
                                                        startActivity(intent);
                                                    }
                                                    // 活动推送
                                                    else if (list.getType() == 14)
                                                    {
                                                        // Passes the whole list entry under homePushData; an
                                                        // entry without a detail URL opens nothing.
                                                        if (list != null && !StringUtil.isNullOrEmpty(list.getDetailUrl()))
                                                        {
                                                            Intent intent = new Intent();
                                                            intent.setClass(MainActivity.this, WebActivity.class);
                                                            Bundle bundle = new Bundle();
                                                            bundle.putSerializable("homePushData", list);
                                                            intent.putExtras(bundle);
                                                            startActivity(intent);
                                                        }
                                                    }

                                                    // Dismisses after whichever branch ran, including
                                                    // types that neither 1 nor 14 handles.
                                                    pushDialog.dismiss();
                                                }
                                            };

                                            // Shown through getFragmentManager, with TAG as the
                                            // fragment tag.
                                            pushDialog.show(getFragmentManager(), TAG);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // 下载开机画面
                case 67:
                {
                    if (NetworkUtils.isNetworkAvailable(MainActivity.this))
                    {
                        // The start picture is fetched only when the isDownloadStartPic preference
                        // is true; its URL comes from IndexDB key welecomePictureUrl and is
                        // trimmed before DownloadPicTask runs.
                        boolean isDownloadStartPic = PreferenceUtil.get(MainActivity.this, "isDownloadStartPic", false);
                        if (isDownloadStartPic)
                        {
                            String adUrl = new IndexDB(MainActivity.this).getValue("welecomePictureUrl");
                            if (!StringUtil.isNullOrEmpty(adUrl))
                            {
                                new DownloadPicTask(MainActivity.this).execute(adUrl.trim());
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            return false;
        }
    };

    /**
     *
     * 下载第三方登录用户的头像
     *
     */
    final class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Runs on a worker thread; params[0] is the avatar URL.
         */
        @Override
        protected Bitmap doInBackground(String... params)
        {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap headIconBitmap)
        {
            // Runs on the main thread; a null bitmap, from a failed download or undecodable data,
            // ends the chain and no upload is sent.
            if (headIconBitmap != null)
            {
                // 需要上传头像文件
                File headIconFile = saveAvatarFile(headIconBitmap);
                // Message 62 carries the saved File as obj so the handler can upload it.
                if (messageHandler != null && headIconFile != null)
                {
                    // 发送上传头像消息
                    Message message = messageHandler.handler.obtainMessage();
                    message.what = 62;
                    message.obj = headIconFile;
                    messageHandler.sendMessage(message);
                }
            }
        }

        private Bitmap downloadBitmap(String... params)
        {
            if (params != null && params.length > 0)
            {
                String userHeadImgUrl = params[0];
                if (userHeadImgUrl != null && !TextUtils.isEmpty(userHeadImgUrl))
                {
                    // A fresh client issues a synchronous call, which works here because
                    // doInBackground runs off the main thread.
                    OkHttpClient httpClient = new OkHttpClient();
                    try
                    {
                        Response response = httpClient.newCall(new Request.Builder().url(userHeadImgUrl).build()).execute();
                        if (response != null)
                        {
                            InputStream bitmapInputStream = response.body().byteStream();
                            if (bitmapInputStream != null)
                            {
                                // 解码头像
                                Bitmap headIconBitmap = BitmapFactory.decodeStream(bitmapInputStream);
                                bitmapInputStream.close();
                                return headIconBitmap;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Network or I/O failure falls through to the null return below.
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

    }

    /**
     * MainActivity后台清理下载缓存
     */
    final class DownloadCleanupThread extends Thread
    {
        @Override
        public void run()
        {
            // Stops a running DownloadService before any record is touched.
            super.run();
            // 判断如果下载服务开着,就关闭
            if (ServiceUtil.isServiceRunning(MainActivity.this, "com.mimelor.xiaoyustory.service.DownloadService"))
            {
                ServiceUtil.stopService(MainActivity.this, DownloadService.TAG);
            }

            // 将数据库状态为下载中的数据设为暂停
            DownloadDatabase database = new DownloadDatabase(MainActivity.this, "AudioDownloads");
            List<ProgramInfoData> programInfoDatas = database.getAllPrograms();

            // 数据库有数据
            if (programInfoDatas.size() > 0)
            {
                for (int i = 0; i < programInfoDatas.size(); i++)
                {
                    // A row is paused when it is unfinished, not already paused and still found by
                    // hasVideo; isFinish 0 with isPause 0 becomes isPause 1, while a row with
                    // isFinish 1 is left alone.
                    boolean flag = programInfoDatas.get(i).getIsFinish() != 1
                            && programInfoDatas.get(i).getIsPause() == 0;
                    if (flag && database.hasVideo(programInfoDatas.get(i).getVideoId()))
                    {
                        database.setIsPause(1, programInfoDatas.get(i).getVideoId());
                    }
                }

            }
            else
            {
                // 下载文件保存的路径
                String savePathString = CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/";
                // With no download records the whole download folder under external storage is
                // deleted, removing leftover files.
                FileUtil.deleteRecursively(savePathString);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Uses messageHandler, searchIcon and goTopButton, which initView and initData assign, so
        // those must have run before the body below.
        super.onCreate(savedInstanceState);

        pageName = TAG; // 页面名称
        // Registered before the state check so the unregister in onDestroy has a matching
        // registration even on the early-return path.
        EventBus.getDefault().register(this);

        // 如果不是运行中状态,则跳出
        if (AppState.getInstance().state != 0)
        {
            return;
        }

        // Clears the mobileNetSwitchOnece preference at each launch that gets this far.
        PreferenceUtil.put(this, "mobileNetSwitchOnece", false);

        // 底部导航菜单初始化
        homeMenus = new ArrayList<HomeMenuDatas>();
        // Only categories with code xiaoyugushi become tabs, and each replaces the saved row of
        // that code in HomeMenuDB. When the extra is missing, AppConfig.homeMenus is left as it
        // was and the list holds just the mine tab.
        List<CategoryDatas> menuCategoryTempList = (List<CategoryDatas>) getIntent().getSerializableExtra("home_menu");
        if (menuCategoryTempList != null)
        {
            for (int i = 0; i < menuCategoryTempList.size(); i++)
            {
                CategoryDatas categoryData = menuCategoryTempList.get(i);
                if ("xiaoyugushi".equals(categoryData.getCode()))
                {
                    HomeMenuDatas tabMenu = new HomeMenuDatas();

                    tabMenu.setId(categoryData.getId());
                    tabMenu.setName(categoryData.getName());
                    tabMenu.setCode(categoryData.getCode());
                    tabMenu.setSubCategoryUrl(categoryData.getSubCategoryUrl());
                    tabMenu.setProgramListUrl(categoryData.getProgramListUrl());
                    tabMenu.setPoster(categoryData.getPoster());
                    tabMenu.setLogo(categoryData.getLogo());
                    tabMenu.setHpbcUrl(categoryData.getHpbcUrl());
                    // Index 0 of getTabIcons is the normal icon and index 1 the selected icon.
                    tabMenu.setDefaultLogo(getTabIcons(categoryData.getCode())[0]);
                    tabMenu.setFocusLogo(getTabIcons(categoryData.getCode())[1]);

                    tabMenu.setGetMoreUrl(categoryData.getGetMoreUrl());//查看更多的地址

                    //专辑列表地址
                    tabMenu.setProgramsAnDepisodesUrl(categoryData.getProgramsAnDepisodesUrl());

                    homeMenus.add(tabMenu);

                    HomeMenuDB homeMenuDB = new HomeMenuDB(this);
                    if (homeMenuDB.hasMenu("xiaoyugushi"))
                    {
                        homeMenuDB.deleteMenu("xiaoyugushi");
                    }
                    homeMenuDB.saveMenu(tabMenu);
                }
            }
            AppConfig.getInstance().homeMenus = homeMenus;
        }

        // 加入第二个导航Tab
        HomeMenuDatas tabMenu2 = new HomeMenuDatas();
        tabMenu2.setName(getResources().getString(R.string.my));
        tabMenu2.setCode("mine");
        tabMenu2.setDefaultLogo(getTabIcons("mine")[0]);
        tabMenu2.setFocusLogo(getTabIcons("mine")[1]);
        homeMenus.add(tabMenu2);

        // Runs after both kinds of tab exist, since it reads index 1 for the my tab.
        updateTabTexts();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The first tab decides the initial fragment: a story tab shows StoryFragment with the
        // search icon, a lone mine tab shows MyFragment and hides the search and go-top buttons.
        if (homeMenus != null && homeMenus.size() > 0)
        {
            String menuCode = homeMenus.get(0).getCode();
            switch (menuCode)
            {
                // "小语时间"
                case "xiaoyugushi":
                    searchIcon.setVisibility(View.VISIBLE);
                    currentFragment = new StoryFragment();
                    ((StoryFragment) currentFragment).menuData = homeMenus.get(0);
                    fragmentTransaction.add(R.id.fragment_content, currentFragment, StoryFragment.TAG);
                    break;
                // "我的"
                case "mine":
                    currentFragment = new MyFragment();
                    searchIcon.setVisibility(View.GONE);
                    goTopButton.setVisibility(View.GONE);
                    ((MyFragment) currentFragment).menuData = homeMenus.get(0);
                    fragmentTransaction.add(R.id.fragment_content, currentFragment, MyFragment.TAG);
                    break;
                default:
                    currentFragment = null;
                    break;
            }

            updateTabImages(menuCode);

            // commitAllowingStateLoss avoids the exception a plain commit throws once state has
            // been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Records the open time and refreshes usage state before asking whether a rest period is
        // active; when resting the player gets command 121 and the rest screen may open, otherwise
        // message 64 handles the push deep link.
        UsageLimitUtil.recordOpenApkTime(context);
        UsageLimitUtil.refreshUsageState(context);
        if (UsageLimitUtil.isResting(this))
        {
            showRestIfUnlocked();
        }
        else
        {
            messageHandler.sendEmptyMessage(64);
        }

        // 启动Epg心跳服务
        Intent epgServiceIntent = new Intent(this, EPGHeartService.class);
        // EPGHeartService is started here and stopped again in onDestroy.
        startService(epgServiceIntent);

        // 开始TIME_TICK广播接收
        IntentFilter timeTickFilter = new IntentFilter();
        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK is delivered only to receivers registered in code, so it is registered
        // here and the flag records it for onDestroy.
        registerReceiver(timeTickReceiver, timeTickFilter);
        timeTickRegistered = true;

        if (messageHandler != null)
        {
            // Avatar submission wins over the plain profile update; either one waits one second.
            if (submitAvatar)
            {
                messageHandler.sendEmptyMessageDelayed(60, 1000);
            }
            else if (submitUserInfo)
            {
                messageHandler.sendEmptyMessageDelayed(61, 1000);
            }

            // MainActivity后台清理下载缓存
            messageHandler.sendEmptyMessage(63);
        }

        // 检查升级
        if (NetworkUtils.isNetworkAvailable(MainActivity.this))
        {
            // In this class 65 is queued only from this listener, so the home push request needs
            // the network, a stored apkUpdateUrl and a callback from UpgradeCallback.
            String apkUpdateUrl = new IndexDB(MainActivity.this).getValue("apkUpdateUrl");
            if (!StringUtil.isNullOrEmpty(apkUpdateUrl))
            {
                UpgradeManager.OnUpgradeListener appUpgradeListener = new UpgradeManager.OnUpgradeListener()
                {
                    @Override
                    public void onUpgradeInfo(List<UpgradePackageInfo> upgradePackageInfos)
                    {
                        if (upgradePackageInfos != null && upgradePackageInfos.size() > 0)
                        {
                            for (int i = 0; i < upgradePackageInfos.size(); i++)
                            {
                                // Only apk entries for package com.mimelor.xiaoyustory count; each
                                // match is stored in AppConfig even when it is not newer.
                                if ("apk".equals(upgradePackageInfos.get(i).getFileType())
                                        && "com.mimelor.xiaoyustory".equals(upgradePackageInfos.get(i).getPackageName()))
                                {
                                    upgradeVersionCode = upgradePackageInfos.get(i).getVersionCode();
                                    AppConfig.getInstance().upgradeVersionCode = upgradeVersionCode;
                                    AppConfig.getInstance().upgradeInfo = upgradePackageInfos.get(i);

                                    int currentVersionCode = AppUtils.getVersionCode(MainActivity.this);
                                    // A newer server build shows the new-version icon: server 120
                                    // against installed 118 shows it, 118 against 118 hides it.
                                    // The dialog also needs an empty umengMessage and
                                    // RestDialogActivity.isRestMode.
                                    if (upgradeVersionCode > currentVersionCode)
                                    {
                                        UpgradePackageInfo upgradePackageInfo = upgradePackageInfos.get(i);
                                        // 如果没有收到友盟消息才弹出升级对话框
                                        if (StringUtil.isNullOrEmpty(umengMessage) && RestDialogActivity.isRestMode)
                                        {
                                            if (upgradeDialog == null)
                                            {
                                                // The dialog object is reused across callbacks, and
                                                // its existence blocks the home push in messages 65
                                                // and 66.
                                                upgradeDialog = UpdateDialog.newInstance(upgradePackageInfo);
                                            }
                                            upgradeDialog.show(getSupportFragmentManager(), UpdateDialog.TAG);
                                        }

                                        // 设置更新图标
                                        newVersionIcon.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        newVersionIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        if (messageHandler != null)
                        {
                            // The home push request is queued 50 ms after the upgrade result,
                            // whether or not any package matched.
                            messageHandler.sendEmptyMessageDelayed(65, 50);
                        }
                    }
                };

                GetRequest request = OkGo.get(apkUpdateUrl);
                request.tag("checkUpgrade").params(null);
                // okgo升级检测
                request.execute(new UpgradeCallback(appUpgradeListener));
            }
        }

        // 下载开机画面
        if (messageHandler != null)
        {
            messageHandler.sendEmptyMessageDelayed(67, 3000); // 延迟3秒加载
        }

        // 在子线程中读取上一次的播放列表
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Play history is kept per user: the cache table name is LastPlayHistory followed
                // by the stored userId.
                String userId = new IndexDB(getApplicationContext()).getValue("userId");

                // 1.1获取上一次播放列表
                ProgramInfoCache mPlayInfoCache = new ProgramInfoCache(MainActivity.this,
                        "LastPlayHistory" + userId);
                List<ProgramInfoData> programInfoDatas = mPlayInfoCache
                        .queryOrdered(DatabaseHelper.ORDER_BY);
                if (programInfoDatas.size() > 0) // 有播放过
                {

                    // theLastOneProgramId picks the starting index; when no entry has that videoId
                    // the index stays 0. For videoIds 5, 9 and 12 with stored 9 the index is 1.
                    int lastId = PreferenceUtil.get(MainActivity.this, "theLastOneProgramId",
                            0);

                    // 1.2处理后的结果给ProApplication类
                    app.programList = programInfoDatas; // 传值给ProApplication类
                    app.programMap = null; // 保证程序一运行时map是null

                    int indexId = 0;
                    for (int i = 0; i < programInfoDatas.size(); i++)
                    {
                        if (programInfoDatas.get(i).getVideoId() == lastId)
                        {
                            indexId = i;
                            break;
                        }
                    }

                    // The same index seeds both the selected item and the page index.
                    app.selectedIndex = indexId;
                    app.pageIndex = indexId;
                }

            }
        }).start();

    }

    @Override
    protected boolean isStatusBarEnabled()
    {
        // Returns true for the BaseActivity status bar option; initData offsets the search icon by
        // the status bar height to match.
        return true;
    }

    @Override
    protected void initView()
    {
        super.initView();

        // app and messageHandler are set here because onCreate's body and handlerCallback depend
        // on them.
        app = ProApplication.getInstance();
        messageHandler = new SafeHandler(handlerCallback);

        // 获取参数,包括是否更新用户信息
        customerInfo = (CustomerInfoData) getIntent().getSerializableExtra("customerInfoData");
        submitAvatar = getIntent().getBooleanExtra("isSubmitAvatar", false);
        submitUserInfo = getIntent().getBooleanExtra("isSubmitUserInfo", false);

        // Clears playback state from an earlier session before the history thread in onCreate
        // fills it again.
        app.pageIndex = 0; // 精选页面
        app.selectedIndex = 0; // 默认选择集数0
        app.programMap = null; // 重置项目缓存
        app.programList = null;
        app.currentProgram = null;

        // 判断登录类型
        if (AppConfig.getInstance().loginWay != 5)
        {
            submitAvatar = false;
            submitUserInfo = false;
        }

        // 获取友盟消息
        umengMessage = getIntent().getStringExtra("umengMsg");
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main;
    }

    @Override
    protected void initData()
    {
        super.initData();

        searchIcon = (ImageView) findViewById(R.id.iv_search_icon);
        storyTab = (ImageText) findViewById(R.id.btn_Story);
        playButton = (ImageView) findViewById(R.id.btn_play);
        myTab = (ImageText) findViewById(R.id.btn_my);
        bottomLayout = (LinearLayout) findViewById(R.id.main_buttom_layout);
        myTab = (ImageText) findViewById(R.id.btn_my);
        bottomLayout = (LinearLayout) findViewById(R.id.main_buttom_layout);
        goTopButton = (GoTopImage) findViewById(R.id.goto_top);
        newVersionIcon = (ImageView) findViewById(R.id.iv_new_ver);

        // 播放按钮
        playButton.setImageResource(R.mipmap.home_icon_play);
        // A LinearInterpolator gives the rotation a constant speed instead of the default easing.
        playRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.main_play_img_rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        playRotateAnimation.setInterpolator(interpolator);

        // 搜索按钮
        RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int statusBarHeight = StatusBarUtil.getStatusBarHeight((Context) this);
        // Above API 19 the top margin adds the status bar height to 10 dp; a 72 px bar at density
        // 3 gives 72 + 30 = 102 px top and 60 px left. Older versions use a flat 20 dp top.
        if (Build.VERSION.SDK_INT > 19)
        {
            searchParams.setMargins(DensityUtils.dp2px(this, 20.0F), statusBarHeight
                    + DensityUtils.dp2px(this, 10.0F), 0, 0);
        }
        else
        {
            searchParams.setMargins(DensityUtils.dp2px(this, 20.0F), DensityUtils.dp2px(this, 20.0F), 0, 0);
        }
        searchIcon.setLayoutParams(searchParams);
    }

    @Override
    protected void initListener()
    {
        super.initListener();
        // All four views share this activity's onClick, which switches on the view id.
        searchIcon.setOnClickListener(this);
        storyTab.setOnClickListener(this);
        myTab.setOnClickListener(this);
        playButton.setOnClickListener(this);
    }

    /**
     *
     * 根据不同的code获得对应的图标
     *
     */
    private static int[] getTabIcons(String code)
    {
        // Index 0 holds the normal icon and index 1 the selected one; null, blank or unknown codes
        // fall back to the story icons, and the code is trimmed before comparing.
        int[] icons = new int[2];

        if (code != null && !TextUtils.isEmpty(code))
        {
            code = code.trim();
            if ("xiaoyugushi".equals(code))
            {
                icons[0] = R.mipmap.icon_story_normal;
                icons[1] = R.mipmap.icon_story_sel;
            }
            else if ("mine".equals(code))
            {
                icons[0] = R.mipmap.icon_my_normal;
                icons[1] = R.mipmap.icon_my_sel;
            }
            else
            {
                // 使用默认图标
                icons[0] = R.mipmap.icon_story_normal;
                icons[1] = R.mipmap.icon_story_sel;
            }
        }
        else
        {
            // 使用默认图标
            icons[0] = R.mipmap.icon_story_normal;
            icons[1] = R.mipmap.icon_story_sel;
        }

        return icons;
    }

    /**
     *
     * 更新按钮文字
     *
     */
    private void updateTabTexts()
    {
        // Index 0 fills the story tab with its selected icon, matching the initial story
        // selection; the first index above 0 fills the my tab from index 1 and returns, so later
        // entries are ignored. With a single entry only the story tab is set.
        if (homeMenus != null)
        {
            for (int i = 0; i < homeMenus.size(); i++)
            {
                switch (i)
                {
                    case 0:
                        storyTab.setText(homeMenus.get(0).getName());
                        storyTab.setImage(homeMenus.get(0).getFocusLogo());
                        break;
                    default:
                        myTab.setText(homeMenus.get(1).getName());
                        myTab.setImage(homeMenus.get(1).getDefaultLogo());
                        return;
                }
            }
        }
    }

    /**
     *
     * 根据不同的code更新底部按钮的选中状态
     *
     */
    private void updateTabImages(String code)
    {
        // Swaps which tab shows its selected icon; the story case reads index 1 for the my tab,
        // the mine case reads the last entry, and unknown codes change nothing.
        switch (code)
        {
            case "xiaoyugushi":
                storyTab.setImage(homeMenus.get(0).getFocusLogo());
                myTab.setImage(homeMenus.get(1).getDefaultLogo());
                break;
            case "mine":
                storyTab.setImage(homeMenus.get(0).getDefaultLogo());
                myTab.setImage(homeMenus.get(homeMenus.size() - 1).getFocusLogo());
                break;
            default:
                break;
        }
    }

    /**
     *
     * 切换Fragment。Tab type of the switch
     *
     */
    private void switchFragment(String type, int index)
    {
        // 回到顶部按钮隐藏
        if (goTopButton.isShown())
        {
            // A visible go-top button is hidden on each tab switch.
            goTopButton.setVisibility(View.GONE);
        }

        // 根据Tab名称选择不同的fragment
        String currentFragmentTag = null;
        // The tab label, not a code, picks the fragment: it is trimmed and compared with the
        // trimmed story and my strings.
        if (type != null && !TextUtils.isEmpty(type))
        {
            type = type.trim();

            if (type.equals(getResources().getString(R.string.story).trim()))
            {
                currentFragmentTag = StoryFragment.TAG;
            }
            else if (type.equals(getResources().getString(R.string.my).trim()))
            {
                currentFragmentTag = MyFragment.TAG;
            }
        }

        FragmentTransaction transaction = null;
        transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are looked up by tag so switching back reuses the existing instance.
        Fragment localFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);

        if (localFragment == null)
        {
            if (StoryFragment.TAG.equals(currentFragmentTag)) // 精选
            {
                localFragment = new StoryFragment();
                ((StoryFragment) localFragment).menuData = homeMenus.get(index);
            }
            else if (MyFragment.TAG.equals(currentFragmentTag)) // 我的
            {
                localFragment = new MyFragment();
                ((MyFragment) localFragment).menuData = homeMenus.get(index);
            }

            // 隐藏当前fragment并添加新的fragment
            transaction.hide(currentFragment);
            transaction.add(R.id.fragment_content, localFragment, currentFragmentTag);

            transaction.commitAllowingStateLoss();
        }
        else
        {
            // 如果当前fragmnet == 要加载的fragment
            if (localFragment == currentFragment)
            {
                // Re-selecting the shown tab returns before currentFragment changes; the
                // transaction begun above is left uncommitted.
                return;
            }

            // 添加显示fragment
            transaction.hide(currentFragment).show(localFragment);
            transaction.commitAllowingStateLoss();
        }

        // currentFragment tracks the shown fragment, and the next switch hides it.
        currentFragment = localFragment;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Each touch is offered to a BaseFragment first; the event still goes through normal
        // dispatch, so the fragment cannot consume it.
        if (currentFragment != null && currentFragment instanceof BaseFragment)
        {
            ((BaseFragment) currentFragment).handleTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_search_icon:
            {
                // 搜索界面
                if (currentFragment != null)
                {
                    // Search needs the network; without it a toast shows and nothing opens.
                    if (!NetworkUtils.isNetworkAvailable(this))
                    {
                        toast.show(R.string.network_invalid);
                        return;
                    }

                    HomeMenuDatas homeMenuData = null;
                    // 当前菜单的code
                    String currentFragmentTag = null;
                    // Any existing fragment maps to the code xiaoyugushi, so search uses the story
                    // menu; if no story tab was built nothing opens.
                    currentFragmentTag = currentFragment == null ? null : "xiaoyugushi";

                    if (currentFragmentTag != null && homeMenus != null && homeMenus.size() > 0)
                    {
                        for (int i = 0; i < homeMenus.size(); i++)
                        {
                            if (currentFragmentTag.equals(homeMenus.get(i).getCode()))
                            {
                                homeMenuData = homeMenus.get(i);
                                break;
                            }
                        }
                    }

                    if (homeMenuData != null)
                    {
                        // 跳转搜索界面
                        Intent intent = new Intent();
                        intent.setClass(this, SearchActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("homeMenuData", homeMenuData);

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

                break;
            }

            // 小语时间
            case R.id.btn_Story:
            {
                // Passes the story string so switchFragment matches StoryFragment, with menu index
                // 0.
                switchFragment(getString(R.string.story), 0);
                updateTabImages(homeMenus.get(0).getCode());
                searchIcon.setVisibility(View.VISIBLE);

                break;
            }

            // 我的
            case R.id.btn_my:
            {
                // The my tab is the last entry in homeMenus; its name was set from R.string.my in
                // onCreate, which is what switchFragment matches.
                updateTabImages(homeMenus.get(homeMenus.size() - 1).getCode());
                switchFragment(homeMenus.get(homeMenus.size() - 1).getName(), homeMenus.size() - 1);
                searchIcon.setVisibility(View.GONE);
                goTopButton.setVisibility(View.GONE);
                break;
            }

            // 播放页面
            case R.id.btn_play:
            {
                // The player opens only with a non-empty playlist; enterToPley tells it whether
                // AudioPlayerService is already running, and binding here lets the service report
                // play state back through replyMessenger.
                if (app.getProgramList() != null && app.getProgramList().size() > 0)
                {
                    Intent intent = new Intent(this, AudioPlayerActivity.class);

                    if (!ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService"))
                    {
                        // 播放服务未运行
                        intent.putExtra("enterToPley", false);
                    }
                    else
                    {
                        // 播放服务运行中，进入直接播放
                        intent.putExtra("enterToPley", true);
                    }

                    // 尝试绑定播放器
                    bindAudioService();

                    intent.putExtra("isShowPayLayoutKey", true);
                    startActivity(intent);
                }
                else
                {
                    // 当前没有播放列表
                    toast.show(getResources().getString(R.string.empty_playlist));
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     *
     * 通过存储Bitmap图像到私有目录
     * 保存头像文件
     *
     * @param headIconBitmap 头像图片
     * @return 保存的头像文件,失败时为null
     */
    private File saveAvatarFile(Bitmap headIconBitmap)
    {
        // 得到头像文件路径
        String headIconFilePath = "";
        // Falls back to the relative path data/data/com.mimelor.xiaoyustory when no app data dir
        // is reported, then adds thirdlogin/ with exactly one slash, so /x/files becomes
        // /x/files/thirdlogin/.
        String avatarRootPath = AppPathUtil.getAppDataDir(this.getApplicationContext());
        if (StringUtil.isEmpty(avatarRootPath))
        {
            avatarRootPath = "data/data/com.mimelor.xiaoyustory";
        }

        // 得到头像文件夹
        if (avatarRootPath.endsWith("/"))
        {
            avatarRootPath += "thirdlogin/";
        }
        else
        {
            avatarRootPath += "/thirdlogin/";
        }

        File avatarRootPathFile = new File(avatarRootPath);
        if (!avatarRootPathFile.exists())
        {
            avatarRootPathFile.mkdirs();
        }

        // 头像文件名固定为third.jpg
        headIconFilePath = avatarRootPath + "third.jpg";
        if (StringUtil.isEmpty(headIconFilePath))
        {
            return null;
        }

        try
        {
            // Each save overwrites the previous third.jpg.
            File avatarFile = new File(headIconFilePath);
            FileOutputStream outStream = new FileOutputStream(avatarFile);
            // Written as JPEG at quality 100; any exception while writing returns null, which
            // stops the upload.
            headIconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            return avatarFile;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    } // end saveAvatarFile

    /**
     * 接收客户端消息
     * @param holder
     */
    public void onEventMainThread(ProgramInfoHolder holder)
    {
        // EventBus delivers to methods named onEventMainThread on the main thread, so the view and
        // service calls below run there.
        if (holder != null)
        {
            switch (holder.eventType)
            {
                // These two events let other screens drive the binding; both go through the
                // audioServiceBound guard.
                case "startAudioPlayerService":
                {
                    // 开启后台播放服务
                    bindAudioService();
                    break;
                }

                case "stopAudioPlayerService":
                {
                    // 断开后台播放服务
                    unbindAudioService();
                    break;
                }

                case "netTypeChange":
                {
                    // The player receives 110 with true only when the mobile_net_switch preference
                    // is off and the device is on Wi-Fi; switch off on cellular sends false.
                    boolean isPlayPreNotification = false;
                    boolean mobileNetSwitch = PreferenceUtil.get(this, "mobile_net_switch", false);
                    if (!mobileNetSwitch && NetworkUtils.isWifi(this))
                    {
                        isPlayPreNotification = true;
                    }
                    if (serviceMessenger != null)
                    {
                        Message msg = Message.obtain();
                        msg.what = 110;
                        msg.obj = isPlayPreNotification;
                        try
                        {
                            serviceMessenger.send(msg);
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case "updatePayProgramInfo":
                {
                    // Pay and like updates reach only a shown StoryFragment; with MyFragment
                    // current they are dropped.
                    ProgramInfoData programInfo = holder.programInfo;
                    // 刷新列表中节目数据是否已付费
                    if (programInfo != null && currentFragment != null)
                    {
                        if (currentFragment instanceof StoryFragment)
                        {
                            StoryFragment fragment = (StoryFragment) currentFragment;
                            if (programInfo != null)
                            {
                                updateProgramIsPayInList(fragment, programInfo);
                            }
                        }
                    }
                    break;
                }

                case "updateLikeProgramInfo":
                {
                    ProgramInfoData programInfo = holder.programInfo;
                    // 刷新列表中节目数据是否点赞
                    if (programInfo != null && currentFragment != null)
                    {
                        if (currentFragment instanceof StoryFragment)
                        {
                            StoryFragment fragment = (StoryFragment) currentFragment;
                            if (programInfo != null)
                            {
                                updateProgramIsLikeInList(fragment, programInfo);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     *
     * 更新列表中节目数据是否付费成功
     *
     * @param fragment
     * @param programInfo
     */
    private void updateProgramIsPayInList(StoryFragment fragment, ProgramInfoData programInfo)
    {
        // Each of the three lists is searched for the first item whose id equals the program's
        // videoId; a match with charge entries gets free = 2 on its first charge. todayList and
        // moreStoryList are also pushed back to their adapters, while recommendList is changed in
        // place only.
        if (programInfo != null && fragment.todayAdapter != null
                && fragment.todayList != null)
        {
            int i = 0;
            for (i = 0; i < fragment.todayList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.todayList.get(i).getId())
                {
                    if (fragment.todayList.get(i).getCharge() != null
                            && fragment.todayList.get(i).getCharge().size() > 0)
                    {
                        // 是否免费0：收费，1：免费，2已经付费
                        fragment.todayList.get(i).getCharge().get(0).setFree(2);
                        fragment.todayAdapter.setItems(fragment.todayList);
                    }
                    break;
                }
            }
        }

        if (programInfo != null && fragment.moreStoryAdapter != null
                && fragment.moreStoryList != null)
        {
            int i = 0;
            for (i = 0; i < fragment.moreStoryList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.moreStoryList.get(i).getId())
                {
                    if (fragment.moreStoryList.get(i).getCharge() != null
                            && fragment.moreStoryList.get(i).getCharge().size() > 0)
                    {
                        // 是否免费0：收费，1：免费，2已经付费
                        fragment.moreStoryList.get(i).getCharge().get(0).setFree(2);
                        fragment.moreStoryAdapter.setItems(fragment.moreStoryList);
                    }
                    break;
                }
            }
        }

        if (programInfo != null && fragment.recommendList != null
                && fragment.recommendList.size() > 0)
        {
            int i = 0;
            for (i = 0; i < fragment.recommendList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.recommendList.get(i).getId())
                {
                    if (fragment.recommendList.get(i).getCharge() != null
                            && fragment.recommendList.get(i).getCharge().size() > 0)
                    {
                        // 是否免费0：收费，1：免费，2已经付费
                        fragment.recommendList.get(i).getCharge().get(0).setFree(2);
                    }
                    break;
                }
            }
        }
    }

    /**
     *
     * 更新列表中节目是否已点赞
     *
     * @param fragment
     * @param programInfo
     */
    private void updateProgramIsLikeInList(StoryFragment fragment, ProgramInfoData programInfo)
    {
        // Copies like count and toggle state to the first matching item in each list; adapters are
        // refreshed for the today and more-story lists only.
        if (programInfo != null && fragment.todayAdapter != null && fragment.todayList != null)
        {
            int i = 0;
            for (i = 0; i < fragment.todayList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.todayList.get(i).getId())
                {
                    fragment.todayList.get(i).setLikeCount(programInfo.getLikeCount());
                    fragment.todayList.get(i).setToggleLike(programInfo.getToggleLike());
                    fragment.todayAdapter.setItems(fragment.todayList);
                    break;
                }
            }
        }

        if (programInfo != null && fragment.moreStoryAdapter != null && fragment.moreStoryList != null)
        {
            int i = 0;
            for (i = 0; i < fragment.moreStoryList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.moreStoryList.get(i).getId())
                {
                    fragment.moreStoryList.get(i).setLikeCount(programInfo.getLikeCount());
                    fragment.moreStoryList.get(i).setToggleLike(programInfo.getToggleLike());
                    fragment.moreStoryAdapter.setItems(fragment.moreStoryList);
                    break;
                }
            }
        }

        if (programInfo != null && fragment.recommendList != null
                && fragment.recommendList.size() > 0)
        {
            int i = 0;
            for (i = 0; i < fragment.recommendList.size(); i++)
            {
                if (programInfo.getVideoId() == fragment.recommendList.get(i).getId())
                {
                    fragment.recommendList.get(i).setLikeCount(programInfo.getLikeCount());
                    fragment.recommendList.get(i).setToggleLike(programInfo.getToggleLike());
                    break;
                }
            }
        }
    }

    // 绑定服务监听Connection
    ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        // Wraps the binder in a Messenger and sends 112 with replyTo set, handing replyMessenger
        // to the service so it can send state back.
        @Override
        public void onServiceConnected(ComponentName name, IBinder arg1)
        {
            // 连接到后台播放Service
            serviceMessenger = new Messenger(arg1);

            // 发送用于回复的Messenger
            if (serviceMessenger != null)
            {
                Message message = Message.obtain();
                message.replyTo = replyMessenger;
                message.what = 112;
                try
                {
                    serviceMessenger.send(message);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     *
     * 通过Message显示播放动画
     *
     */
    Messenger replyMessenger = new Messenger(new Handler(new Handler.Callback()
    {
        // The Handler is created during field initialisation on the activity's thread, so replies
        // are handled where views may be touched.
        @Override
        public boolean handleMessage(Message message)
        {
            if (message == null)
            {
                return true;
            }

            switch (message.what)
            {
                // 获取服务播放状态
                case 113:
                {
                    // Message 113 carries play state in arg1: 1 spins the play button, any other
                    // value stops it.
                    if (message.arg1 == 1)
                    {
                        playButton.startAnimation(playRotateAnimation);
                    }
                    else
                    {
                        playButton.clearAnimation();
                    }
                    break;
                }

                case 128:
                {
                    // Message 128 with obj Story refreshes the recent list, but only while
                    // MyFragment is the shown fragment.
                    String tag = (String) message.obj;
                    if (tag != null)
                    {
                        switch (tag)
                        {
                            case "Story":
                                // 通知刷新
                                if (currentFragment instanceof MyFragment)
                                {
                                    MyFragment fragment = (MyFragment) currentFragment;
                                    fragment.refreshRecentList();
                                }

                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            return false;
        }
    }));

    /**
     *
     * 绑定播放服务
     *
     */
    public void bindAudioService()
    {
        // The flag keeps repeated calls from binding twice; since it stores bindService's result,
        // a failed bind can be retried.
        if (!audioServiceBound)
        {
            audioServiceBound = bindService(new Intent(MainActivity.this,
                    AudioPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     *
     * 断开播放服务
     *
     */
    private void unbindAudioService()
    {
        // 如果后台服务进程已经是运行中且已绑定,则解绑
        boolean isServiceRunning = ServiceUtil.isServiceRunning(this,
                "com.mimelor.xiaoyustory.service.AudioPlayerService");
        // Unbinds whenever a bind is recorded. The flag is cleared so the next bind goes through.
        if (isServiceRunning || audioServiceBound)
        {
            if (audioServiceBound)
            {
                // unbindService is called only with a recorded bind, since unbinding a connection
                // that is not bound throws IllegalArgumentException.
                unbindService(serviceConnection);
                audioServiceBound = false;
            }
        }
    }

    /**
     *
     * 发送状态请求方法
     *
     */
    public final void sendStateRequest()
    {
        // Sends 132 with replyTo so any answer lands in replyMessenger's handler; nothing is sent
        // before the service connects.
        if (serviceMessenger != null)
        {
            Message message = Message.obtain();
            message.replyTo = replyMessenger;
            message.what = 132;
            try
            {
                serviceMessenger.send(message);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps sendStateRequest as a Runnable for code that takes one; it keeps a strong reference to
     * the activity.
     */
    static final class StateRequestTask implements Runnable
    {
        final MainActivity activity;

        public StateRequestTask(final MainActivity activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.sendStateRequest();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back needs two presses within 2000 ms: a press at 10000 ms records the time and shows
        // the prompt, one at 11500 ms finishes, one at 12500 ms prompts again. Back is consumed
        // either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                // 返回
                case KeyEvent.KEYCODE_BACK:
                    if (lastBackPressTime + 2000 > System.currentTimeMillis())
                    {
                        toast.cancel();
                        super.onBackPressed();
                        this.finish();
                    }
                    else
                    {
                        toast.show(R.string.key_back_prompt);
                        lastBackPressTime = System.currentTimeMillis();
                    }

                    return true;

                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void sendPlayerCommand()
    {
        // Sends command 121 with no payload; it is dropped when the service is not connected.
        if (serviceMessenger != null)
        {
            Message msg = Message.obtain();
            msg.what = 121;
            try
            {
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    //向播放服务发送121命令，若UnlockDialogActivity处于激活状态，则弹出RestDialogActivity
    private void showRestIfUnlocked()
    {
        sendPlayerCommand();
        if (UnlockDialogActivity.isUnlockActive)
        {
            Intent intent = new Intent(this, RestDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 定时刷新当前状态的广播接收器
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Usage limits are checked only at these ticks, so they act with up to a minute of
            // delay.
            String action = intent.getAction();
            switch (action)
            {
                case Intent.ACTION_TIME_TICK:
                    //1分钟广播一次
                    switch (UsageLimitUtil.getUsageState(MainActivity.this.context))
                    {
                        // Usage state 2 takes the same path as a launch during rest.
                        case 2:
                            showRestIfUnlocked();
                            break;
                        default:
                            break;
                    }
                    if (ServiceUtil.isServiceRunning(MainActivity.this.context, "com.mimelor.xiaoyustory.service.AudioPlayerService"))
                    {
                        // When the play timer has run out, both timers are reset to 0, command 121
                        // goes to the player and a toast tells the user.
                        if (UsageLimitUtil.isAudioPlayTimeUp(MainActivity.this.context))
                        {
                            UsageLimitUtil.setStopAudioPlayTime(MainActivity.this.context, 0);
                            UsageLimitUtil.setAudioPlayTime(MainActivity.this.context, 0);

                            //倒计时时间到，发送命令给播放服务
                            sendPlayerCommand();
                            //播放时间使用完毕，提醒用户
                            toast.show(getResources().getString(R.string.timer_stop_play));
                        }
                    }
                    else
                    {
                        // With no player running, the stop time is cleared.
                        UsageLimitUtil.setStopAudioPlayTime(MainActivity.this.context, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null)
        {
            // exitRest starts a rest period and finishes; onDestroy then records rest state
            // instead of usage time.
            exitRest = intent.getBooleanExtra("exitRest", false); //退出息屏
            if (exitRest)
            {
                UsageLimitUtil.startRest(context);
                finish();
            }
            //用户点击home键的值抓取
            int key_home_action = intent.getIntExtra("key_home_action", 3);
            if (key_home_action == 2)
            {
                //打开欢迎页面并关闭当前页面
                Intent intentHome = new Intent();
                intentHome.setClass(MainActivity.this, WelcomeActivity.class);
                MainActivity.this.startActivity(intentHome);
                MainActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Tears down in order: EventBus, EPGHeartService and DownloadService, the upgrade manager,
        // the player binding, the tick receiver, the animation, then usage records.
        super.onDestroy();

        //解绑定事件
        EventBus.getDefault().unregister(this);

        if (ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.EPGHeartService"))
        {
            ServiceUtil.stopService(this, EPGHeartService.TAG);
        }

        if (ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.DownloadService"))
        {
            ServiceUtil.stopService(this, DownloadService.TAG);
        }

        UpgradeManager.release();
        //解绑定播放服务
        unbindAudioService();
        //结束计时广播接收
        if (timeTickRegistered)
        {
            // Unregisters only when onCreate registered, because unregistering an unknown receiver
            // throws IllegalArgumentException.
            unregisterReceiver(timeTickReceiver);
        }
        if (playButton != null)
        {
            // stop animation
            playButton.clearAnimation();
            playRotateAnimation.cancel();
        }
        //如果是退出息屏,则记录息屏状态,否则记录使用时间
        if (exitRest)
        {
            UsageLimitUtil.refreshRestState(context);
        }
        else
        {
            UsageLimitUtil.accumulateUseTime(context);
        }
        //记录此次APP关闭时间
        UsageLimitUtil.recordFinishApkTime(context);
        //重置播放计时
        UsageLimitUtil.setAudioPlayTime(context, 0);
        UsageLimitUtil.setStopAudioPlayTime(context, 0);
    }
}
