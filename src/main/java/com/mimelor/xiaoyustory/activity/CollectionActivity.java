/*
 * Shows the signed-in user's collected programs in a pull-to-refresh grid and plays the one that
 * is tapped. initData reads the userId from IndexDB and loads every program from the
 * ProgramHistoryDatabase table named "StoryCollection" plus that id. It hands that same list to
 * the grid adapter and to onItemClick, so a grid position indexes collectionList directly. An
 * empty list shows the empty-collection text.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.CollectionGridAdapter;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramHistoryDatabase;

import java.util.List;

/**
 * The user's collected programs (ProgramHistoryDatabase "StoryCollection" + userId); a tap plays
 * or opens the program.
 */
public class CollectionActivity extends BaseProgramActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "CollectionActivity";
    /**
     * Loaded in initData and read by both the adapter and onItemClick, which keeps tapped
     * positions and list indexes in step.
     */
    private List<ProgramInfoData> collectionList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collection;
    }

    @Override
    protected void initData() {
        super.initData();
        String userId = new IndexDB(getApplicationContext()).getValue("userId");
        // The table name is per user: userId "42" reads the table "StoryCollection42".
        collectionList = new ProgramHistoryDatabase(this, "StoryCollection" + userId).getAllPrograms();
        PullToRefreshGridView grid = (PullToRefreshGridView) findViewById(R.id.grid_collection);
        grid.setAdapter(new CollectionGridAdapter(this, collectionList, grid));
        grid.setOnItemClickListener(this);
        // GONE when at least one program was loaded, otherwise VISIBLE.
        findViewById(R.id.tv_empty_collection).setVisibility(collectionList.size() > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The "collection" tag goes to the base class's playFromList along with the whole list and
        // the tapped position.
        playFromList(collectionList, position, "collection");
    }
}
