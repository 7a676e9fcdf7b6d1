/*
 * Shows the play history of one audio compilation in a grid and replays an entry when it is
 * tapped. initView reads the program passed in the intent. Only when that program's media type is
 * 1 does it open a per-user history cache and pull the entries that share the program's
 * compilation id; otherwise the list stays empty. initData then binds that list to the grid, so
 * initView must have run first. The back image closes the page, and a grid tap starts playback
 * from the tapped position when the network is available.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.common.commontool.util.NetworkUtils;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.CompilationGridAdapter;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramInfoCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 合集播放历史记录
 * 
 */
public class CompilationHistoryActivity extends BaseProgramActivity implements View.OnClickListener,
                                                                               AdapterView.OnItemClickListener, ApkConfig {
    /** 日志输出标志 */
    private static final String TAG = "CompilationHistoryActivity";

    // ================================界面控件===========================================//
    /** 返回键 */
    private ImageView backImage = null;

    /** 编辑 */
    private ImageView editImage = null;

    /** 历史记录列表控件 */
    private GridView historyGrid = null;

    // ================================其他================================================//
    /** 历史记录适配器 */
    private CompilationGridAdapter adapter = null;

    /** 历史记录列表 */
    private List<ProgramInfoData> historyList = null;

    /** 音视频信息对象 */
    private ProgramInfoData programInfo = null;

    /** 播放历史缓存对象 */
    private ProgramInfoCache historyCache = null;

    /** 应用上下文引用(全局单例) */
    private ProApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageName = TAG;
    }

    /**
     * 视图初始化
     */
    @Override
    protected final void initView() {
        super.initView();
        app = ProApplication.getInstance();
        programInfo = (ProgramInfoData) getIntent().getSerializableExtra("programInfoData");
        // The cache key joins a fixed prefix with the user id read from IndexDB, so each user has
        // a separate history store; a missing program or another media type leaves historyCache
        // null.
        if (programInfo != null && programInfo.getMediaType() == 1) {
            String userId = new IndexDB(getApplicationContext()).getValue("userId");
            historyCache = new ProgramInfoCache(this, "AudioSeriesHistory" + userId);
        }

        // historyCache is only non-null when programInfo was non-null, so reading the compilation
        // id here cannot hit a null program.
        if (historyCache != null) {
            historyList = historyCache.getByCompilationId(programInfo.getCompilationId());
        } else {
            // An empty list rather than null keeps the adapter built in initData working when
            // there is no history.
            historyList = new ArrayList<ProgramInfoData>();
        }
    }

    /**
     * 视图数据初始化
     */
    @Override
    protected final void initData() {
        super.initData();

        backImage = (ImageView) findViewById(R.id.img_back);
        editImage = (ImageView) findViewById(R.id.edit_imageView);
        historyGrid = (GridView) findViewById(R.id.gridview_history);

        if (programInfo != null) {
            String parentName = programInfo.getParentName();
            programInfo.getMediaType();
            getResources().getString(R.string.story).equals(parentName);
        }

        // The adapter gets the same list instance that onItemClick later passes to playback, so
        // grid positions match indexes in historyList.
        adapter = new CompilationGridAdapter(this, historyList, historyGrid);
        historyGrid.setAdapter(adapter);
    }

    /**
     * 视图监听事件初始化
     */
    @Override
    protected final void initListener() {
        super.initListener();

        backImage.setOnClickListener(this);
        historyGrid.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
    	
        // The back image is the only view registered for clicks, and any click closes the page.
        switch (v.getId()) {
        default:
            finish();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// With no network a toast is shown and nothing plays; otherwise the whole list and the
    	// tapped index go to the inherited playFromList with the "historySeriesItem" tag.
    	if (!NetworkUtils.isNetworkAvailable(CompilationHistoryActivity.this)) {
            toast.show(R.string.network_invalid);
        } else {
        	 super.playFromList(historyList, position, "historySeriesItem");
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_compilation_history;
    }
}
