/*
 * Records the laid-out line count on the first pre-draw pass and switches between a three-line cap
 * and a cap raised by that count.
 */
package com.mimelor.xiaoyustory.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ExpandTextView extends TextView {
    private final int maxLines = 3;
    private int lines;
    private boolean expandable = false;
    private ExpandTextView self;

    public ExpandTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        self = this;
        this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                // Removing the listener means the count is taken once, from the first layout;
                // later text changes leave lines unchanged.
                self.getViewTreeObserver().removeOnPreDrawListener(this);
                lines = getLineCount();
                return true;
            }
        });
    }

    public int getLines() {
        return lines;
    }

    public void setExpandable(boolean expand) {
        if (expand) {
            // Seven counted lines give a cap of 10; before the first draw, lines is 0 and the
            // expanded cap is 3.
            setMaxLines(lines + maxLines);
        }
        else {
            setMaxLines(maxLines);
        }
        expandable = expand;
    }

    public boolean getExpandablestatus() {
        return expandable;
    }
}
