package com.mimelor.xiaoyustory.widget;

import android.view.View;

public final class GridItem$1 implements View.OnClickListener
{
    final GridItem grid;

    public GridItem$1(GridItem grid)
    {
        this.grid = grid;
    }

    @Override
    public final void onClick(View v)
    {
        // Ignored without a listener; the current category is passed as is, null included.
        if (grid.listener != null)
        {
            grid.listener.onCategoryClick(grid.category);
        }
    }
}
