/*
 * Builds the user's achievement page: avatar and nickname, three stat lines (days of use, energy
 * points, stories listened) and three image tiles. initData creates the SafeHandler and reads the
 * session and the "htmlData" category extra. initView binds views and, when logged in, fills the
 * stats with zero. onCreate loads the avatar, sizes the tiles and schedules messages 100 and 102,
 * which start two network requests whose responses return to the same handler as 101 and 103.
 * Parsing those fills achievementData and homePushProgram, which gate clicks on the first and
 * second tiles. onDestroy cancels both requests by tag and nulls the handler so late responses are
 * dropped.
 */
package com.mimelor.xiaoyustory.achievement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ActivityCallback;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.achievement.data.AchievementDatas;
import com.mimelor.xiaoyustory.activity.WebActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * 类说明 : 显示界面主要由顶部按钮、用户头像以及显示个人成就三大模块组成
 */
public class AchievementActivity extends BaseActivity implements View.OnClickListener, ActivityCallback {
    private static final String TAG = "AchievementActivity";

    //页签
    private CategoryDatas categoryData = null;

    private ImageView backButton = null;                   //返回键
    private SimpleDraweeView userAvatar = null;            //用户头像
    private TextView userName = null;                      //用户昵称

    private LinearLayout achievementInfo = null;            //成就信息（签到详情）

    //3个数据信息
    private TextView useDayText = null;                    //使用天数
    private TextView energyNumText = null;                 //能量值
    private TextView storyNumText = null;                  //收听故事数

    //成就模块
    private SimpleDraweeView firstTypeImage = null;        //第一个图
    private SimpleDraweeView secondTypeImage = null;       //第二个图
    private SimpleDraweeView thirdTypeImage = null;        //第三个图

    private AppConfig userSession = null;                //用户登录信息
    private CustomerInfoData customerInfo = null;          //用户信息

    /**
     * Stays null until a response with return code "0" arrives; while null, the first tile ignores
     * clicks and onActivityResult skips its update.
     */
    private AchievementDatas achievementData = null;       //个人成就端口数据(包括签到等信息)
    /**
     * The first type-14 entry from the push list response; it supplies the second tile's image and
     * the page WebActivity opens.
     */
    private ProgramList homePushProgram = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_achievement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below dereferences userAvatar, userName, customerInfo and the tile views, so
        // initView and initData must already have run.
        super.onCreate(savedInstanceState);
        pageName = TAG;
        //加载用户头像
        if (PreferenceUtil.getInt(AchievementActivity.this, "login_way", 1) == 1) {
            //无头像时采用默认头像
            userAvatar.setImageResource(R.mipmap.login_user);
        } else {
            if (customerInfo == null) {
                //无头像时采用默认头像
                userAvatar.setImageResource(R.mipmap.login_user);
            } else {
                // The URL comes from the session object, while the null check above is on
                // customerInfo.
                String avatarPath = userSession.avatarUrl;
                if (StringUtil.isEmpty(avatarPath)) {
                    //无头像时采用默认头像
                    userAvatar.setImageResource(R.mipmap.login_user);
                } else {
                    // The avatar is decoded at a quarter of the screen width minus 20dp. For
                    // example, a 1080px screen at density 3 gives 1080 / 4 - 60 = 210px square.
                    int imageWidth = ScreenUtils.getScreenWidth(AchievementActivity.this) / 4 - DensityUtils.dp2px(AchievementActivity.this, 20.0f);
                    if (!avatarPath.startsWith("http://") && !avatarPath.startsWith("https://")) {
                        Phoenix.evictFromCache(avatarPath);
                    }
                    Phoenix.with(userAvatar).setWidth(imageWidth).setHeight(imageWidth).load(avatarPath);
                }
                if (!StringUtil.isEmpty(customerInfo.getNickname())) {
                    userName.setText(customerInfo.getNickname());
                } else {
                    // An empty nickname hides the name view entirely rather than showing blank
                    // text.
                    userName.setVisibility(View.GONE);
                }
            }
        }

