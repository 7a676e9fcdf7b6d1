/*
 * Builds a screen of category sections, each a MoreSortView holding a grid of sub-categories, from
 * the category passed in the intent. Every step goes through messages on one SafeHandler. Message
 * 70 fetches the category list (reply 71), and setSortList then starts three parallel loads: hot
 * programs for index 0 (74→75) and sub-categories for indexes 1 (76→77) and 2 (78→79). The loaded
 * flags and addSectionsIfReady add those first three sections in order, whatever order the replies
 * arrive in. The remaining categories then load one at a time through 72→73, and tapping a grid
 * item opens SortActivity.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.SortNameAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.MoreSortView;
import com.mimelor.xiaoyustory.widget.VolumeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @filename MoreSortActivity.java
 * @Description 更多分类界面
 */
public class MoreSortActivity extends BaseProgramActivity implements View.OnClickListener, ApkConfig {

    /**
     * Also the network tag for the category-list request and for each later sub-category request,
     * so starting one cancels the one before it, and onDestroy cancels whichever is pending.
     */
    public static final String TAG = MoreSortActivity.class.getSimpleName();

    /**
     * 应用
     */
    private ProApplication app = null;

    /**
     * 首页菜单数据
     */
    private HomeMenuDatas homeMenuData = null;

    /**
     * 返回按钮
     */
    private ImageView backButton = null;

    /**
     * 标题
     */
    private TextView titleView = null;

    /**
     * 播放中按钮
     */
    private VolumeView volumeView = null;

    /**
     * Sections are appended here by addSortView, so the order of addSortView calls is the order on
     * screen.
     */
    private LinearLayout container = null;

    /**
     * 分类实体
     */
    private CategoryDatas categoryData = null;

    /**
     * 分类列表
     */
    private List<CategoryDatas> sortList = null;
    /**
     * 热门分类的子分类
     */
    private List<CategoryDatas> hotTags = null;
    /**
     * 第二个分类的子分类
     */
    private List<CategoryDatas> firstTags = null;
    /**
     * 第三个分类的子分类
     */
    private List<CategoryDatas> secondTags = null;

    /**
     * Maps a category id to its sub-category list. addSortView reads it, so an entry must be put
     * before that call, and a missing or empty entry means no section is shown.
     */
    private Map<Integer, List<CategoryDatas>> subCategoryMap = null;

    /**
     * 当前分类下标
     */
    private int currentIndex = 0;

    /**
     * handler
     */
    SafeHandler handler = null;

    /**
     * Shared by every section's tap listener, and updated only when a tap is accepted.
     */
    private long lastClickTime = 0;

    /**
     * Each flag is set when its reply (75, 77 or 79) arrives, even on error, since errors arrive
     * as an empty string. hotLoaded is also set at once when the first category is not SortHot.
     * addSectionsIfReady uses the flags to keep sections 0, 1 and 2 in order, and
     * scheduleSectionLoad waits for all three.
     */
    private boolean hotLoaded = false;
    private boolean firstLoaded = false;
    private boolean secondLoaded = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_more_sort;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageName = TAG;
        super.setMessageCodes(145, 8);
        super.bindAudioService();

