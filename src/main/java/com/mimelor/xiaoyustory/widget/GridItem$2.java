package com.mimelor.xiaoyustory.widget;

import android.view.View;
import android.widget.AdapterView;

public final class GridItem$2 implements AdapterView.OnItemClickListener
{
    final GridItem grid;

    public GridItem$2(GridItem grid)
    {
        this.grid = grid;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions past the end of programs are dropped, so the listener only gets an index
        // inside the list it receives.
        if (grid.listener != null && grid.programs.size() > position)
        {
            grid.listener.onProgramClick(grid.programs, position);
        }
    }
}
