/*
 * Builds the story home tab: a recommended banner, a row of sort categories, and sections for
 * today's picks, featured topics, columnists, short questions and a paged "more stories" grid.
 * Every network step runs as a message on uiHandler. A request message builds a URL and starts a
 * tagged Retrofit call. Its listener posts the JSON back under a paired result code (300→301,
 * 302→303, 304→305, 316→317, 306→307, 308→309, 325→326, 327→328, 310→311), and the result case
 * parses it and fills the views. The category response (303) must arrive first, because it
 * supplies the per-section category objects whose URLs the later requests read. Per-section loaded
 * flags let onShown re-request only what has not yet succeeded, and the banner JSON is cached
 * under "storyRecommend" so onDataReady can show it before the network answers.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.ContentValues;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.common.commontool.util.ViewUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.FamousColumnActivity;
import com.mimelor.xiaoyustory.activity.MoreSortActivity;
import com.mimelor.xiaoyustory.activity.MoreStoryActivity;
import com.mimelor.xiaoyustory.activity.MoreTopicActivity;
import com.mimelor.xiaoyustory.activity.SmallQuestionActivity;
import com.mimelor.xiaoyustory.activity.SortActivity;
import com.mimelor.xiaoyustory.activity.TopicSecondActivity;
import com.mimelor.xiaoyustory.adapter.FamousColumnAdapter;
import com.mimelor.xiaoyustory.adapter.HorizontalGridAdapter;
import com.mimelor.xiaoyustory.adapter.ProgramGridAdapter;
import com.mimelor.xiaoyustory.adapter.ShortQuestionAdapter;
import com.mimelor.xiaoyustory.adapter.TopicRecommendAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.localdb.CacheDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.GoTopImage;
import com.mimelor.xiaoyustory.widget.GoTopScrollView;
import com.mimelor.xiaoyustory.widget.ScrollGridView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for button clicks, grid item clicks, scroll position changes,
 * pull-to-refresh and banner clicks, so all of those callbacks land in the methods below.
 */
