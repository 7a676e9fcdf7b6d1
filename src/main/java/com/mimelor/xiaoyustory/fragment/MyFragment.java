/*
 * Builds the personal page of the home screen: a user header with avatar, nickname, sex and age, a
 * grid of settings menu entries, and a grid of recently played stories. Views and the AppConfig
 * session are captured in initViews. loadData builds the menu, the SafeHandler and the per-user
 * history cache, and onActivityCreated fills the header through loginAccount. Work runs through
 * messageSender: message 50 refreshes the recent list after the first layout, and message 115,
 * posted by the updatePhoto broadcast, uploads the local avatar file. Clicks open purchase,
 * collection, download, listening, settings, message, profile-edit and player screens, most of
 * them behind a network and login check.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.AppUtils;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.common.commontool.util.TimeUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.BoughtActivity;
import com.mimelor.xiaoyustory.activity.CollectionActivity;
import com.mimelor.xiaoyustory.activity.CompilationHistoryActivity;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.HistoryActivity;
import com.mimelor.xiaoyustory.activity.MyListenActivity;
import com.mimelor.xiaoyustory.activity.MyMessageActivity;
import com.mimelor.xiaoyustory.activity.PhotoEditActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.activity.UserInfoEditActivity;
import com.mimelor.xiaoyustory.adapter.HistoryGridAdapter;
import com.mimelor.xiaoyustory.adapter.SimpleListAdapter;
import com.mimelor.xiaoyustory.adapter.ViewHolder;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.SettingMenu;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.localdb.DatabaseHelper;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramInfoCache;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.ScrollGridView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;
import com.upgrade.api.UpgradePackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 我的主页
 */
public class MyFragment extends BaseHomeFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ApkConfig {

    /**
     * Passed to RetrofitClient.cancel before each avatar upload is started.
     */
    public static final String TAG = "g";

    public HomeMenuDatas menuData = null;

    //==================控件================
    private ScrollGridView recentGridView = null;
    private GridView menuGridView = null;
    SimpleDraweeView userAvatarView = null;
    private ImageView sexImageView = null;
    private ImageView editUserImageView = null;
    private ImageView historyImageView = null;
    private TextView nameTextView = null;
    private TextView ageTextView=null;
    private TextView requestLoginTextView = null;
    private RelativeLayout editLayout = null;
    private ImageView myMessageImageView = null; // 我的消息标识
    private ImageView newMessageImageView = null; // 新消息标识
    //==================数据================
    private SimpleListAdapter menuAdapter = null;
    private List<SettingMenu> menuItems = null;

    private List<ProgramInfoData> recentStories = null;
    /**
     * Recently played cache, opened lazily under the name "StoryHistory" plus the stored userId;
     * both loadData and refreshRecentList create it if it is still null.
     */
    private ProgramInfoCache historyDb = null;
    private HistoryGridAdapter recentAdapter = null;
    AppConfig userSession = null;
    /**
     * Created in loadData and cleared in onDestroy. The layout listener, photoUpdateReceiver and
     * messageCallback all check it for null, so nothing is sent or handled before loadData or
     * after destruction.
     */
    private SafeHandler messageSender = null;
    /**
     * Local avatar file path built by message 115; the upload success listener reads it again to
     * store and reload the new avatar.
     */
    String photoPath = null;
    private String userId = null;
    private CustomerInfoData customerInfo = null;
    /**
     * Defaults to 1 until initViews copies AppConfig.loginWay; loginAccount shows sex, age and
     * nickname only for the values 0 and 5.
     */
    private int userType = 1;
    private ProApplication application = null;
    private UpgradePackageInfo upgradeInfo = null;
    /**
     * True when the server-offered versionCode is greater than the installed one; it drives the
     * badge on menu item 4.
     */
    private boolean hasUpgrade = false;

