/*
 * Builds one two-column PullToRefreshGridView page for each home menu entry, each backed by a
 * CollectionGridAdapter fed with the program list stored in the map under that menu's name, and
 * hands these prebuilt pages to a ViewPager. The ViewPager callbacks only add and remove the same
 * stored views, so no page is ever rebuilt, and returning POSITION_NONE makes every
 * notifyDataSetChanged run instantiation again. Grid item taps and the grid adapters' edit
 * callbacks both reach itemListener through this adapter. Both paths share one lastClickTime, so
 * two taps within 400 ms give one callback even when they come from different paths. getAdapter
 * returns the grid adapter built at the same index as its page.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页ViewPager中View对象列表适配器
 */
public final class HomePagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener, ApkConfig, CollectionGridAdapter.OnEditClickListener {
    private Context context = null;  //上下文对象
    /**
     * Filled in the same loop as adapters, so index i in both lists belongs to the same menu page;
     * getCount, instantiateItem and getAdapter rely on this pairing.
     */
    private List<PullToRefreshGridView> pageViews = null;  //每屏视图
    private List<CollectionGridAdapter> adapters = null;
    /**
     * Set by setPrimaryItem to the page the ViewPager currently treats as primary.
     */
    private View currentView = null;  //当前显示视图
    public PagerItemListener itemListener = null;  //代理单击事件监听器
    /**
     * Shared by onItemClick and onEditClick, so the 400 ms window spans both kinds of tap.
     */
    private long lastClickTime = 0;  //上次点击时间

    private List<HomeMenuDatas> menus = null;
    /**
     * Looked up by menu name; a menu whose name has no key gets a null list from Map.get.
     */
    private Map<String, List<ProgramInfoData>> programsByMenu = null;

    public PagerRefreshListener refreshListener = null;

    public static interface PagerItemListener {
        /**
         * 节目项点击事件
         *
         * @param position 点击条目
         */
        void onProgramClick(int position, ProgramInfoData program);

        void onPositionClick(int position);
    }

    public static interface PagerRefreshListener {
    }

    /**
     * 构造函数
     *
     * @param context  上下文对象
     * @param menus    菜单
     * @param programsByMenu 菜单内容集合
     */
    public HomePagerAdapter(Context context, List<HomeMenuDatas> menus, Map<String, List<ProgramInfoData>> programsByMenu) {
        this.context = context;
        this.menus = menus;
        this.programsByMenu = programsByMenu;
        this.pageViews = new ArrayList<>();
        this.adapters = new ArrayList<>();
        // 分区显示
        for (int index = 0; index < this.menus.size(); index++) {
            String name = this.menus.get(index).getName();
            if (this.context.getResources().getString(R.string.story).equals(name)) {
            }

            PullToRefreshGridView pullToRefreshGridView = new PullToRefreshGridView(this.context);
            // Pulling is disabled on every page, so the grids scroll as plain grids.
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
            pullToRefreshGridView.setScrollingWhileRefreshingEnabled(true);
            pullToRefreshGridView.getRefreshableView().setNumColumns(2);
            pullToRefreshGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            pullToRefreshGridView.setShowIndicator(false);
            pullToRefreshGridView.getRefreshableView().setHorizontalSpacing(DensityUtils.dp2px(this.context, 0));
            pullToRefreshGridView.getRefreshableView().setVerticalSpacing(DensityUtils.dp2px(this.context, 4));
            pullToRefreshGridView.getRefreshableView().setVerticalScrollBarEnabled(false);
            pullToRefreshGridView.getRefreshableView().setSelector(R.color.transparent);
            // The tag holds the menu index, which ties a grid back to its page and menu.
            pullToRefreshGridView.setTag(index);
            CollectionGridAdapter adapter = new CollectionGridAdapter(this.context, this.programsByMenu.get(this.menus.get(index).getName()), pullToRefreshGridView);
            pullToRefreshGridView.setAdapter(adapter);

            // Registers this adapter as the grid adapter's edit listener, so its edit callbacks
            // arrive in onEditClick below.
            adapter.listener = this;
            pullToRefreshGridView.setOnItemClickListener(this);
            this.pageViews.add(pullToRefreshGridView);
            this.adapters.add(adapter);
            pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    if (refreshListener != null) {
                        PagerRefreshListener pagerRefreshListener = refreshListener;
                    }
                }
            });
        }
    }

    @Override
    public int getCount() { // 分页显示，获得总的页数
        return this.pageViews.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) // 销毁位置是position的UI
    {
        // Only detaches the stored view; the instance stays in pageViews and instantiateItem adds
        // it back later.
        container.removeView(this.pageViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Nothing is inflated here; position must lie in 0..pageViews.size()-1 or List.get throws.
        final View view = this.pageViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) // 判断是否由对象生成界面
    {
        // The page object returned by instantiateItem is the view itself, so an identity check is
        // enough.
        return (arg0 == arg1);
    }

    @Override
    public int getItemPosition(Object object) //防止页面被缓存
    {
        // With POSITION_NONE the ViewPager treats every current page as removed on
        // notifyDataSetChanged and calls destroyItem and instantiateItem again.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) // 选中视图变更时执行
    {
        super.setPrimaryItem(container, position, object);
        this.currentView = (View) object;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != this.itemListener) {
            // 防止双击
            long currentTime = System.currentTimeMillis();
            // The first tap passes because lastClickTime starts at 0. A tap 300 ms after the last
            // accepted one is dropped; one 800 ms after it is delivered. lastClickTime only moves
            // when a call goes through.
            if ((currentTime - this.lastClickTime) > 400L) {
                PagerItemListener listener = this.itemListener;
                parent.getItemAtPosition(position);
                listener.onPositionClick(position);
                this.lastClickTime = currentTime;
            }
        }
    }


    @Override
    public void onEditClick(int position, ProgramInfoData program) {
        if (null != this.itemListener) {
            // 防止双击
            long currentTime = System.currentTimeMillis();
            // Same 400 ms window and same lastClickTime as onItemClick, so an edit tap right after
            // a grid tap is dropped.
            if ((currentTime - this.lastClickTime) > 400L) {
                this.itemListener.onProgramClick(position, program);
                this.lastClickTime = currentTime;
            }
        }
    }

    public CollectionGridAdapter getAdapter(int position) {
        // Returns null only when no pages were built; otherwise a position outside the list throws
        // IndexOutOfBoundsException.
        if (adapters != null && adapters.size() > 0) {
            return adapters.get(position);
        } else {
            return null;
        }
    }
}
