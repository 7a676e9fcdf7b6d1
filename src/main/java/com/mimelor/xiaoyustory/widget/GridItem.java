/*
 * A LinearLayout that inflates item_category_grid and shows one category as a header, with icon,
 * title and a "more" link, above a GridView of its programs. All fields are public: the caller
 * fills category, programs, listener and adapter and attaches the nested click listeners.
 * CategoryClickListener and ProgramClickListener read the GridItem fields at click time, so
 * changing them later changes what a click reports.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ProgramGridAdapter;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 主页九宫格热门控件
 */
public class GridItem extends LinearLayout
{
    /**
     * listener, category and programs are read directly by CategoryClickListener and
     * ProgramClickListener.
     */
    public Context context = null;

    /**
     * 分类
     */
    public CategoryDatas category = null;
    /**
     * 专辑列表
     */
    public List<ProgramList> programs = null;

    /**
     * 类目图标
     */
    public SimpleDraweeView image = null;

    /**
     * 标题
     */
    public TextView titleView = null;

    /**
     * 查看更多
     */
    public TextView moreView = null;

    /**
     * 列表
     */
    public GridView gridView = null;

    /**
     * 监听
     */
    public OnGridClickListener listener = null;

    /**
     * Not assigned in this class; the caller sets it.
     */
    public ProgramGridAdapter adapter = null;

    public GridItem(Context context)
    {
        // The shorter constructors chain to the three-argument one with null attributes and style
        // 0, so inflation happens in one place.
        this(context, null);
    }

    public GridItem(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GridItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflating with this as root attaches the layout to the GridItem itself.
        View view = inflater.inflate(R.layout.item_category_grid, this);
        this.image = (SimpleDraweeView) view.findViewById(R.id.grid_image);
        this.titleView = (TextView) view.findViewById(R.id.grid_text_view);
        this.moreView = (TextView) view.findViewById(R.id.tv_grid_more);
        this.gridView = (GridView) view.findViewById(R.id.gridview);
    }

    public interface OnGridClickListener
    {
        /**
         * 选择分类
         */
        void onCategoryClick(CategoryDatas category);

        /**
         * 选择专辑
         */
        void onProgramClick(List<ProgramList> programList, int position);
    }

    /**
     * Sends the current category to the listener; with no listener set, the click is ignored.
     */
    public static final class CategoryClickListener implements View.OnClickListener
    {
        final GridItem grid;

        public CategoryClickListener(GridItem grid)
        {
            this.grid = grid;
        }

        @Override
        public final void onClick(View v)
        {
            if (grid.listener != null)
            {
                grid.listener.onCategoryClick(grid.category);
            }
        }
    }

    public static final class ProgramClickListener implements AdapterView.OnItemClickListener
    {
        final GridItem grid;

        public ProgramClickListener(GridItem grid)
        {
            this.grid = grid;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions beyond the list are ignored; with six programs, position 6 is dropped. The
            // whole list is passed with the index, not a single item.
            if (grid.listener != null && grid.programs.size() > position)
            {
                grid.listener.onProgramClick(grid.programs, position);
            }
        }
    }
}
