package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.SortNameAdapter;
import com.mimelor.xiaoyustory.datas.CategoryDatas;

import java.util.List;

/**
 * One section of the all-categories page: a title over a grid of sub-category names, on one of
 * backgroundResIds. The page fills the views and the adapter itself.
 */
public class MoreSortView extends LinearLayout {

    public Context context = null;
    public int[] backgroundResIds = {R.mipmap.cover_bg1, R.mipmap.cover_bg2, R.mipmap.cover_bg3,
            R.mipmap.cover_bg4};
    public View backgroundView = null;
    public TextView titleView = null;
    public GridView gridView = null;
    public SortNameAdapter adapter = null;

    public interface OnSortSelectListener {
        void onSortSelected(List<CategoryDatas> list, int position);
    }

    public MoreSortView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.more_sort_view, this, true);
        backgroundView = findViewById(R.id.more_sort_background);
        titleView = (TextView) findViewById(R.id.more_sort_title);
        gridView = (GridView) findViewById(R.id.more_sort_grid);
    }
}
