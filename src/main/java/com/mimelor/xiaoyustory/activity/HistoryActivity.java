/*
 * Shows the user's playback history as a tabbed pager, with one page per home menu except a
 * trailing menu named like the "my" string. initView copies the menus, seeds historyMap with an
 * empty list per menu name and opens a per-user story history cache. initData fills the story
 * entry from that cache ordered by time, labels the tabs and attaches the pager adapter. Tab taps
 * and page swipes both update currentPage, the tab colours and a sliding indicator, and tapping a
 * list item plays from the current page's list. An empty first page is reported through handler
 * message 101, which shows the no-result layout.
 */
package com.mimelor.xiaoyustory.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.commontool.util.NetworkUtils;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.HomePagerAdapter;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.DatabaseHelper;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramInfoCache;
import com.mimelor.xiaoyustory.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends BaseProgramActivity implements ViewPager.OnPageChangeListener,
    View.OnClickListener, HomePagerAdapter.PagerItemListener, HomePagerAdapter.PagerRefreshListener {

  private static final String TAG = "HistoryActivity";

  private TextView titleText = null;
  private LinearLayout menuLayout = null;
  private TextView tab1 = null;
  private TextView tab2 = null;
  private TextView tab3 = null;
  private TextView tab4 = null;
  private ViewPager pager = null;
  private ImageView backButton = null;
  private RelativeLayout topTitle = null;
  private View indicator = null;
  private int indicatorOffset = 0;
  private LinearLayout noResultLayout = null;
  private Button deleteButton = null;
  private LinearLayout collectionLayout = null;

  /**
   * Time-ordered story history for the current user. It is created only when some menu is named
   * like the story string.
   */
  private ProgramInfoCache storyHistory = null;
  private List<HomeMenuDatas> allMenus = null;
  private List<HomeMenuDatas> menus = null;
  /**
   * Maps a menu name to its history list. initView puts an empty list for each menu, and initData
   * replaces the story entry with cached rows.
   */
  private Map<String, List<ProgramInfoData>> historyMap = null;
  private HomePagerAdapter pagerAdapter = null;
  /**
   * Index of the visible page. updateTabColors reads it to decide which page's empty state to
   * show.
   */
  private int currentPage = 0;
  private TextView selectedTab = null;
  private RelativeLayout parentLayout = null;
  private SafeHandler loader = null;
  private Map<Integer, Boolean> selectedStates = null;
  private ProApplication application = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageName = TAG;
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_history;
  }

  @Override
  protected final void applyTransparentStatusBar() {
    StatusBarUtil.setStatusBarColor(this, 0);
    StatusBarUtil.setTranslucentStatus(this);
  }

  @Override
  protected final void initData() {
    super.initData();
    noResultLayout = (LinearLayout) findViewById(R.id.layout_noresult);
    noResultLayout.setVisibility(View.GONE);
    deleteButton = (Button) findViewById(R.id.btn_delete);
    topTitle = (RelativeLayout) findViewById(R.id.top_title);
    collectionLayout = (LinearLayout) findViewById(R.id.activity_collection);

    backButton = (ImageView) findViewById(R.id.img_back);
    titleText = (TextView) findViewById(R.id.txt_title);
    menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
    tab1 = (TextView) findViewById(R.id.text1);
    tab2 = (TextView) findViewById(R.id.text2);
    tab3 = (TextView) findViewById(R.id.text3);
    tab4 = (TextView) findViewById(R.id.text4);
    pager = (ViewPager) findViewById(R.id.pager);
    parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
    selectedTab = tab1;
    // With zero or one menu there is nothing to switch between, so the tab bar is hidden.
    // Otherwise one tab per menu is shown and labelled in menu order.
    if (menus.size() == 1 || menus.size() == 0) {
      parentLayout.setVisibility(View.GONE);
    } else {
      if (menus != null && menus.size() > 0) {
        for (int index = 0; index < menus.size(); index++) {
          menuLayout.getChildAt(index).setVisibility(View.VISIBLE);
          ((TextView) menuLayout.getChildAt(index)).setText(menus.get(index).getName());
        }
      }
    }

    // On the first call this only queues creation of the indicator until tab1 has been laid out.
    updateTabIndicator();
    if (menus != null && menus.size() > 0) {
      String name = menus.get(0).getName();
      // Only the story menu has a backing cache. Either branch leaves its entry holding a fresh
      // time-ordered query.
      if (getResources().getString(R.string.story).equals(name)) {
        ProgramInfoCache cache = storyHistory;
        if (historyMap.containsKey(name)) {
          historyMap.remove(name);
          historyMap.put(name, cache.queryOrdered(DatabaseHelper.ORDER_BY_TIME));
        } else {
          historyMap.put(name, cache.queryOrdered(DatabaseHelper.ORDER_BY_TIME));
        }
      }

      // An empty or missing first-page list is signalled through the handler, which shows the
      // no-result layout and hides the delete button.
      if (historyMap.get(name) == null || historyMap.get(name).size()<=0) {
        if(loader != null) {
          loader.sendEmptyMessage(101);
        }
      }
    }
    // The adapter is built only when historyMap has entries. This activity receives its refresh
    // and item-click callbacks.
    if (historyMap != null && historyMap.size() > 0) {
      pagerAdapter = new HomePagerAdapter(getApplicationContext(), menus, historyMap);
      pagerAdapter.refreshListener = this;
      pager.setAdapter(pagerAdapter);
      pagerAdapter.itemListener = this;
    }
  }

  @Override
  protected final void initView() {
    super.initView();
    // The handler routes message 101 to handlerCallback.
    loader = new SafeHandler(handlerCallback);
    allMenus = AppConfig.getInstance().homeMenus;
    menus = new ArrayList<>(allMenus);
    application = ProApplication.getInstance();
    // A trailing menu named like the "my" string is dropped, so it gets no tab or page. menus is a
    // separate list, so AppConfig's homeMenus keeps that entry.
    if (menus.get(menus.size() - 1).getName().equals(getResources().getString(R.string.my))){
      menus.remove(menus.size() - 1);
    }
    historyMap = new HashMap<>();
    if (menus != null && menus.size() > 0) {
      for (int index = 0; index < menus.size(); index++) {
        String title = menus.get(index).getName();
        if (getResources().getString(R.string.story).equals(title)) {
          // The cache name joins "StoryHistory" with the stored userId, so each user's history is
          // kept apart.
          String userId = new IndexDB(getApplicationContext()).getValue("userId");
          storyHistory = new ProgramInfoCache(this, "StoryHistory" + userId);
        }
        historyMap.put(menus.get(index).getName(), new ArrayList<ProgramInfoData>());
      }
    }
  }

  @Override
  protected final void initListener() {
    super.initListener();
    backButton.setOnClickListener(this);
    tab1.setOnClickListener(this);
    tab2.setOnClickListener(this);
    tab3.setOnClickListener(this);
    tab4.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    pager.addOnPageChangeListener(this);
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
  }

  @Override
  public void onPageSelected(int position) {
    Toast.makeText(this, "page : " + position, Toast.LENGTH_SHORT).show();
    // Swipes and tab taps both end here. selectTab's setCurrentItem also fires this callback when
    // the page changes, which reapplies colours and moves the indicator.
    currentPage = position;
    updateTabColorAndAnimation(position);
    updateTabIndicator();
  }

  private void updateTabColorAndAnimation(int position) {
    // Maps a page index to its tab and passes the other three as unselected. Indexes above 3
    // change nothing.
    switch (position) {
      case 0:
        selectedTab = tab1;
        updateTabColors(selectedTab, tab2, tab3, tab4);
        break;
      case 1:
        selectedTab = tab2;
        updateTabColors(selectedTab, tab1, tab3, tab4);
        break;
      case 2:
        selectedTab = tab3;
        updateTabColors(selectedTab, tab2, tab1, tab4);
        break;
      case 3:
        selectedTab = tab4;
        updateTabColors(selectedTab, tab2, tab3, tab1);
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(View v) {
    // Tab ids map to page indexes 0 to 3, and the back arrow closes the screen.
    switch (v.getId()) {
      case R.id.text1:
        selectTab(0, v);
        break;
      case R.id.text2:
        selectTab(1, v);
        break;
      case R.id.text3:
        selectTab(2, v);
        break;
      case R.id.text4:
        selectTab(3, v);
        break;
      case R.id.img_back:
        finish();
        break;
      default:
        break;
    }
  }

  private void selectTab(int index, View view) {
    // Nothing happens when the tapped tab is already current. The indicator starts moving before
    // the pager switches page.
    if (currentPage != index) {
      currentPage = index;
      selectedTab = (TextView) view;
      updateTabIndicator();
      pager.setCurrentItem(currentPage);
    }
  }

  // Creates the tab indicator after the first layout, afterwards slides it under the selected tab.
  private void updateTabIndicator() {
    // Before the first layout tab1 has no width or position. Creation therefore waits for a global
    // layout listener that removes itself after one run.
    if (indicator == null) {
      tab1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          tab1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          indicator = new View(HistoryActivity.this);
          indicator.setBackgroundColor(getResources().getColor(R.color.blue));
          // The indicator matches tab1's width and starts at tab1's window x, which is stored as
          // indicatorOffset. Later moves are expressed relative to that x.
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tab1.getWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
          int[] location = new int[2];
          tab1.getLocationInWindow(location);
          updateTabColors(tab1, tab2, tab3, tab4);
          layoutParams.setMargins(location[0], 0, 0, 0);
          indicatorOffset = location[0];
          indicator.setLayoutParams(layoutParams);
          RelativeLayout tabLayout = (RelativeLayout) findViewById(R.id.menu_anim_layout);
          tabLayout.addView(indicator);
        }
      });
      return;
    }

    int location[] = new int[2];
    int selected[] = new int[2];
    indicator.getLocationInWindow(location);
    selectedTab.getLocationInWindow(selected);

    // translationX is measured from the starting margin, so both ends subtract indicatorOffset.
    // With tab1 at x 40 and tab2 at x 220, moving to tab2 animates from 40 - 40 = 0 to 220 - 40 =
    // 180 over 300 ms.
    ObjectAnimator anim = ObjectAnimator.ofFloat(indicator, "translationX", location[0] - indicatorOffset, selected[0] - indicatorOffset);
    anim.setDuration(300);
    anim.start();
  }

  /**
   * Colours the first argument as selected and the other three as unselected. It then refreshes
   * the empty state for the page at currentPage, which may differ from the tab passed in.
   */
  private void updateTabColors(TextView selectedTab, TextView unSelectedTab1, TextView unSelectedTab2, TextView unSelectedTab3) {
    selectedTab.setTextColor(getResources().getColor(R.color.white));
    unSelectedTab1.setTextColor(getResources().getColor(R.color.text_black));
    unSelectedTab2.setTextColor(getResources().getColor(R.color.text_black));
    unSelectedTab3.setTextColor(getResources().getColor(R.color.text_black));
    if (menus != null) {
      String title = menus.get(currentPage).getName();
      ProgramInfoCache helper = null;
      // Only the story page has a cache to check. On other pages the no-result layout keeps its
      // previous visibility.
      if (getResources().getString(R.string.story).equals(title)) {
        helper = storyHistory;
      }

      if (helper != null) {
        // The cache is queried again on every colour update. An empty result shows the no-result
        // layout and hides the delete button.
        if (helper.queryOrdered(DatabaseHelper.ORDER_BY_TIME).size() > 0) {
          noResultLayout.setVisibility(View.GONE);
        } else {
          noResultLayout.setVisibility(View.VISIBLE);
          deleteButton.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pending messages are dropped and loader is nulled, and initData checks loader for null
    // before sending 101.
    if(loader != null){
      loader.removeAllCallbacks();
      loader = null;
    }
  }

  @Override
  public void onPositionClick(int position) {
    // Without a network only a toast appears. Otherwise the current page's whole list goes to
    // playFromList with the tapped position and the source "history".
    if (!NetworkUtils.isNetworkAvailable(this)) {
      toast.show(R.string.network_invalid);
    }else{
      // The size check keeps menus.get from reading past the end when currentPage is out of range.
      if (historyMap != null && menus != null && menus.size() > currentPage) {
        super.playFromList(historyMap.get(menus.get(currentPage).getName()), position, "history");
      }
    }
  }

  @Override
  public void onProgramClick(int position, ProgramInfoData datas) {

  }

  private Handler.Callback handlerCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Message 101 means the first page has no history. Returning true marks the message handled.
      switch (msg.what){
        case 101:
          noResultLayout.setVisibility(View.VISIBLE);
          deleteButton.setVisibility(View.GONE);
          break;
      }
      return true;
    }
  };
}