        // handler is assigned only in initView, so this is skipped unless initView has already
        // run. If it has run, message 70 starts the whole load chain after 200 ms.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(70, 200L);
        }
    }

    @Override
    protected final void initData() {
        super.initData();

        backButton = (ImageView) findViewById(R.id.iv_back_more_sort);
        titleView = (TextView) findViewById(R.id.tv_mort_sort);
        volumeView = (VolumeView) findViewById(R.id.volume_play_more_sort);
        container = (LinearLayout) findViewById(R.id.layout_id);
        // Starts with no sections, so every later view comes from addSortView.
        if (container != null) {
            container.removeAllViews();
        }
    }

    @Override
    protected final void initView() {
        super.initView();
        app = ProApplication.getInstance();
        // Network callbacks post replies to this handler, so list and view changes run in
        // handleMessage. onDestroy nulls it, which makes late callbacks and messages drop out.
        handler = new SafeHandler(messageCallback);
        subCategoryMap = new HashMap<Integer, List<CategoryDatas>>();
        // Its subCategoryUrl feeds loadSortList, and if the extra is absent nothing is requested
        // and the screen stays empty. homeMenuData is only passed on to SortActivity.
        categoryData = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        homeMenuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");

        currentIndex = 0;
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        volumeView.setOnClickListener(this);
    }

    @Override
    protected final void onPlayStateChanged(boolean playing) {
        if (volumeView != null) {
            volumeView.setPlaying(playing);
        }
    }

    /**
     * Adds one section for data at list position index, or nothing when subCategoryMap has no
     * non-empty list for its id. The view takes the category id as its view id. Taps go through
     * the listener below, which checks the network and a 400 ms throttle before openCategory.
     */
    private void addSortView(CategoryDatas data, int index) {

        final List<CategoryDatas> subList = subCategoryMap.get(data.getId());
        if (subList == null || subList.size() <= 0) {
            return;
        }

        final MoreSortView sortView = new MoreSortView(this);
        sortView.setId(data.getId());
        container.addView(sortView);
        final MoreSortView.OnSortSelectListener listener = new MoreSortView.OnSortSelectListener() {

            @Override
            public void onSortSelected(List<CategoryDatas> list, int position) {
                if (!NetworkUtils.isNetworkAvailable(MoreSortActivity.this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }
                long time = System.currentTimeMillis();
                // Example: taps at 1000 ms and 1300 ms: the second is dropped (300 < 400). A tap
                // at 1500 ms is accepted, because it is measured from 1000 ms, the last accepted
                // tap.
                if (time - lastClickTime < 400L) {
                    return;
                } else {
                    lastClickTime = time;
                }
                openCategory(list, position);
            }
        };

        String name = data.getName();
        // 背景按分类位置循环使用
        int backgroundIndex = index % sortView.backgroundResIds.length;
        // Index 0, and any index that is a multiple of backgroundResIds.length, maps to slot 0.
        // That slot is the only one that also gets the pay_listen text colour.
        if (backgroundIndex == 0) {
            sortView.titleView.setTextColor(sortView.context.getResources().getColor(R.color.pay_listen_text_color));
        }
        sortView.backgroundView.setBackgroundResource(sortView.backgroundResIds[backgroundIndex]);
        sortView.titleView.setText(name);
        if (sortView.adapter == null) {
            sortView.adapter = new SortNameAdapter(sortView.context, subList);
            sortView.gridView.setAdapter(sortView.adapter);
        } else {
            sortView.adapter.setItems(subList);
        }
        // The click handler holds this section's own subList, so position indexes that section's
        // items and not another section's.
        sortView.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSortSelected(subList, position);
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back_more_sort:
                finish();
                break;

            case R.id.volume_play_more_sort:
                openAudioPlayer();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volumeView != null) {
            volumeView.release();
        }
        // Nulling the handler makes any reply still in flight or queued do nothing.
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
        if (container != null) {
            container.removeAllViews();
        }

        // Cancels all four request tags used on this screen: TAG, SortHot, firstTag and secondTag.
        RetrofitClient.getInstance().cancel(TAG);
        RetrofitClient.getInstance().cancel("SortHot");
        RetrofitClient.getInstance().cancel("firstTag");
        RetrofitClient.getInstance().cancel("secondTag");
    }

    /**
     * Requests the sub-categories of the intent's category as the section list, and the reply
     * arrives as message 71. Without a network connection it only shows a toast.
     */
    private void loadSortList() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }

        if (categoryData != null) {
            String strUrl = categoryData.getSubCategoryUrl();
            if (!StringUtil.isEmpty(strUrl)) {
                strUrl = CommonUtil.appendParam(strUrl, "usertoken=%1$s&type=AndroidMobile");
                // String.format with "%s" turns the %1$s placeholder into a plain %s, leaving that
                // slot in the URL for CommonUtil.formatWithConfig.
                String urlCode = String.format(strUrl, "%s");
                strUrl = CommonUtil.formatWithConfig(urlCode);

                // Drops any earlier list request, so only one request under TAG is in flight.
                RetrofitClient.getInstance().cancel(TAG);
                HttpRequest.Builder builder = new HttpRequest.Builder();
                builder.tag(TAG).url(strUrl).build().get(String.class, new Listener() {
                    @Override
                    public void onSuccess(Object data) {
                        String responseStr = (String) data;
                        if (handler != null) {
                            Message message = handler.handler.obtainMessage();
                            message.what = 71;
                            message.obj = responseStr;
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Only a toast: no message 71 follows, so no sections are built.
                        if (handler != null) {
                            toast.show(R.string.load_web_failed);
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the first entry whose code is SortHot to the front, then appends the rest in their
     * order; for example [A, SortHot, B] becomes [SortHot, A, B]. The entry is also removed from
     * the list passed in. After that it posts loads for the first three positions: 74 at once, 76
     * after 50 ms if there are at least 2 entries, and 78 after 100 ms if there are at least 3.
     */
    private void setSortList(List list) {
        if (sortList == null) {
            sortList = new ArrayList<CategoryDatas>();
        }
        sortList.clear();

        for (int i = 0; i < list.size(); i++) {
            CategoryDatas sort = (CategoryDatas) list.get(i);
            if ("SortHot".equals(sort.getCode())) {
                sortList.add((CategoryDatas) list.get(i));
                // The break is needed because removing shifts later indexes. Only the first
                // SortHot entry is moved.
                list.remove(i);
                break;
            }
        }

        if (list != null && list.size() > 0) {
            sortList.addAll(list);
        }

        if (sortList != null && sortList.size() > 0) {
            CategoryDatas sort = sortList.get(0);
            if ("SortHot".equals(sort.getCode())) {
                handler.sendEmptyMessage(74);
            } else {
                // A non-SortHot first category gets no hot-program load, so the flag is set here
                // and sections 1 and 2 are not held back waiting for it.
                hotLoaded = true;
            }
            if (sortList.size() > 1) {
                handler.sendEmptyMessageDelayed(76, 50L);
            }
            if (sortList.size() > 2) {
                handler.sendEmptyMessageDelayed(78, 100L);
            }

        }
    }

    private void loadHotPrograms() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }

        if (sortList != null && sortList.size() > 0) {
            CategoryDatas sort = sortList.get(0);
            if (sort != null) {
                String strUrl = sort.getProgramListUrl();
                if (!StringUtil.isEmpty(strUrl)) {
                    String optString = "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile";
                    strUrl = CommonUtil.appendParam(strUrl, optString);
                    // Fills start=0 and total=25, so only the first 25 hot programs are requested;
                    // %s is left for the token as in loadSortList.
                    String urlCode = String.format(strUrl, "%s", 0, 25);
                    strUrl = CommonUtil.formatWithConfig(urlCode);

                    HttpRequest.Builder builder = new HttpRequest.Builder();
                    builder.tag("SortHot").url(strUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object data) {
                            String responseStr = (String) data;
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 75;
                                message.obj = responseStr;
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 75;
                                // An error is posted as an empty string, so hotLoaded is still set
                                // and later sections are not blocked. parseHotPrograms returns
                                // null for it.
                                message.obj = "";
                                handler.sendMessage(message);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a program-list reply into sub-category entries, keeping only programs of type 6 and
     * copying their id, name, image URL (as logo) and program-list URL. It returns null, never an
     * empty list, when the text is empty, the return code is not "0", the list is empty or no item
     * has type 6.
     */
    private static List parseHotPrograms(String data) {
        if (!StringUtil.isEmpty(data)) {
            ProgramDatas programData = JsonParser.parseProgramDatas(data);
            if (programData != null && "0".equals(programData.getReturnCode())) {
                if (programData.getList() != null && programData.getList().size() > 0) {
                    List<ProgramList> programList = programData.getList();
                    List<CategoryDatas> categoryList = new ArrayList<CategoryDatas>();
                    for (int i = 0; i < programList.size(); i++) {
                        ProgramList program = programList.get(i);
                        CategoryDatas category = null;
                        if (program != null) {
                            if (program.getType() == 6) {
                                category = new CategoryDatas();
                                category.setId(program.getId());
                                category.setName(program.getName());
                                category.setLogo(program.getImageUrl());
                                category.setProgramListUrl(program.getProgramListUrl());
                            }
                        }
                        if (category != null) {
                            categoryList.add(category);
                        }
                    }

                    if (categoryList.size() > 0) {
                        return categoryList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The nesting keeps section order: section 1 waits for hot, and section 2 waits for 1.
     * Example: replies arrive as 79, 75, 77. At 79 nothing is added, at 75 section 0 is added, and
     * at 77 sections 1 and 2 are added together. Each tag list is nulled once used, so a later
     * call does not add its section twice.
     */
    private void addSectionsIfReady() {
        if (hotLoaded) {
            if (hotTags != null && hotTags.size() > 0) {
                subCategoryMap.put(sortList.get(0).getId(), hotTags);
                addSortView(sortList.get(0), 0);
                hotTags = null;
            }
            if (firstLoaded) {
                if (firstTags != null && firstTags.size() > 0) {
                    subCategoryMap.put(sortList.get(1).getId(), firstTags);
                    addSortView(sortList.get(1), 1);
                    firstTags = null;
                }
                if (secondLoaded) {
                    if (secondTags != null && secondTags.size() > 0) {
                        subCategoryMap.put(sortList.get(2).getId(), secondTags);
                        addSortView(sortList.get(2), 2);
                        secondTags = null;
                    }
                }
            }
        }
    }

    /**
     * Needs at least 4 categories, since indexes 0 to 2 are covered by the three parallel loads.
     * Once all three flags are set, it starts the one-at-a-time chain at index 3 with message 72
     * after 50 ms.
     */
    private void scheduleSectionLoad() {
        if (sortList != null && sortList.size() >= 4) {
            if (hotLoaded && firstLoaded && secondLoaded) {
                if (handler != null) {
                    currentIndex = 3; // 前三个分类加载完后，从第四个分类开始逐个加载
                    handler.sendEmptyMessageDelayed(72, 50L);
                }
            }
        }
    }

    /**
     * 获取第二个分类的子分类
     */
    private void loadFirstTags() {
        // Loads sub-categories of index 1 under tag firstTag, with the reply or an empty string
        // posted as 77. When it returns early (no network, or no URL) no 77 is posted, so
        // firstLoaded stays false and nothing after section 0 is added.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }

        if (sortList != null && sortList.size() >= 2) {
            CategoryDatas sort = sortList.get(1);
            if (sort != null) {
                String strUrl = sort.getSubCategoryUrl();
                if (!StringUtil.isEmpty(strUrl)) {
                    strUrl = CommonUtil.appendParam(strUrl, "usertoken=%1$s&type=AndroidMobile");
                    String urlCode = String.format(strUrl, "%s");
                    strUrl = CommonUtil.formatWithConfig(urlCode);

                    HttpRequest.Builder builder = new HttpRequest.Builder();
                    builder.tag("firstTag").url(strUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object data) {
                            String responseStr = (String) data;
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 77;
                                message.obj = responseStr;
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 77;
                                message.obj = "";
                                handler.sendMessage(message);
                            }
                        }
                    });
                }
            }
        }
    }

    /***
     * 获取第三个分类的子分类
     */
    private void loadSecondTags() {
        // Same as loadFirstTags but for index 2, under tag secondTag with reply 79. An early
        // return leaves secondLoaded false, so section 2 and the index-3 chain are never started.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (sortList != null && sortList.size() >= 3) {
            CategoryDatas sort = sortList.get(2);
            if (sort != null) {
                String strUrl = sort.getSubCategoryUrl();
                if (!StringUtil.isEmpty(strUrl)) {
                    strUrl = CommonUtil.appendParam(strUrl, "usertoken=%1$s&type=AndroidMobile");
                    String urlCode = String.format(strUrl, "%s");
                    strUrl = CommonUtil.formatWithConfig(urlCode);

                    HttpRequest.Builder builder = new HttpRequest.Builder();
                    builder.tag("secondTag").url(strUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object data) {
                            String responseStr = (String) data;
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 79;
                                message.obj = responseStr;
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 79;
                                message.obj = "";
                                handler.sendMessage(message);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads sub-categories for one category and replies with 73. The request shares TAG, so it
     * cancels any earlier TAG request.
     */
    private void loadSubCategory(int index) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (sortList != null && sortList.size() > index) {
            CategoryDatas sort = sortList.get(index);
            if (sort != null) {
                String strUrl = sort.getSubCategoryUrl();
                if (!StringUtil.isEmpty(strUrl)) {
                    strUrl = CommonUtil.appendParam(strUrl, "usertoken=%1$s&type=AndroidMobile");
                    String urlCode = String.format(strUrl, "%s");
                    strUrl = CommonUtil.formatWithConfig(urlCode);

                    RetrofitClient.getInstance().cancel(MoreSortActivity.TAG);
                    HttpRequest.Builder builder = new HttpRequest.Builder();
                    builder.tag(MoreSortActivity.TAG).url(strUrl).build().get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object data) {
                            String responseStr = (String) data;
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 73;
                                message.obj = responseStr;
                                handler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (handler != null) {
                                Message message = handler.handler.obtainMessage();
                                message.what = 73;
                                message.obj = "";
                                handler.sendMessage(message);
                            }
                        }
                    });
                } else if (handler != null) {
                    Message message = handler.handler.obtainMessage();
                    message.what = 73;
                    message.obj = "";
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Ignores positions outside the list, then opens SortActivity for the chosen sub-category,
     * passing homeMenuData along.
     */
    private void openCategory(List list, int position) {
        if (list == null || list.size() <= position) {
            return;
        }

        final CategoryDatas sort = (CategoryDatas) list.get(position);

        openCategoryActivity(this, SortActivity.class, sort, homeMenuData);
    }

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // After onDestroy handler is null, so queued messages are consumed here without
            // touching views or lists.
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                case 70:
                    loadSortList();
                    break;
                case 71:
                    String sortData = (String) msg.obj;
                    // An empty or unparsable reply leaves sortList unset, and no sections follow.
                    List categories = JsonParser.parseCategoryList(sortData);
                    if (categories != null && categories.size() > 0) {
                        setSortList(categories);
                    }
                    break;
                case 74:
                    loadHotPrograms();
                    break;
                case 75:
                    String tagData = (String) msg.obj;

                    // A null result (error or no type-6 programs) still marks hot as loaded, and
                    // section 0 is simply not added.
                    hotTags = parseHotPrograms(tagData);
                    hotLoaded = true;
                    addSectionsIfReady();
                    scheduleSectionLoad();
                    break;
                case 76:
                    loadFirstTags();
                    break;
                case 77:
                    String category = (String) msg.obj;
                    firstTags = JsonParser.parseCategoryList(category);
                    firstLoaded = true;
                    addSectionsIfReady();
                    scheduleSectionLoad();
                    break;
                case 78:
                    loadSecondTags();
                    break;
                case 79:
                    String second = (String) msg.obj;
                    secondTags = JsonParser.parseCategoryList(second);
                    secondLoaded = true;
                    // Unlike 77, addSectionsIfReady is called here only for a non-empty list. The
                    // flag is still set so scheduleSectionLoad can go on.
                    if (secondTags != null && secondTags.size() > 0) {
                        addSectionsIfReady();
                    }
                    scheduleSectionLoad();
                    break;
                case 72:
                    loadSubCategory(currentIndex);
                    break;
                case 73:
                    String subData = (String) msg.obj;
                    List subList = JsonParser.parseCategoryList(subData);
                    if (subList != null && subList.size() > 0) {
                        // currentIndex still names the category that was requested, because it
                        // advances only after this reply is handled.
                        subCategoryMap.put(sortList.get(currentIndex).getId(), subList);
                        addSortView(sortList.get(currentIndex), currentIndex);
                    }
                    // Advances one category per reply, 50 ms apart. Example: with 6 categories,
                    // indices 3, 4 and 5 load, and the chain stops after 5 because 5 is not below
                    // 6 - 1. Only message 73 moves the chain on, so if loadSubCategory returns
                    // early (no network), it stops there.
                    if (currentIndex < sortList.size() - 1) {
                        currentIndex++;
                        handler.sendEmptyMessageDelayed(72, 50L);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler run its own handleMessage as well.
            return false;
        }

    };

}