        // Each tile is 44% of the screen width, with height width / 1.31 truncated to int. For
        // example, 1080px gives 475 wide by 362 high.
        int imageWidth = (int) (ScreenUtils.getScreenWidth(AchievementActivity.this) * 0.44f);
        int imageHeight = (int) (imageWidth / 1.31);
        setImageSize(firstTypeImage, imageWidth, imageHeight);
        setImageSize(secondTypeImage, imageWidth, imageHeight);
        setImageSize(thirdTypeImage, imageWidth, imageHeight);
        ImageLoader.loadDrawable(firstTypeImage, R.mipmap.achievement_bodyguard_button);
        ImageLoader.loadDrawable(secondTypeImage, R.mipmap.achievement_button2);
        ImageLoader.loadDrawable(thirdTypeImage, R.mipmap.achievement_button3);
        // Message 100 (achievement request) fires after 200 ms and 102 (push list request) after
        // 500 ms, both handled by messageCallback.
        if (messageDispatcher != null) {
            messageDispatcher.sendEmptyMessageDelayed(100, 200L);
            messageDispatcher.sendEmptyMessageDelayed(102, 500L);
        }
    }

    /**
     * @param imageView   显示图片的imageView
     * @param imageWidth  图片宽
     * @param imageHeight 图片高
     * @description 设置SimpleDraweeView的layoutParams
     */
    private static void setImageSize(SimpleDraweeView imageView, int imageWidth, int imageHeight) {
        // A missing view is skipped so one absent tile doesn't stop the others being sized.
        if (imageView == null) {
            return;
        }

        // The view's existing LayoutParams object is modified in place, and the aspect ratio is
        // set to 1.31 to match the height divisor used in onCreate.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageHeight;
        imageView.setAspectRatio(1.31f);
    }

    @Override
    protected final void initData() {
        super.initData();
        // The handler must exist before onCreate schedules messages on it; the callback it wraps
        // is the field initialized below.
        messageDispatcher = new SafeHandler(messageCallback);
        userSession = AppConfig.getInstance();
        customerInfo = userSession.customerInfo;
        // Null when the extra is absent, in which case getHomePushData returns without a request
        // and the second tile keeps its bundled image.
        categoryData = (CategoryDatas) getIntent().getSerializableExtra("htmlData");
    }

    @Override
    protected final void initView() {
        super.initView();
        backButton = (ImageView) findViewById(R.id.img_back);
        userAvatar = (SimpleDraweeView) findViewById(R.id.user_imageView);
        userName = (TextView) findViewById(R.id.user_name);
        /*底部3个框*/
        firstTypeImage = (SimpleDraweeView) findViewById(R.id.sdv_first_type);
        secondTypeImage = (SimpleDraweeView) findViewById(R.id.sdv_second_type);
        thirdTypeImage = (SimpleDraweeView) findViewById(R.id.sdv_third_type);
        /*底部3个显示框*/
        //使用天数
        useDayText = (TextView) findViewById(R.id.time_tv);
        //能量值
        energyNumText = (TextView) findViewById(R.id.energy_num_tv);
        //探索故事数目
        storyNumText = (TextView) findViewById(R.id.story_num_tv);

        //成就信息
        achievementInfo = (LinearLayout) findViewById(R.id.ll_achieve_info);
        // Uses the same login_way test as onCreate. Logged-out users see no stats block; logged-in
        // users see zeros until the achievement response replaces them.
        if (PreferenceUtil.getInt(AchievementActivity.this, "login_way", 1) == 1) {
            //未登录则不显示成就信息
            achievementInfo.setVisibility(View.GONE);
        } else {
            //登陆且未获取到数据时，各字段填0
            achievementInfo.setVisibility(View.VISIBLE);
            setStatText(0, 1);
            setStatText(0, 2);
            setStatText(0, 3);
        }
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        userAvatar.setOnClickListener(this);
        userName.setOnClickListener(this);
        firstTypeImage.setOnClickListener(this);
        secondTypeImage.setOnClickListener(this);
        thirdTypeImage.setOnClickListener(this);
    }

    /**
     * @param data     文本值
     * @param dataType 数据 type;1 使用天数;2 能量值;3 收听数
     * @description 设置成就值
     */
    private void setStatText(int data, int dataType) {
        TextView pos = null;
        String formatStr = "";

        // Any dataType other than 1, 2 or 3 leaves pos null, so the method returns without
        // touching a view.
        switch (dataType) {
            case 1:
                formatStr = getResources().getString(R.string.achievement_use_day);
                pos = useDayText;
                break;

            case 2:
                formatStr = getResources().getString(R.string.achievement_integral);
                pos = energyNumText;
                break;

            case 3:
                formatStr = getResources().getString(R.string.achievement_had_listen);
                pos = storyNumText;
                break;
        }

        //小于0 则置0
        if (data < 0) {
            // Negative counts from the server are shown as 0.
            data = 0;
        }

        if (pos == null || TextUtils.isEmpty(formatStr)) {
            return;
        }

        // The format string receives the number, and the plain number text is passed as a separate
        // argument. If buildSpannable returns null, the view keeps its previous text.
        SpannableString spannableString = StringUtil.buildSpannable(AchievementActivity.this, String.format(formatStr, data), String.valueOf(data));
        if (spannableString != null) {
            pos.setText(spannableString);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every case that isn't handled falls through without action.
            case R.id.img_back: {
                onBackPressed();
                break;
            }
            case R.id.sdv_first_type: {
                // 如果没有网络
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }

                // The detail screen opens only once a successful achievement response has supplied
                // a non-blank card list URL.
                if (achievementData == null || StringUtil.isBlank(achievementData.getCardListUrl())) {
                    return;
                }

                Intent intent = new Intent(this, AchievementSecondActivity.class);
                intent.putExtra("AchievementDatas", achievementData);
                // Request code 10 is matched in onActivityResult to pick up any change in points
                // made on that screen.
                startActivityForResult(intent, 10);
                break;
            }
            case R.id.sdv_second_type: {
                // Unlike the first tile, the data check comes before the network check here, so a
                // missing push entry gives no toast.
                if (homePushProgram == null || StringUtil.isBlank(homePushProgram.getDetailUrl())) {
                    return;
                }
                // 如果没有网络
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(this, WebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("homePushData", homePushProgram);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case R.id.user_imageView:
            case R.id.user_name: {
                // The activity passes itself as both Context and callback. The method returns
                // whatever the check yields, and no further action follows in either case.
                if (!CommonUtil.checkNetworkAndLogin(this, this)) {
                    return;
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            // Only result code 11 with a non-null Intent is used. The extra defaults to the
            // current integral, so a missing extra counts as no change. For example, 120 stored
            // and 150 returned updates both the data and the energy text to 150.
            if (resultCode == 11 && data != null) {
                if (achievementData != null) {
                    int currenUserPoints = data.getIntExtra("currenUserPoints", achievementData.getIntegral());
                    if (currenUserPoints != achievementData.getIntegral()) {
                        achievementData.setIntegral(currenUserPoints);
                        setStatText(currenUserPoints, 2);
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tags match those set in achivementRequest and getHomePushData, so any in-flight request
        // is abandoned.
        RetrofitClient.getInstance().cancel("achievementRequest");
        RetrofitClient.getInstance().cancel("htmlTag");
        if (messageDispatcher != null) {
            // Pending delayed messages 100 and 102 are removed. Nulling the field makes the
            // onSuccess callbacks and handleMessage ignore anything that still arrives.
            messageDispatcher.removeAllCallbacks();
            messageDispatcher = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SafeHandler
    ///////////////////////////////////////////////////////////////////////////
    SafeHandler messageDispatcher = null;
    /**
     * Runs on the handler's thread and is the only place responses are parsed and applied to
     * views; the network listeners only wrap the raw string in a message.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // After onDestroy nulls the dispatcher, a message still delivered is consumed without
            // effect.
            if (messageDispatcher == null) {
                return true;
            }

            switch (msg.what) {
                // 发送登陆网络请求获取成就值
                case 100: {
                    achivementRequest();
                    break;
                }

                // 获取成就值接口信息
                case 101: {
                    String result = (String) msg.obj;
                    //Server返回空
                    if (StringUtil.isBlank(result)) {
                        // A blank body leaves the stats at their current values, which are zeros
                        // on first load.
                        return false;
                    }

                    AchievementDatas achievementdata = JsonParser.parseAchievementDatas(result);
                    // ReturnCode==0 请求成功
                    if (achievementdata != null && "0".equals(achievementdata.getReturnCode())) {
                        achievementData = achievementdata;
                        //使用天数
                        setStatText(achievementData.getLoginDays(), 1);
                        //能量值（积分）
                        setStatText(achievementData.getIntegral(), 2);
                        //收听数
                        setStatText(achievementData.getListenedCount(), 3);
                    }
                    break;
                }

                case 102: {
                    getHomePushData();
                    break;
                }

                case 103: {
                    String globalPushData = (String) msg.obj;
                    ProgramDatas programData = JsonParser.parseProgramDatas(globalPushData);

                    if (programData == null || !"0".equals(programData.getReturnCode())) {
                        return false;
                    }

                    // 取类型为14的推荐数据
                    List<ProgramList> programList = programData.getList();
                    if (programList != null && programList.size() > 0) {
                        for (int i = 0; i < programList.size(); i++) {
                            // The loop stops at the first entry of type 14. If none matches,
                            // homePushProgram keeps its earlier value, which is null on first
                            // load.
                            if ((14 == programList.get(i).getType())) {
                                homePushProgram = programList.get(i);
                                break;
                            }
                        }
                    }

                    // The remote image replaces the bundled tile only when both image and detail
                    // URLs are present, the same detail URL the click handler requires.
                    if (homePushProgram != null && !StringUtil.isBlank(homePushProgram.getImageUrl()) && !StringUtil.isBlank(homePushProgram.getDetailUrl())) {
                        Phoenix.with(secondTypeImage).load(homePushProgram.getImageUrl());
                    }
                    break;
                }
            }

            return false;
        }
    };

    private void getHomePushData() {
        // No network, no category extra or a blank list URL means no request, so message 103 never
        // arrives.
        if (!NetworkUtils.isNetworkAvailable(this) || categoryData == null || StringUtil.isBlank(categoryData.getProgramListUrl())) {
            return;
        }

        String homeDataPhoneUrl = categoryData.getProgramListUrl();

        // appendParam adds a query template. The format fills the token slot with a literal "%s",
        // start with 0 and total with 2, and the result then goes through
        // CommonUtil.formatWithConfig.
        String subUrlString = CommonUtil.appendParam(homeDataPhoneUrl, "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile");
        String finalUrl = String.format(subUrlString, "%s", 0, 2);
        finalUrl = CommonUtil.formatWithConfig(finalUrl);

        // 取消之前的请求
        RetrofitClient.getInstance().cancel("htmlTag");

        // The "htmlTag" tag lets the cancel above and onDestroy abort this request.
        HttpRequest request = new HttpRequest.Builder()
                .tag("htmlTag")
                .url(finalUrl)
                .build();

        // A successful body is posted as message 103 for parsing in messageCallback. Errors are
        // ignored, so the second tile keeps its bundled image.
        request.get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String data) {
                if (messageDispatcher != null) {
                    Message message = messageDispatcher.handler.obtainMessage();
                    message.what = 103;
                    message.obj = data;
                    messageDispatcher.sendMessage(message);
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    //发送登陆网络请求获取成就值
    private void achivementRequest() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        // The achievement endpoint is read from the local IndexDB under "getUserAchievementUrl". A
        // blank value skips the request, leaving the stats at zero.
        IndexDB indexDB = new IndexDB(AchievementActivity.this);
        String url = indexDB.getValue("getUserAchievementUrl");
        if (StringUtil.isBlank(url)) {
            return;
        }

        // The query template keeps %1$s as written and passes straight to
        // CommonUtil.formatWithConfig, with no intermediate String.format as in getHomePushData.
        String subUrlString = CommonUtil.appendParam(url, "usertoken=%1$s&appType=1");
        String encodeString = CommonUtil.formatWithConfig(subUrlString);

        // 取消之前的请求
        RetrofitClient.getInstance().cancel("achievementRequest");

        HttpRequest request = new HttpRequest.Builder()
                .tag("achievementRequest")
                .url(encodeString)
                .build();

        // The successful body is handed to the handler as message 101, where it is parsed and
        // shown by setStatText.
        request.get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String data) {
                if (messageDispatcher != null) {
                    Message message = messageDispatcher.handler.obtainMessage();
                    message.what = 101;
                    message.obj = data;
                    messageDispatcher.sendMessage(message);
                }
            }
        });
    }
}