public class StoryFragment extends BaseHomeFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ApkConfig, GoTopScrollView.OnScrollPositionListener,
        PullToRefreshLayout.OnRefreshListener, com.youth.banner.listener.OnBannerListener {
    /**
     * Used as the Retrofit tag for the category-list request (message 302), so that request can be
     * cancelled by tag before a new one starts and again in onHidden.
     */
    public static final String TAG = "l";
    /**
     * Time of the last grid click that was accepted, in milliseconds; onItemClick ignores clicks
     * less than 400 ms after it.
     */
    private long lastClickTime = 0;
    /**
     * Upper limit on how many "more stories" items get loaded. Message 311 lowers it to the server
     * total when that total is smaller. The scroll counter caps its number at maxCount + 12, and
     * onLoadMore stops paging once the list reaches maxCount.
     */
    private int maxCount = 60; // 更多故事最多加载的数量
    /**
     * Created in loadData; every network listener posts its result through it, and the null checks
     * before each use skip work until it exists.
     */
    SafeHandler uiHandler = null;
    private AppConfig taskCenter = null;
    private CacheDatabase cacheDatabase = null;
    private Banner banner2 = null;
    private PullToRefreshLayout refreshLayout = null;
    /**
     * This class only reads this field. Requests 300 and 302 and the banner click stop when it is
     * null, and it is passed to every activity start and openProgram call as the owning menu.
     */
    public HomeMenuDatas menuData = null;
    private GoTopScrollView scrollView = null;
    private GoTopImage goTopImage = null;
    private ScrollGridView sortGrid = null;
    private GridView smallQuestionGrid = null;
    private GridView todayRecommendGrid = null;
    private GridView topicGrid = null;
    private GridView famousColumnGrid = null;
    private GridView moreStoryGrid = null;
    private RelativeLayout smallQuestionLayout = null;
    private LinearLayout todayRecommendLayout = null;
    private LinearLayout topicLayout = null;
    private LinearLayout famousColumnLayout = null;
    private RelativeLayout moreStoryLayout = null;
    private TextView smallQuestionTitle = null;
    private TextView todayRecommendTitle = null;
    private TextView topicTitle = null;
    private TextView famousColumnTitle = null;
    private TextView moreStoryTitle = null;
    private ImageView moreSortIcon = null;
    private TextView topicMoreView = null;
    private TextView moreToSecondView = null; // 更多故事（二级页面）
    private TextView famousMoreView = null;
    private TextView questionMoreView = null;
    private Button playAllButton = null;
    private SimpleDraweeView questionGif = null; // gif
    private SimpleDraweeView todayGif = null;
    private SimpleDraweeView topicGif = null;
    private SimpleDraweeView famousGif = null;
    private SimpleDraweeView moreStoryGif = null;
    private HorizontalGridAdapter sortAdapter = null;
    /**
     * Created on the first non-empty "more stories" page in message 311 and only given new items
     * afterwards.
     */
    public ProgramGridAdapter moreStoryAdapter = null;
    public ProgramGridAdapter todayAdapter = null;
    private TopicRecommendAdapter topicAdapter = null;
    private FamousColumnAdapter famousAdapter = null;
    private ShortQuestionAdapter smallQuestionAdapter = null;
    /**
     * Parsed banner response, filled either from the cache in onDataReady or from the network in
     * message 301; onRefresh reads it to feed the banner.
     */
    private ProgramDatas recommendData = null;
    private List<CategoryDatas> categoryList = null;
    /**
     * Holds up to two plain categories picked out in message 303, plus the age category appended
     * in message 317; this is the list behind sortGrid and the source for its click handling.
     */
    private List<CategoryDatas> sortList = null;
    private List<CategoryDatas> topicList = null;
    private List<CategoryDatas> famousList = null;
    /**
     * Section entries found by their code in message 303; each stays null until a category
     * response contains that code, and the matching section request quietly does nothing while it
     * is null.
     */
    private CategoryDatas sortCategory = null;
    private CategoryDatas smallQuestionCategory = null;
    private CategoryDatas todayCategory = null;
    private CategoryDatas topicCategory = null;
    private CategoryDatas famousCategory = null;
    private CategoryDatas moreStoryCategory = null;
    private List<ProgramList> smallQuestionList = null;
    /**
     * Grows page by page in message 311 through addAll, and its current size is the start offset
     * for the next page in loadMore.
     */
    public List<ProgramList> moreStoryList = null;
    public List<ProgramList> todayList = null;
    public List<ProgramList> recommendList = null;
    /**
     * Total count reported by the server for "more stories"; it stays zero until the first page
     * arrives, and while it is zero loadMore always asks for a full page of 18.
     */
    private int moreTotalNum = 0;
    private int todayTotalNum = 0;
    /**
     * Scroll distance past which the go-top button and counter appear. Message 311 sets it to the
     * top of the "more stories" section, and onScrolled falls back to 2000 while it is zero or
     * negative.
     */
    private int showTopThreshold = 0; // 超过该滚动距离时才显示返回顶部等数字信息
    /**
     * Each flag becomes true once its section's response is accepted. loadData resets them all,
     * and onShown re-sends only the requests whose flag is still false.
     */
    private boolean recommendLoaded = false;
    private boolean categoryLoaded = false;
    private boolean ageSortLoaded = false;
    private boolean smallQuestionLoaded = false;
    private boolean todayLoaded = false;
    private boolean topicLoaded = false;
    private boolean famousLoaded = false;
    private boolean moreLoaded = false;
    /**
     * Message 311 sets this to the top of the "more stories" section minus three grid row heights;
     * onScrolled measures scroll progress from here.
     */
    private int scrollBase = 0; // 更多故事第一行的顶部高度
    /**
     * Height of one "more stories" grid row, set in message 311; while it is zero onScrolled keeps
     * the counter hidden, which also keeps the division there from dividing by zero.
     */
    private int rowHeight = 0;
    private int smallQuestionTotalNum = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_story;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(302, 900);
            uiHandler.sendEmptyMessageDelayed(300, 700);
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        uiHandler = new SafeHandler(messageCallback);
        taskCenter = AppConfig.getInstance();
        cacheDatabase = new CacheDatabase(getActivity());
        moreStoryList = new ArrayList<>();
        topicList = new ArrayList<>();
        sortList = new ArrayList<>();
        recommendLoaded = false;
        categoryLoaded = false;
        ageSortLoaded = false;
        smallQuestionLoaded = false;
        todayLoaded = false;
        topicLoaded = false;
        famousLoaded = false;
        moreLoaded = false;
    }

    @Override
    protected void initBanner() {
        banner = banner2;
    }

    @Override
    protected void onDataReady() {
        if (cacheDatabase == null) {
            cacheDatabase = new CacheDatabase(getActivity());
        }
        // 缓存推荐数据
        String indexJsonData = cacheDatabase.getValue("storyRecommend");
        boolean hasData = false;
        if (!StringUtil.isEmpty(indexJsonData)) {
            recommendData = JsonParser.parseProgramDatas(indexJsonData);
            if (recommendData != null && recommendData.getList() != null && recommendData.getList().size() > 0) {
                hasData = true;
            }
        }
        if (hasData) {
            onRefresh();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        banner2 = (Banner) rootView.findViewById(R.id.recommend_banner);
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) banner2.getLayoutParams(); // banner尺寸
        bannerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bannerParams.height = (int) (ScreenUtils.getScreenWidth(getActivity()) / 2.1);
        banner2.setLayoutParams(bannerParams);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.story_pulltorefresh);
        scrollView = (GoTopScrollView) rootView.findViewById(R.id.scroll);
        // Looked up in the activity's layout rather than rootView, because the go-top button lives
        // outside this fragment's view.
        goTopImage = (GoTopImage) getActivity().findViewById(R.id.goto_top);
        scrollView.setShowCount(true);
        // Stopping any fling and scrolling to 0 starts the page at the top, so the go-top logic in
        // onScrolled begins from a zero offset.
        scrollView.fling(0);
        scrollView.smoothScrollTo(0, 0);
        sortGrid = (ScrollGridView) rootView.findViewById(R.id.gridview_sort);
        smallQuestionGrid = (GridView) rootView.findViewById(R.id.small_question_gridview);
        todayRecommendGrid = (GridView) rootView.findViewById(R.id.today_recommend_gridview);
        topicGrid = (GridView) rootView.findViewById(R.id.more_topic_gridview);
        famousColumnGrid = (GridView) rootView.findViewById(R.id.famous_column_gridview);
        moreStoryGrid = (GridView) rootView.findViewById(R.id.more_story_gridview);
        smallQuestionLayout = (RelativeLayout) rootView.findViewById(R.id.ll_small_question);
        todayRecommendLayout = (LinearLayout) rootView.findViewById(R.id.ll_today_recommand);
        topicLayout = (LinearLayout) rootView.findViewById(R.id.ll_topic_recommand);
        famousColumnLayout = (LinearLayout) rootView.findViewById(R.id.ll_famous_column);
        moreStoryLayout = (RelativeLayout) rootView.findViewById(R.id.ll_more_story);
        smallQuestionTitle = (TextView) rootView.findViewById(R.id.tv_small_question);
        todayRecommendTitle = (TextView) rootView.findViewById(R.id.tv_today_recommand);
        topicTitle = (TextView) rootView.findViewById(R.id.tv_topic);
        famousColumnTitle = (TextView) rootView.findViewById(R.id.tv_famous_column);
        moreStoryTitle = (TextView) rootView.findViewById(R.id.tv_more_story);
        moreSortIcon = (ImageView) rootView.findViewById(R.id.iv_more_sort);
        topicMoreView = (TextView) rootView.findViewById(R.id.iv_topic_into_second);
        moreToSecondView = (TextView) rootView.findViewById(R.id.iv_more_to_second);
        famousMoreView = (TextView) rootView.findViewById(R.id.tv_famous_more);
        questionMoreView = (TextView) rootView.findViewById(R.id.tv_question_more);
        playAllButton = (Button) rootView.findViewById(R.id.btn_play_all);
        questionGif = (SimpleDraweeView) rootView.findViewById(R.id.sd_question_title);
        todayGif = (SimpleDraweeView) rootView.findViewById(R.id.sd_today_gif);
        topicGif = (SimpleDraweeView) rootView.findViewById(R.id.sd_topic_gif);
        famousGif = (SimpleDraweeView) rootView.findViewById(R.id.sd_famous_title);
        moreStoryGif = (SimpleDraweeView) rootView.findViewById(R.id.sd_more_story_gif);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        refreshLayout.setOnRefreshListener(this);
        scrollView.setScrollListener(goTopImage);
        scrollView.setScrollViewListener(this);
        banner2.setOnBannerListener(this);
        sortGrid.setOnItemClickListener(this);
        todayRecommendGrid.setOnItemClickListener(this);
        topicGrid.setOnItemClickListener(this);
        moreStoryGrid.setOnItemClickListener(this);
        famousColumnGrid.setOnItemClickListener(this);
        smallQuestionGrid.setOnItemClickListener(this);
        moreSortIcon.setOnClickListener(this);
        topicMoreView.setOnClickListener(this);
        moreToSecondView.setOnClickListener(this);
        famousMoreView.setOnClickListener(this);
        questionMoreView.setOnClickListener(this);
        playAllButton.setOnClickListener(this);
    }

    // 按下或移动时显示页码，抬起时恢复返回顶部图标
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // The pressed and moving states show the page-number background with the scroll view's
        // text1/text2 only when its showCount flag is on. Any other action except ACTION_UP leaves
        // the image as it is.
        if (scrollView != null) {
            GoTopScrollView view = scrollView;
            if (event != null && view.goTopImage != null) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        view.goTopImage.setImgResourse(R.mipmap.icon_top);
                        view.goTopImage.hideTexts();
                    }
                } else if (view.showCount) {
                    view.goTopImage.setImgResourse(R.mipmap.pagenumber_bg);
                    view.goTopImage.setText1(view.text1);
                    view.goTopImage.setText2(view.text2);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the scroll view still receives it.
        return false;
    }

    @Override
    public void onScrolled(GoTopScrollView scrollView, int y) {
        int scrollY = y;
        if (showTopThreshold <= 0) {
            showTopThreshold = 2000;
        }
        if (scrollY >= showTopThreshold
                && rowHeight > 0) {
            goTopImage.setVisibility(View.VISIBLE);
            int newCount = (scrollY - scrollBase) / rowHeight;
            newCount = newCount * 2 + 12;
            if (newCount == 5) {
                scrollView.setText1(String.valueOf(moreStoryGrid.getLastVisiblePosition() + 1));
            } else if (newCount >= (maxCount + 12)) {
                scrollView.setText1(String.valueOf(maxCount + 12));
            } else {
                scrollView.setText1(String.valueOf(newCount));
            }
            // Re-registers goTopImage as the scroll listener each time the counter text changes,
            // so it reads the updated text.
            scrollView.setScrollListener(goTopImage);
        } else {
            goTopImage.setVisibility(View.GONE);
        }

        ViewUtil.isViewVisible(getActivity(), famousGif);
    }

    @Override
    public void onRefresh() {
        if (recommendData != null && recommendData.getList() != null && recommendData.getList().size() > 0) {
            recommendList = recommendData.getList();
            super.setBannerData(recommendData);
        }
    }

    @Override
    public void OnBannerClick(int position) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (menuData == null || recommendList == null || recommendList.size() <= position) {
            return;
        }
        // 统计日志
        AnalyticsUtil.trackEvent(getActivity(), "story_banner_event_id", menuData.getName(), recommendList.get(position).getName());
        ProgramList pl = recommendList.get(position);
        if (pl.getMediaType() == 1) {
            List<ProgramList> audios = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < recommendList.size(); i++) {
                ProgramList item = recommendList.get(i);
                if (item.getMediaType() == 1) {
                    audios.add(item);
                    if (item.getId() == pl.getId()) {
                        index = audios.size() - 1;
                    }
                }
            }
            if (audios.size() > 0) {
                super.openProgram(menuData, null, audios, index, audios.size());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            toast.show(R.string.network_invalid);
            return;
        }
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 400) { // 防止重复点击
            return;
        }
        lastClickTime = curTime;
        switch (parent.getId()) {
            case R.id.gridview_sort:
                if (sortList == null || sortList.size() <= position) {
                    break;
                }
                super.startCategoryActivity(getActivity(), SortActivity.class, sortList.get(position), menuData);
                break;
            case R.id.today_recommend_gridview:
                super.openProgram(menuData, todayCategory, todayList, position, todayTotalNum);
                break;
            case R.id.famous_column_gridview:
                if (famousList != null && famousList.size() > position) {
                    super.startCategoryActivity(getActivity(), TopicSecondActivity.class, famousList.get(position), menuData);
                }
                break;
            case R.id.more_topic_gridview:
                if (topicList == null || topicList.size() <= position) {
                    break;
                }
                super.startCategoryActivity(getActivity(), TopicSecondActivity.class, topicList.get(position), menuData);
                break;
            case R.id.more_story_gridview:
                super.openProgram(menuData, moreStoryCategory, moreStoryList, position, moreTotalNum);
                break;
            case R.id.small_question_gridview:
                super.openProgram(menuData, smallQuestionCategory, smallQuestionList, position, smallQuestionTotalNum);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more_sort: //更多分类
                super.startCategoryActivity(getActivity(), MoreSortActivity.class, sortCategory, menuData);
                break;
            case R.id.iv_more_to_second: // 更多故事
                super.startCategoryActivity(getActivity(), MoreStoryActivity.class, moreStoryCategory, menuData);
                break;
            case R.id.iv_topic_into_second: // 更多专题
                super.startCategoryActivity(getActivity(), MoreTopicActivity.class, topicCategory, menuData);
                break;
            case R.id.tv_famous_more: // 名家专栏
                super.startCategoryActivity(getActivity(), FamousColumnActivity.class, famousCategory, menuData);
                break;
            case R.id.tv_question_more: // 小问号
                super.startCategoryActivity(getActivity(), SmallQuestionActivity.class, smallQuestionCategory, menuData);
                break;
            case R.id.btn_play_all: //小问号全部播放
                super.cacheProgramList(menuData, smallQuestionCategory, smallQuestionList);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        stopBanner();
        stopGifs();
        RetrofitClient.getInstance().cancel(TAG);
        RetrofitClient.getInstance().cancel("storyRecommendTag");
        RetrofitClient.getInstance().cancel("sortTag");
        RetrofitClient.getInstance().cancel("ageSortTag");
        RetrofitClient.getInstance().cancel("smallQuestionTag");
        RetrofitClient.getInstance().cancel("todayRecommendTag");
        RetrofitClient.getInstance().cancel("featuredTopicsTag");
        RetrofitClient.getInstance().cancel("columnistTag");
        RetrofitClient.getInstance().cancel("moreTag");
    }

    @Override
    protected void onShown() {
        super.onShown();
        startBanner();
        startGifs();
        if (uiHandler == null) {
            return;
        }
        if (!recommendLoaded) {
            uiHandler.sendEmptyMessageDelayed(300, 200);
        }
        if (!categoryLoaded) {
            uiHandler.sendEmptyMessageDelayed(302, 200);
        } else {
            if (!ageSortLoaded) {
                uiHandler.sendEmptyMessageDelayed(316, 200);
            }
            if (!smallQuestionLoaded) {
                uiHandler.sendEmptyMessageDelayed(327, 250);
            }
            if (!todayLoaded) {
                uiHandler.sendEmptyMessageDelayed(306, 350);
            }
            if (!topicLoaded) {
                uiHandler.sendEmptyMessageDelayed(308, 450);
            }
            if (!famousLoaded) {
                uiHandler.sendEmptyMessageDelayed(325, 550);
            }
            if (!moreLoaded) {
                uiHandler.sendEmptyMessageDelayed(310, 650);
            }
        }
    }

    /**
     * Auto-play is only touched when the banner actually has items.
     */
    private void stopBanner() {
        if (recommendList != null && recommendList.size() > 0) {
            if (banner2 != null) {
                banner2.stopAutoPlay();
            }
        }
    }

    private void startBanner() {
        if (recommendList != null && recommendList.size() > 0) {
            if (banner2 != null) {
                banner2.startAutoPlay();
            }
        }
    }

    private void startGifs() {
        startGif(questionGif);
        startGif(todayGif);
        startGif(topicGif);
        startGif(famousGif);
        startGif(moreStoryGif);
    }

    /**
     * Starts a GIF only if the view has a controller whose Animatable exists and is not already
     * running; the Animatable is null until an animated image is set on the controller.
     */
    private static void startGif(SimpleDraweeView drawee) {
        if (drawee != null && drawee.getController() != null) {
            Animatable animatable = drawee.getController().getAnimatable();
            if (animatable != null) {
                if (!animatable.isRunning()) {
                    animatable.start();
                }
            }
        }
    }

    private void stopGifs() {
        stopGif(questionGif);
        stopGif(todayGif);
        stopGif(topicGif);
        stopGif(famousGif);
        stopGif(moreStoryGif);
    }

    private static void stopGif(SimpleDraweeView drawee) {
        if (drawee != null && drawee.getController() != null) {
            Animatable animatable = drawee.getController().getAnimatable();
            if (animatable != null) {
                if (animatable.isRunning()) {
                    animatable.stop();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startGifs();
        startBanner();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopGifs();
        stopBanner();
    }

    /**
     * All network steps and view updates go through this callback: request cases build URLs and
     * start calls, and result cases parse the JSON the listeners post back and update lists, flags
     * and views. It returns true without doing anything once uiHandler is null, and false after
     * handling any message.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (uiHandler == null) {
                return true;
            }
            switch (msg.what) {

                case 300:
                    // Banner request: asks for items from 0 up to maxBannerCount. If there is no
                    // activity, no network (a toast is shown) or no program URL, nothing is sent
                    // and recommendLoaded stays false, so onShown tries again.
                    if (getActivity() == null) {
                        break;
                    }
                    // 故事首页推荐
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        toast.show(getResources().getString(R.string.network_invalid));
                        break;
                    }
                    if (menuData == null || menuData.getProgramListUrl() == null) {
                        break;
                    }
                    // String.format fills the usertoken slot with the literal "%s" and the numbers
                    // with real values. For example "usertoken=%1$s&start=%2$d&total=%3$d" becomes
                    // "usertoken=%s&start=0&total=N", and formatWithConfig then fills that
                    // remaining %s.
                    String storyPlayUrl = String.format(CommonUtil.appendParam(menuData.getProgramListUrl(),
                            "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                            "%s", 0, maxBannerCount);
                    storyPlayUrl = CommonUtil.formatWithConfig(storyPlayUrl);
                    // Cancelling by tag first means an earlier banner request cannot post a stale
                    // 301 after this one starts.
                    RetrofitClient.getInstance().cancel("storyRecommendTag");
                    new HttpRequest.Builder().tag("storyRecommendTag").url(storyPlayUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 301;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        // Errors are ignored, so recommendLoaded stays false and the next onShown
                        // re-sends 300.
                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 301:
                    // A response counts only when it parses and its return code is "0".
                    // recommendLoaded is set even when the list is empty, but the cache is written
                    // and the banner refreshed only when the list has items, so an empty reply
                    // keeps the previous cached banner.
                    String json = (String) msg.obj;
                    recommendData = JsonParser.parseProgramDatas(json);// 推荐数据
                    if (recommendData != null && "0".equals(recommendData.getReturnCode())) {
                        recommendLoaded = true;
                        if (recommendData.getList() != null && recommendData.getList().size() > 0) {
                            // 保存或更新推荐数据缓存
                            CacheDatabase database = cacheDatabase;
                            if (json != null && !TextUtils.isEmpty(json)) {
                                ContentValues values = new ContentValues();
                                values.put("key", "storyRecommend");
                                values.put("value", json);
                                try {
                                    // Updates the row when the key already exists and inserts it
                                    // otherwise, keeping one "storyRecommend" row that onDataReady
                                    // reads on the next start.
                                    if (database.hasKey("storyRecommend")) {
                                        database.dbHelper.getWritableDatabase()
                                                .update("CacheDatabase", values, "key=?", new String[]{"storyRecommend"});
                                    } else {
                                        database.dbHelper.getWritableDatabase().insert("CacheDatabase", null, values);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (database.dbHelper != null) {
                                        database.dbHelper.close();
                                    }
                                }
                                if (database.dbHelper != null) {
                                    database.dbHelper.close();
                                }
                            }
                            onRefresh();
                        }
                    }
                    break;
                case 302:
                    // 获取目录列表
                    if (getActivity() == null) {
                        break;
                    }
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        toast.show(getResources().getString(R.string.network_invalid));
                        break;
                    }
                    if (menuData == null || StringUtil.isEmpty(menuData.getSubCategoryUrl())) {
                        break;
                    }
                    String menuUrl = String.format(CommonUtil.appendParam(menuData.getSubCategoryUrl(), "usertoken=%1$s&isGetImgList=1&type=AndroidMobile"), "%s");
                    menuUrl = CommonUtil.formatWithConfig(menuUrl);
                    RetrofitClient.getInstance().cancel(TAG);
                    new HttpRequest.Builder().tag(TAG).url(menuUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 303;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    });
                    break;
                case 303:
                    // Sorts the category list into sections by code; anything with an unrecognised
                    // code is a plain sort category, and only the first two are kept. For example
                    // [A, gushifenlei, B, C] gives sortCategory = the gushifenlei entry and
                    // sortList = [A, B], while C is dropped. sortList is cleared first so a
                    // repeated response does not duplicate entries. An empty or unparsable list
                    // leaves categoryLoaded false.
                    json = (String) msg.obj;
                    categoryList = JsonParser.parseCategoryList(json);
                    if (categoryList != null && categoryList.size() > 0) {
                        categoryLoaded = true;
                        if (sortList == null) {
                            sortList = new ArrayList<>();
                        }
                        sortList.clear();
                        for (int i = 0; i < categoryList.size(); i++) {
                            if ("gushifenlei".equals(categoryList.get(i).getCode())) { // 更多分类
                                sortCategory = categoryList.get(i);
                            } else if ("jinrituijian".equals(categoryList.get(i).getCode())) { // 今日推荐
                                todayCategory = categoryList.get(i);
                            } else if ("jingxuanzhuanti".equals(categoryList.get(i).getCode())) { // 精选专题
                                topicCategory = categoryList.get(i);
                            } else if ("gengduogushi".equals(categoryList.get(i).getCode())) { // 更多故事
                                moreStoryCategory = categoryList.get(i);
                            } else if ("mingjiazhuanlan".equals(categoryList.get(i).getCode())) { // 名家专栏
                                famousCategory = categoryList.get(i);
                            } else if ("xiaowenhao".equals(categoryList.get(i).getCode())) { // 小问号
                                smallQuestionCategory = categoryList.get(i);
                            } else { //除以上标签，为分类，取前两个
                                if (sortList.size() < 2) {
                                    sortList.add(categoryList.get(i));
                                }
                            }
                        }
                        // 依次加载各栏目
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessageDelayed(316, 10);
                            uiHandler.sendEmptyMessageDelayed(327, 100);
                            uiHandler.sendEmptyMessageDelayed(306, 200);
                            uiHandler.sendEmptyMessageDelayed(308, 400);
                            uiHandler.sendEmptyMessageDelayed(325, 550);
                            uiHandler.sendEmptyMessageDelayed(310, 650);
                        }
                    }
                    break;
                case 304:
                    // 分类列表
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    if (sortCategory == null || StringUtil.isNullOrEmpty(sortCategory.getSubCategoryUrl())) {
                        break;
                    }
                    String sortUrl = CommonUtil.appendParam(sortCategory.getSubCategoryUrl(), "usertoken=%1$s&type=AndroidMobile");
                    sortUrl = CommonUtil.formatWithConfig(String.format(sortUrl, "%s"));
                    RetrofitClient.getInstance().cancel("sortTag");
                    new HttpRequest.Builder().tag("sortTag").url(sortUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 305;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 305:
                    String jsonData = (String) msg.obj;
                    List<CategoryDatas> sList = JsonParser.parseCategoryList(jsonData);
                    if (sList != null) {
                        sList.size();
                    }
                    break;
                case 316:
                    // 年龄分类
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    IndexDB indexDB = new IndexDB(getActivity());
                    String ageSortUrl = indexDB.getValue("getCustomerCategoryUrl");
                    if (StringUtil.isEmpty(ageSortUrl)) {
                        break;
                    }
                    String url = String.format(CommonUtil.appendParam(ageSortUrl, "usertoken=%1$s&apptype=%2$s&type=AndroidMobile"), "%s", "XiaoYuStory");
                    url = CommonUtil.formatWithConfig(url);
                    RetrofitClient.getInstance().cancel("ageSortTag");
                    new HttpRequest.Builder().tag("ageSortTag").url(url).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 317;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 317:
                    // A reply with return code "0" appends the single age category after the plain
                    // sort categories from 303, shows the "more sorts" icon, and creates the sort
                    // adapter on first use or gives it the list again afterwards.
                    jsonData = (String) msg.obj;
                    CategoryDatas categoryDatas = JsonParser.parseCategoryDatas(jsonData);
                    if (categoryDatas != null && "0".equals(categoryDatas.getReturnCode())) { //只加载一次
                        ageSortLoaded = true;
                        sortList.add(categoryDatas);
                        if (sortList != null && sortList.size() > 0) {
                            moreSortIcon.setVisibility(View.VISIBLE);
                            if (sortAdapter == null) {
                                sortAdapter = new HorizontalGridAdapter(getActivity(), sortList, sortGrid);
                                sortGrid.setAdapter(sortAdapter);
                            } else {
                                sortAdapter.setItems(sortList);
                            }
                        }
                    }
                    break;
                case 306:
                    // 今日推荐
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    if (todayCategory == null || StringUtil.isEmpty(todayCategory.getProgramListUrl())) {
                        break;
                    }
                    String todayPlayUrl = String.format(CommonUtil.appendParam(todayCategory.getProgramListUrl(),
                            "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                            "%s", 0, 4);
                    todayPlayUrl = CommonUtil.formatWithConfig(todayPlayUrl);
                    RetrofitClient.getInstance().cancel("todayRecommendTag");
                    new HttpRequest.Builder().tag("todayRecommendTag").url(todayPlayUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 307;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 307:
                    // A reply with return code "0" marks the section loaded even when its list is
                    // empty; only a non-empty list makes the section visible and fills the grid.
                    jsonData = (String) msg.obj;
                    ProgramDatas programDatas = JsonParser.parseProgramDatas(jsonData);
                    if (programDatas != null && "0".equals(programDatas.getReturnCode())) {
                        todayLoaded = true;
                        todayList = programDatas.getList();
                        todayTotalNum = programDatas.getTotalNum();
                        if (todayList != null && todayList.size() > 0) {
                            if (todayCategory != null) {
                                todayRecommendLayout.setVisibility(View.VISIBLE);
                                todayRecommendTitle.setText(todayCategory.getName());
                                loadGif(todayGif, R.drawable.icon_gif);
                            }
                            if (todayAdapter == null) {
                                todayAdapter = new ProgramGridAdapter(getActivity(), todayList, todayRecommendGrid);
                                todayRecommendGrid.setAdapter(todayAdapter);
                            } else {
                                todayAdapter.setItems(todayList);
                            }
                            // The grid height is recomputed after its items change; without this
                            // the grid inside the scroll view would keep its old height.
                            CommonUtil.setGridViewHeight(getActivity(), todayRecommendGrid);
                        }
                    }
                    break;
                case 308:
                    // 精选专题
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    if (topicCategory == null || StringUtil.isEmpty(topicCategory.getSubCategoryUrl())) {
                        break;
                    }
                    String topicUrl = String.format(CommonUtil.appendParam(topicCategory.getSubCategoryUrl(),
                            "usertoken=%1$s&start=%2$d&total=%3$d&type=AndroidMobile"), "%s", 0, 2);
                    topicUrl = CommonUtil.formatWithConfig(topicUrl);
                    RetrofitClient.getInstance().cancel("featuredTopicsTag");
                    new HttpRequest.Builder().tag("featuredTopicsTag").url(topicUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 309;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 309:
                    // Unlike the program sections, success here is judged only by a non-empty
                    // parsed list, since no return code is checked.
                    json = (String) msg.obj;
                    topicList = JsonParser.parseCategoryList(json);
                    if (topicList != null && topicList.size() > 0) {
                        topicLoaded = true;
                        if (topicCategory != null) {
                            topicLayout.setVisibility(View.VISIBLE);
                            topicTitle.setText(topicCategory.getName());
                            loadGif(topicGif, R.drawable.feature_topic_gif);
                        }
                        if (topicAdapter == null) {
                            topicAdapter = new TopicRecommendAdapter(getActivity(), topicList);
                            topicGrid.setAdapter(topicAdapter);
                        } else {
                            topicAdapter.setItems(topicList);
                        }
                        CommonUtil.setGridViewHeight(getActivity(), topicGrid);
                    }
                    break;
                case 325:
                    // 名家专栏
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    if (famousCategory == null || StringUtil.isEmpty(famousCategory.getSubCategoryUrl())) {
                        break;
                    }
                    String famousUrl = String.format(CommonUtil.appendParam(famousCategory.getSubCategoryUrl(),
                            "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"), "%s", 0, 3);
                    famousUrl = CommonUtil.formatWithConfig(famousUrl);
                    RetrofitClient.getInstance().cancel("columnistTag");
                    new HttpRequest.Builder().tag("columnistTag").url(famousUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 326;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 326:
                    // As with topics, a non-empty parsed list alone marks the section loaded and
                    // shows it.
                    json = (String) msg.obj;
                    famousList = JsonParser.parseCategoryList(json);
                    if (famousList != null && famousList.size() > 0) {
                        famousLoaded = true;
                        if (famousCategory != null) {
                            famousColumnLayout.setVisibility(View.VISIBLE);
                            famousColumnTitle.setText(famousCategory.getName());
                            loadGif(famousGif, R.drawable.famous_column_gif);
                        }
                        if (famousAdapter == null) {
                            famousAdapter = new FamousColumnAdapter(getActivity(), famousList, famousColumnGrid);
                            famousColumnGrid.setAdapter(famousAdapter);
                        } else {
                            famousAdapter.setItems(famousList);
                        }
                        CommonUtil.setGridViewHeight(getActivity(), famousColumnGrid);
                    }
                    break;
                case 327:
                    // 小问号
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        break;
                    }
                    if (smallQuestionCategory == null || StringUtil.isNullOrEmpty(smallQuestionCategory.getProgramListUrl())) {
                        break;
                    }
                    String smallQuestionUrl = String.format(CommonUtil.appendParam(smallQuestionCategory.getProgramListUrl(),
                            "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"), "%s", 0, 30);
                    smallQuestionUrl = CommonUtil.formatWithConfig(smallQuestionUrl);
                    RetrofitClient.getInstance().cancel("smallQuestionTag");
                    new HttpRequest.Builder().tag("smallQuestionTag").url(smallQuestionUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (uiHandler != null) {
                                Message message = uiHandler.handler.obtainMessage();
                                message.what = 328;
                                message.obj = (String) arg;
                                uiHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                    break;
                case 328:
                    // Stores the list and server total that onItemClick and the play-all button
                    // use.
                    json = (String) msg.obj;
                    programDatas = JsonParser.parseProgramDatas(json);
                    if (programDatas != null && "0".equals(programDatas.getReturnCode())) {
                        smallQuestionLoaded = true;
                        smallQuestionTotalNum = programDatas.getTotalNum();
                        smallQuestionList = programDatas.getList();
                        if (smallQuestionList != null && smallQuestionList.size() > 0) {
                            if (smallQuestionCategory != null) {
                                smallQuestionLayout.setVisibility(View.VISIBLE);
                                smallQuestionTitle.setText(smallQuestionCategory.getName());
                                loadGif(questionGif, R.drawable.small_question_gif);
                                // loadGif turns on auto-play, so the title GIF is stopped right
                                // away when the view is off screen.
                                if (!ViewUtil.isViewVisible(getActivity(), questionGif)) {
                                    stopGif(questionGif);
                                }
                            }
                            if (smallQuestionAdapter == null) {
                                smallQuestionAdapter = new ShortQuestionAdapter(getActivity(), smallQuestionList);
                                smallQuestionGrid.setAdapter(smallQuestionAdapter);
                            } else {
                                // The adapter's items field is replaced and the adapter notified,
                                // instead of building a new adapter.
                                smallQuestionAdapter.items = smallQuestionList;
                                smallQuestionAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 310:
                    // 更多故事
                    loadMore();
                    break;
                case 311:
                    // The load-more indicator is closed before parsing, so it also closes when the
                    // reply is empty or invalid.
                    refreshLayout.loadMoreFinish(0);
                    json = (String) msg.obj;
                    boolean hasData = false;
                    if (!StringUtil.isEmpty(json)) {
                        programDatas = JsonParser.parseProgramDatas(json);
                        if (programDatas != null && "0".equals(programDatas.getReturnCode())) {
                            if (programDatas.getList() != null && programDatas.getList().size() > 0) {
                                moreLoaded = true;
                                // maxCount is lowered to the server total when that is smaller.
                                // For example a total of 40 with maxCount 60 gives maxCount 40 and
                                // a counter ceiling text of "52". The new page is then appended to
                                // the existing list.
                                moreTotalNum = programDatas.getTotalNum();
                                if (moreTotalNum < maxCount) {
                                    maxCount = moreTotalNum;
                                }
                                scrollView.setText2(String.valueOf(maxCount + 12));
                                moreStoryList.addAll(programDatas.getList());
                                hasData = true;
                            } else {
                                // A successful but empty page sets maxCount to the server total,
                                // so onLoadMore stops asking once the list has that many items.
                                moreLoaded = true;
                                maxCount = programDatas.getTotalNum();
                            }
                        }
                    }
                    if (hasData) {
                        if (moreStoryCategory != null) {
                            moreStoryLayout.setVisibility(View.VISIBLE);
                            moreStoryTitle.setText(moreStoryCategory.getName());
                            loadGif(moreStoryGif, R.drawable.more_story_gif);
                        }
                        if (moreStoryAdapter == null) {
                            moreStoryAdapter = new ProgramGridAdapter(getActivity(), moreStoryList, moreStoryGrid);
                            moreStoryGrid.setAdapter(moreStoryAdapter);
                        } else {
                            moreStoryAdapter.setItems(moreStoryList);
                        }
                        CommonUtil.setGridViewHeight(getActivity(), moreStoryGrid);
                        // Recomputed after each page, because the grid's height and the section
                        // position change as items are added. For example a section top of 3000
                        // and a row height of 300 give scrollBase 3000 - 900 = 2100.
                        showTopThreshold = moreStoryLayout.getTop();
                        rowHeight = CommonUtil.getGridItemHeight(getActivity(), moreStoryGrid);
                        scrollBase = moreStoryLayout.getTop() - rowHeight * 3;
                    }
                    break;
                case 299:
                    // 停止刷新
                    if (refreshLayout != null) {
                        refreshLayout.loadMoreFinish(6);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * 加载头部gif图
     */
    private static void loadGif(SimpleDraweeView drawee, int resourceId) {
        DraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(
                Uri.parse("res://" + ProApplication.getInstance().getPackageName() + "/" +
                        resourceId)).build();
        drawee.setController(controller);
    }

    // 上拉加载更多
    @Override
    public void onLoadMore() {
        if (moreLoaded && moreStoryList != null && moreStoryList.size() < maxCount) {
            loadMore();
        } else {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessageDelayed(299, 1000);
            }
        }
    }

    /**
     * Requests the next "more stories" page. The current list size is the start offset, so pages
     * do not overlap, and the page size is 18 unless fewer remain below maxCount. For example
     * maxCount 60 and 54 loaded gives start=54&total=6. Offline or without a category URL nothing
     * is sent and the load-more indicator is left open.
     */
    private void loadMore() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        if (moreStoryCategory == null || StringUtil.isEmpty(moreStoryCategory.getProgramListUrl())) {
            return;
        }
        int listSize = moreStoryList == null ? 0 : moreStoryList.size();
        if (listSize < 0) {
            listSize = 0;
        }
        int perCount = 18;
        // While moreTotalNum is still zero no page has arrived, so the first request always asks
        // for 18.
        if (moreTotalNum != 0 && maxCount - listSize < 18) {
            perCount = maxCount - listSize;
        }
        String morePlayUrl = String.format(CommonUtil.appendParam(moreStoryCategory.getProgramListUrl(),
                "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"), "%s", listSize, perCount);
        morePlayUrl = CommonUtil.formatWithConfig(morePlayUrl);
        // Cancelling by tag keeps only one page request in flight; a page still in progress is
        // dropped when a new one starts.
        RetrofitClient.getInstance().cancel("moreTag");
        new HttpRequest.Builder().tag("moreTag").url(morePlayUrl).build().get(String.class, new Listener() {
            @Override
            public void onSuccess(Object arg) {
                if (uiHandler != null) {
                    Message message = uiHandler.handler.obtainMessage();
                    message.what = 311;
                    message.obj = (String) arg;
                    uiHandler.sendMessage(message);
                }
            }

            @Override
            public void onError(Throwable t) {
                // A failed page closes the load-more indicator through message 299 and leaves
                // moreLoaded unchanged.
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(299);
                }
            }
        });
    }
}
