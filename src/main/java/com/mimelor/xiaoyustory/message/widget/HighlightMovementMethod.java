/*
 * Lets a TextView highlight a tapped ClickableSpan with a background span while the finger is down
 * and fire its onClick on release. A touch that misses every span tints the whole view with
 * normalColor instead. ACTION_DOWN finds the span and stores it in clickableSpans and
 * highlightSpan, which ACTION_UP and cancel-type actions then use to click and clean up. Those
 * later actions therefore depend on a DOWN having come first. Scrolling is still left to Touch.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.Touch;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * TextView span高亮点击
 */
public class HighlightMovementMethod extends BaseMovementMethod {
    public final String TAG = HighlightMovementMethod.class.getSimpleName();
    private ClickableSpan[] clickableSpans;
    private BackgroundColorSpan highlightSpan;
    private int normalColor;
    private int spanColor;

    boolean noSpanTouched = true;

    /**
     * spanColor tints the tapped span, and normalColor tints the whole view when no span is hit.
     */
    public HighlightMovementMethod(int spanColor, int normalColor) {
        this.normalColor = normalColor;
        this.spanColor = spanColor;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll. For example, a touch at y 50 with 10 px top padding and 20 px scrolled maps
            // to 60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();

            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // getSpans(off, off) returns every ClickableSpan covering that offset. Only the first
            // one is used.
            clickableSpans = buffer.getSpans(off, off, ClickableSpan.class);
            if (clickableSpans.length > 0) {
                noSpanTouched = false;
                Selection.setSelection(buffer, buffer.getSpanStart(clickableSpans[0]),
                        buffer.getSpanEnd(clickableSpans[0]));
                highlightSpan = new BackgroundColorSpan(spanColor);
                // The highlight covers the same range as the selection. It is removed on UP or on
                // any other action that is not a move.
                buffer.setSpan(highlightSpan, buffer.getSpanStart(clickableSpans[0]),
                        buffer.getSpanEnd(clickableSpans[0]),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                noSpanTouched = true;
                widget.setBackgroundColor(normalColor);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // clickableSpans is assigned only on DOWN, so UP relies on a DOWN having reached this
            // method first.
            if (clickableSpans.length > 0) {
                clickableSpans[0].onClick(widget);
                if (highlightSpan != null) {
                    buffer.removeSpan(highlightSpan);
                }
            }
            Selection.removeSelection(buffer);
            widget.setBackgroundResource(R.color.transparent);
        } else if (action == MotionEvent.ACTION_MOVE) {
        } else {
            // Other actions, such as cancel, clear the highlight, selection and background without
            // clicking.
            if (highlightSpan != null) {
                buffer.removeSpan(highlightSpan);
            }
            Selection.removeSelection(buffer);
            widget.setBackgroundResource(R.color.transparent);
        }
        // Always hands the event to Touch so the text can still scroll, and returns Touch's
        // result.
        return Touch.onTouchEvent(widget, buffer, event);
    }
}