    /**
     * Whether the new-message badge is shown; seeded from ProApplication.hasPendingNotification in
     * loadData and overwritten by each notificationPush broadcast.
     */
    private boolean hasNotification = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_my;
    }

    @Override
    protected final void initViews() {
        super.initViews();

        // These are snapshots taken when the views are built. onActivityCreated and the message
        // button read userSession.loginWay afresh, but loginAccount uses this copied userType.
        userSession = AppConfig.getInstance();
        userType = userSession.loginWay;
        customerInfo = userSession.customerInfo;

        userAvatarView = (SimpleDraweeView) rootView.findViewById(R.id.user_imageView);
        sexImageView = (ImageView) rootView.findViewById(R.id.iv_sex);
        editUserImageView = (ImageView) rootView.findViewById(R.id.iv_edit_user);
        nameTextView = (TextView) rootView.findViewById(R.id.tv_user_info_name);
        ageTextView=(TextView)rootView.findViewById(R.id.tv_user_info_age);

        recentGridView = (ScrollGridView) rootView.findViewById(R.id.recently_gridView);

        menuGridView = (GridView) rootView.findViewById(R.id.menu_gridView);
        requestLoginTextView = (TextView) rootView.findViewById(R.id.request_login);
        editLayout = (RelativeLayout) rootView.findViewById(R.id.edit_layout);
        historyImageView = (ImageView) rootView.findViewById(R.id.history_img);
        myMessageImageView = (ImageView) rootView.findViewById(R.id.iv_my_message);
        newMessageImageView = (ImageView) rootView.findViewById(R.id.iv_new_message);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //刷新照片
        IntentFilter photoUpdateFilter = new IntentFilter();
        photoUpdateFilter.addAction("updatePhoto");
        getActivity().registerReceiver(photoUpdateReceiver, photoUpdateFilter);
        // 推送通知监听
        IntentFilter filter= new IntentFilter();
        filter.addAction("notificationPush");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver,filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the visibility switch below and fills the header avatar and text; it needs
        // userSession and customerInfo to have been captured in initViews.
        loginAccount();

        application = ProApplication.getInstance();

        // loginWay 1 is the logged-out state here: the edit controls are hidden and the
        // request-login text, which opens WelcomeActivity, is shown instead.
        if (userSession.loginWay != 1) {
            editLayout.setVisibility(View.VISIBLE);
            editUserImageView.setVisibility(View.VISIBLE);
            requestLoginTextView.setVisibility(View.GONE);
        } else {
            editLayout.setVisibility(View.GONE);
            editUserImageView.setVisibility(View.GONE);
            requestLoginTextView.setVisibility(View.VISIBLE);
        }

        //刷新最近收听
        recentGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recentGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (messageSender != null) {
                    messageSender.sendEmptyMessage(50);
                }
            }
        });
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        // Every control shares this fragment as its listener; onClick and onItemClick tell them
        // apart by view id.
        userAvatarView.setOnClickListener(this);
        menuGridView.setOnItemClickListener(this);
        recentGridView.setOnItemClickListener(this);
        editUserImageView.setOnClickListener(this);
        requestLoginTextView.setOnClickListener(this);
        nameTextView.setOnClickListener(this);
        myMessageImageView.setOnClickListener(this);
    }

    @Override
    protected final void loadData() {
        super.loadData();
        // Must exist before any message is posted; the receivers and the layout listener drop
        // their work while it is null.
        messageSender = new SafeHandler(messageCallback);
        String[] menuName = getResources().getStringArray(R.array.setting_menu_name);
        // Icon i is paired with name i from two parallel resource arrays, and an entry that is not
        // a resource gives id 0. The TypedArray is recycled after the loop.
        TypedArray menuIcon = getResources().obtainTypedArray(R.array.setting_menu_icon);
        List<SettingMenu> menuList = new ArrayList<SettingMenu>();
        for (int i = 0; i < menuName.length; i++) {
            SettingMenu settingMenu = new SettingMenu();
            settingMenu.setmName(menuName[i]);
            settingMenu.setmIconId(menuIcon.getResourceId(i, 0));
            menuList.add(settingMenu);
        }
        menuIcon.recycle();
        menuItems = menuList;

        upgradeInfo = AppConfig.getInstance().upgradeInfo;
        // Example: an offered versionCode of 12 against an installed 11 sets hasUpgrade; equal
        // codes, or no upgradeInfo at all, leave it false.
        if (upgradeInfo != null) {
            hasUpgrade = upgradeInfo.getVersionCode() > AppUtils.getVersionCode(getActivity());
        }

        menuAdapter = new SimpleListAdapter(getContext(), menuItems, R.layout.item_content) {
            @Override
            public final void bindView(ViewHolder holder, Object obj, int position) {
                SettingMenu menu = (SettingMenu)obj;
                String name = menu.getmName();
                TextView nameTextView=(TextView) holder.findView(R.id.name_textView);
                nameTextView.setText(name);
                int resource = menu.getmIconId();
                ImageView imageView = (ImageView)holder.findView(R.id.icon_imageView);
                imageView.setImageResource(resource);
                // Only the item at position 4 sets the new-version badge. Other positions never
                // touch it.
                if (position == 4) {
                    if (hasUpgrade) {
                        holder.setNewVerVisibility(View.VISIBLE);
                    } else {
                        holder.setNewVerVisibility(View.GONE);
                    }
                }
            }
        };
        menuGridView.setAdapter(menuAdapter);

        // The cache name is per user: a stored userId of "42" opens "StoryHistory42". The local
        // userId only shadows the field and is never saved to it.
        if (historyDb == null) {
            IndexDB db = new IndexDB(getActivity());
            String userId = db.getValue("userId");
            historyDb = new ProgramInfoCache(getActivity(), "StoryHistory" + userId);
        }
        // Seeds the badge from the application-wide flag, because the local receiver only hears
        // broadcasts sent after it was registered.
        hasNotification = ProApplication.hasPendingNotification;
        updateNewMessageBadge();
    }

    //刷新最近收听
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Once onDestroy has cleared messageSender, pending messages are consumed without
            // touching any views.
            if (null == messageSender) {
                return true;
            }
            switch (msg.what) {

                case 50: {
                    refreshRecentList();
                    break;
                }

                case 115: {
                    // The saved userId names the avatar file, which gives one fixed path per user.
                    userId = PreferenceUtil.get(getActivity(), "userId", "");
                    //获取sd卡根目录
                    String cachePath = CommonUtil.getExternalStoragePath();
                    if (cachePath == null) {
                        photoPath = null;
                        toast.show(R.string.not_sd);
                    } else {
                        photoPath = cachePath;
                    }
                    // Example: a storage root of "/sdcard" and userId "42" give
                    // "/sdcard/XiaoyuStoryApp/Picture/42.jpg". A missing storage root, or a
                    // directory that cannot be made, leaves photoPath null going into the
                    // existence check.
                    if (photoPath != null) {
                        photoPath = photoPath + "/XiaoyuStoryApp/Picture/";
                        if (!CommonUtil.ensureDirectory(photoPath)) {
                            photoPath = null;
                        } else {
                            photoPath = photoPath + userId + ".jpg";
                        }
                    }
                    //将图片上传的服务器
                    if (!FileUtil.exists(photoPath)) {
                        // Stops without a message when the file is absent; of these early exits,
                        // only the missing-network case shows a toast.
                        return false;
                    }
                    File newPhotoFile = new File(photoPath);
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        toast.show(R.string.network_invalid);
                        return false;
                    }
                    // Without customerInfo or its update URL there is no endpoint, so the upload
                    // is skipped.
                    if (customerInfo == null) {
                        return false;
                    }
                    String url = customerInfo.getUpdateCustomerAccountInfoUrl();
                    if (StringUtil.isEmpty(url)) {
                        return false;
                    }
                    // The format call turns the %1$s in the appended query into a literal %s,
                    // leaving that usertoken slot open for CommonUtil.formatWithConfig on the next
                    // line.
                    String uploadPhotoUrl = String.format(CommonUtil.appendParam(url, "usertoken=%1$s&type=AndroidMobile"), "%s");
                    uploadPhotoUrl = CommonUtil.formatWithConfig(uploadPhotoUrl);
                    RetrofitClient.getInstance().cancel(TAG);
                    HttpRequest request = new HttpRequest.Builder().url(uploadPhotoUrl).build();
                    // Sends the file as the form field "avatar" and parses the reply as
                    // ResponseUserInfo; a null reply or a result other than 1 counts as failure.
                    request.uploadFile("avatar", newPhotoFile, ResponseUserInfo.class, new Listener() {
                        @Override
                        public void onSuccess(Object object) {
                            ResponseUserInfo responseInfo = (ResponseUserInfo) object;
                            if (responseInfo == null || responseInfo.getResult() != 1) {
                                toast.show(R.string.uploadmsg_failed);
                                return;
                            }
                            //上传头像成功
                            userSession.avatarUrl = photoPath;
                            // The avatar is drawn square at a quarter of the screen width; a
                            // screen 1080 px wide gives 270 by 270.
                            int width = ScreenUtils.getScreenWidth(getActivity()) / 4;
                            int height = width;
                            // 头像地址不变，需清除缓存才会重新加载
                            Phoenix.evictFromCache(photoPath);
                            Phoenix.with(userAvatarView)
                                    .setWidth(width)
                                    .setHeight(height)
                                    .load(photoPath);
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            toast.show(R.string.uploadmsg_failed);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
            // Each early exit in case 115 also returns false, so a skipped upload and a started
            // one look the same to the handler.
            return false;
        }
    };

    /**
     *  更新新消息通知标识
     */
    private void updateNewMessageBadge() {
        if (hasNotification) {
            newMessageImageView.setVisibility(View.VISIBLE);
        } else {
            newMessageImageView.setVisibility(View.GONE);
        }
    }

    // 刷新最近收听内容
    public final void refreshRecentList() {
        // Uses the same lazy per-user cache setup as loadData, so this works even if it runs
        // before loadData has opened the cache.
        if (historyDb == null) {
            IndexDB db = new IndexDB(getActivity());
            String userId = db.getValue("userId");
            historyDb = new ProgramInfoCache(getActivity(), "StoryHistory" + userId);
        }
        // An empty history hides the grid and shows historyImageView in its place.
        if (historyDb.getCount() > 0) {
            recentGridView.setVisibility(View.VISIBLE);
            historyImageView.setVisibility(View.GONE);
            // With more than three entries, getRecentPrograms supplies the list. Otherwise the
            // whole history is shown ordered by time, so two entries give two cells.
            if (historyDb.getCount() > 3) {
                recentStories = historyDb.getRecentPrograms();
            } else {
                recentStories = historyDb.queryOrdered(DatabaseHelper.ORDER_BY_TIME);
            }
            // The adapter is created once; after that its programs list is swapped and
            // notifyDataSetChanged redraws the grid.
            if (recentAdapter == null) {
                recentAdapter = new HistoryGridAdapter(getActivity(), recentStories, recentGridView);
                recentGridView.setAdapter(recentAdapter);
            } else {
                recentAdapter.programs = recentStories;
                recentAdapter.notifyDataSetChanged();
            }
        } else {
            recentGridView.setVisibility(View.GONE);
            historyImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Menu clicks and recent-grid clicks share this method and are told apart by the parent's
        // id.
        switch (parent.getId()) {
            case R.id.menu_gridView: {
                switch (position) {
                    case 0:
                        // Positions 0 to 3 need a network and login check before they open;
                        // position 4, settings, opens without one.
                        if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                            return;
                        }
                        intent = new Intent();
                        intent.setClass(getActivity(), BoughtActivity.class);
                        this.startActivity(intent);
                        break;
                    case 1:
                        if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                            return;
                        }
                        startActivity(new Intent(getActivity(), CollectionActivity.class));
                        break;
                    case 2:
                        if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                            return;
                        }
                        startActivity(new Intent(getActivity(), DownloadActivity.class));
                        break;
                    case 3:
                        if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                            return;
                        }
                        startActivity(new Intent(getActivity(), MyListenActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), SettingActivity.class));
                        break;
                    default:
                        break;
                }
                break;
            }
            case R.id.recently_gridView: {
                if (recentStories != null && recentStories.size() > 0) {
                    // Position 3 opens the full history screen. Any other position is looked up in
                    // a fresh time-ordered query, not in recentStories.
                    if (position == 3) {
                        startActivity(new Intent(getActivity(), HistoryActivity.class));
                    } else {
                        List<ProgramInfoData> list = historyDb.queryOrdered(DatabaseHelper.ORDER_BY_TIME);
                        // The size check skips a position the fresh query no longer covers, such
                        // as position 2 when only two entries remain.
                        if (list.size() > position) {
                            ProgramInfoData programInfoData = list.get(position);
                            // Only media type 1 reacts. Program types other than 2 and 1, and all
                            // other media types, do nothing on click.
                            if (programInfoData.getMediaType() == 1) { //音频
                                if (programInfoData.getType() == 2) { // 2:单品,1:专辑
                                    app.currentProgram = null;
                                    intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    String classServiceName = "com.mimelor.xiaoyustory.service.AudioPlayerService";
                                    // enterToPley is true only when AudioPlayerService is running
                                    // and its current program has the same videoId. For example, a
                                    // running program with videoId 7 gives true when 7 is tapped
                                    // and false when 8 is tapped; a stopped service always gives
                                    // false.
                                    if(ServiceUtil.isServiceRunning(getActivity(), classServiceName)){
                                        ProgramInfoData currentProgram = getCurrentProgram();
                                        if(currentProgram != null && programInfoData.getVideoId() == currentProgram.getVideoId()){
                                            bundle.putBoolean("enterToPley", true);
                                        } else {
                                            bundle.putBoolean("enterToPley", false);
                                        }
                                    } else {
                                        bundle.putBoolean("enterToPley", false);
                                    }
                                    // The start request is posted on EventBus, and the list and
                                    // position are cached, before the player activity is launched.
                                    ProgramInfoHolder holderLogin = new ProgramInfoHolder("startAudioPlayerService");
                                    EventBus.getDefault().post(holderLogin);
                                    this.cacheCurrentList(list, position);
                                    bundle.putSerializable("categoryKey", null);
                                    intent.setClass(getActivity(), AudioPlayerActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else if (programInfoData.getType() == 1) { // 2:单品,1:专辑
                                    intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.setClass(getContext(), CompilationHistoryActivity.class);
                                    bundle.putSerializable("programInfoData", programInfoData);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Changing the avatar requires login, a click-rate check from TimeUtil, and, on
            // Android 6.0 and later, the WRITE_EXTERNAL_STORAGE runtime permission. Earlier
            // versions grant that permission at install, so the editor opens directly.
            case R.id.user_imageView: {
                if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                    return;
                }
                if (!TimeUtil.isClickAllowed()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest request = PermissionRequest.create(getActivity());
                    request.rationaleHandler = new RationaleHandler() {
                        @Override
                        public void showRationale(final PermissionActivity activity) {
                            PermissionDialog dialog = new PermissionDialog(activity);
                            dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
                            dialog.show();
                            dialog.cancelCallback = new PermissionDialog.CancelCallback() {
                                @Override
                                public void onCancel() {
                                    activity.notifyDenied();
                                }
                            };
                        }
                    };
                    request.addPermissions("android.permission.WRITE_EXTERNAL_STORAGE").request(
                            new PermissionResultCallback() {
                                @Override
                                public void onSuccess() {
                                    openPhotoEditor();
                                }
                                @Override
                                public void onFailure() {
                                    toast.show(R.string.permission_message_permission_failed);
                                }
                            }
                    );
                } else {
                    openPhotoEditor();
                }
                break;
            }
            case R.id.iv_edit_user:
            case R.id.tv_user_info_name: {
                if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserInfoEditActivity.class);
                intent.putExtra("customerInfoData", customerInfo);
                // Request code 4 is matched in onActivityResult, which applies the edited profile
                // to the header.
                startActivityForResult(intent, 4);
                break;
            }
            case R.id.request_login: {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.putExtra("isExitToLogin", true);
                startActivity(intent);
                break;
            }
            case R.id.iv_my_message: {
                // In the logged-out state 1, a login hint is shown instead of opening the messages
                // screen.
                if (userSession.loginWay == 1) {
                    toast.show(R.string.message_login_cue);
                    return;
                }
                startActivity(new Intent(getActivity(), MyMessageActivity.class));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens PhotoEditActivity; this page reloads the avatar only when an updatePhoto broadcast
     * triggers message 115.
     */
    final void openPhotoEditor() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoEditActivity.class);
        startActivity(intent);
    }

    //登陆账号
    private void loginAccount() {

        //获取登录方式
        int loginWay = PreferenceUtil.get(getActivity(), "login_way", 1);
        //判断登录方式
        if (loginWay == 1) {
            // The logged-out value 1 is read from the login_way preference here, not from
            // userSession. In that case only the default avatar is set, and the name, sex and age
            // views keep their layout state.
            userAvatarView.setImageResource(R.mipmap.login_user);
            return;
        }

        // When logged in, a missing customerInfo or an empty avatarUrl also falls back to the
        // default avatar.
        if (customerInfo == null) {
            userAvatarView.setImageResource(R.mipmap.login_user);
        } else {
            String avatarUrl = userSession.avatarUrl;
            if (StringUtil.isEmpty(avatarUrl)) {
                userAvatarView.setImageResource(R.mipmap.login_user);
            } else {
                int width = ScreenUtils.getScreenWidth(getActivity()) / 4;
                int height = width;
                if (!avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                    Phoenix.evictFromCache(avatarUrl); // 强迫加载本地文件
                }
                Phoenix.with(userAvatarView)
                        .setWidth(width)
                        .setHeight(height)
                        .load(avatarUrl);
            }
            // The age view is aliased as tv_name, so below tv_name writes the age text and
            // tv_user_info_name the nickname.
            ImageView iv_sex=sexImageView;
            TextView tv_name=ageTextView;
            TextView tv_user_info_name=nameTextView;
            // Only userType 0 and 5 show the profile. Any other type hides sex and nickname and
            // puts the edit prompt in the age view.
            if (userType == 0 || userType == 5) {
                if (customerInfo != null) {
                    // A sex of -1 hides the icon. A sex of 1 picks the female icon and any other
                    // value the male one, so 0 shows the male icon.
                    if(customerInfo.getSex() == -1){
                        iv_sex.setVisibility(View.GONE);
                    }else{
                        iv_sex.setVisibility(View.VISIBLE);
                    }
                    if(customerInfo.getSex() == 1){
                        iv_sex.setImageResource(R.mipmap.icon_female);
                    }else{
                        iv_sex.setImageResource(R.mipmap.icon_male);
                    }
                    // The age is computed from the birthday string and followed by the
                    // R.string.old suffix; an empty birthday leaves the age view unchanged.
                    if (!StringUtil.isEmpty(customerInfo.getBirthday())) {
                        int age= TimeUtil.getAge(customerInfo.getBirthday());
                        tv_name.setText(age+getResources().getString(R.string.old));
                    }
                    // An empty nickname hides sex and age and shows the edit prompt in the name
                    // view, whose click opens the profile editor.
                    if(!StringUtil.isEmpty(customerInfo.getNickname())) {
                        tv_user_info_name.setVisibility(View.VISIBLE);
                        tv_user_info_name.setText(customerInfo.getNickname());
                    }else{
                        iv_sex.setVisibility(View.GONE);
                        tv_name.setVisibility(View.GONE);
                        tv_user_info_name.setText(R.string.edit_user_info);
                    }

                } else {
                    iv_sex.setVisibility(View.GONE);
                    tv_name.setVisibility(View.GONE);
                    tv_user_info_name.setText(R.string.edit_user_info);
                }
            }else{
                iv_sex.setVisibility(View.GONE);
                tv_user_info_name.setVisibility(View.GONE);
                tv_name.setText(R.string.edit_user_info);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler first turns any message or broadcast still in flight into a no-op
        // before the receivers are unregistered.
        if (messageSender != null) {
            messageSender.removeAllCallbacks();
            messageSender = null;
        }
        RetrofitClient.getInstance().cancelAll();
        getActivity().unregisterReceiver(photoUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
    }


    public BroadcastReceiver photoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the updatePhoto action posts message 115, which then uploads the saved avatar
            // file.
            if (intent.getAction().equals("updatePhoto")) {
                if (messageSender != null) {
                    messageSender.sendEmptyMessage(115);
                }
            }
        }
    };

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra counts as false, so the badge is hidden.
        if ("notificationPush".equals(action)) {
              hasNotification = intent.getBooleanExtra("hasNotification", false);
              updateNewMessageBadge();
        }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 4 that carry data are applied. Each field is written both
        // into customerInfo, the object AppConfig held when initViews ran, and into the matching
        // header view.
        if (requestCode == 4 && data != null) {
            CustomerInfoData customerInfoData = (CustomerInfoData) data.getSerializableExtra("update_customer_info");
            if (customerInfoData != null) {
                // Nickname and birthday are copied only when they are non-empty, so a blank field
                // keeps the old value.
                if (customerInfoData.getNickname() != null && !TextUtils.isEmpty(customerInfoData.getNickname())) {
                    String nickname = customerInfoData.getNickname();
                    customerInfo.setNickname(nickname);
                    nameTextView.setVisibility(View.VISIBLE);
                    nameTextView.setText(nickname);
                }
                if (customerInfoData.getBirthday() != null && !TextUtils.isEmpty(customerInfoData.getBirthday())) {
                    customerInfo.setBirthday(customerInfoData.getBirthday());
                    int age= TimeUtil.getAge(customerInfoData.getBirthday());
                    ageTextView.setText(age+getResources().getString(R.string.old));
                }
                // Sex is copied unconditionally and the icon made visible; 1 shows the female icon
                // and any other value the male one.
                customerInfo.setSex(customerInfoData.getSex());
                sexImageView.setVisibility(View.VISIBLE);
                if(customerInfoData.getSex()==1){
                   sexImageView.setImageResource(R.mipmap.icon_female);
                }else{
                   sexImageView.setImageResource(R.mipmap.icon_male);
                }
            }
        }
    }

    @Override
    protected final void onHidden() {
        super.onHidden();
    }

    @Override
    protected final void onShown() {
        super.onShown();
        // Reloads the recent grid each time the page is shown, so the grid follows the current
        // contents of the history cache.
        refreshRecentList();
    }

}
