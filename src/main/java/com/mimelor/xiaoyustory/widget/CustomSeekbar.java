/*
 * Draws a horizontal step selector with one node per label, a filled track up to the current step
 * and a thumb bitmap, and reports the chosen step when a touch is released. onMeasure fixes the
 * height at 45dp and works out sectionWidth, the gap between nodes, from the width, the label
 * count and the bitmap widths. onDraw and setProgressFromX both depend on that value, so drawing
 * and touch mapping only make sense after a measure pass. progress is the shared state: touch
 * events and setProgress write it, and each write calls invalidate so onDraw repaints the nodes.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.R;

import java.util.ArrayList;

public class CustomSeekbar extends View {

    private final String tag = "CustomSeekbar";
    private int viewWidth;
    private int viewHeight;
    /**
     * Stays false until setTouch(true); while it is false, onTouchEvent still consumes each event
     * but leaves progress unchanged.
     */
    private boolean touchEnabled = false;
    private int downX = 0, downY = 0;
    private int upX = 0, upY = 0;
    private int moveX = 0, moveY = 0;
    /**
     * Set in onMeasure and 0 before the first measure pass.
     */
    private int sectionWidth = 0;
    private Paint linePaint = null;
    private Paint textPaint = null;
    private Paint thumbPaint = null;
    private Canvas canvas = null;
    private Bitmap thumbBitmap = null;//btn pic
    private Bitmap nodeBitmap = null;//node pic
    private Bitmap progressBitmap = null;//center pic
    /**
     * Count of filled steps: nodes with an index below progress draw filled, and a value equal to
     * labels.size() pins the thumb at the right end.
     */
    private int progress = 0;
    private OnProgressSelectedListener listener = null;
    private int thumbRadius = 38;//button size
    /**
     * Index 0 paints the filled track segments and index 1 paints the background track.
     */
    private int[] colors = {Color.parseColor("#FFFFA829"), //progress color
            Color.parseColor("#FFE2BB82"), //unprogress color
    };
    /**
     * The five labels set in the constructor fix the node count, the divisor in sectionWidth and
     * the range of progress.
     */
    ArrayList<String> labels = null; //labels array
    private int textSize;
    private int unusedSize;
    private int labelOffset = 0;
    private int strokeWidth = 0;
    Context context = null;
    /**
     * When true, each label is centred under its node; when false, labels take hint_color and
     * simpler x positions.
     */
    private boolean centeredLabels = false;

    public CustomSeekbar(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        progress = 0;
        // The bitmaps are decoded once here and kept until recycleBitmaps. nodeBitmap and
        // progressBitmap load the same resource, so filled and empty nodes differ only in the
        // track segment drawn beside them.
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_timing);
        nodeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_time_progress);
        progressBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_time_progress);

        // Replaces the initial 38: a thumb bitmap 76 pixels tall gives 38.
        thumbRadius = thumbBitmap.getHeight() / 2;
        strokeWidth = DensityUtils.dp2px(context, 8);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());// 设置文字大小
        unusedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        // Paint set
        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setAntiAlias(true);
        // Sets the thickness of every track line drawn with linePaint.
        linePaint.setStrokeWidth(strokeWidth);
        textPaint = new Paint(Paint.DITHER_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(getResources().getColor(R.color.minute_text_color));
        thumbPaint = new Paint(Paint.DITHER_FLAG);
        thumbPaint.setAntiAlias(true);

        labels = new ArrayList<String>();
        labels.add(this.context.getResources().getString(R.string.timing_fiity_five_num));
        labels.add(this.context.getResources().getString(R.string.timing_thirty_num));
        labels.add(this.context.getResources().getString(R.string.timing_forty_five_num));
        labels.add(this.context.getResources().getString(R.string.timing_sixty_num));
        labels.add(this.context.getResources().getString(R.string.timing_ninty_num));
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public void setTouch(boolean touch) {
        this.touchEnabled = touch;
    }

    /**
     * set view size
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec size whatever the measure mode is, so the view fills the width its parent
        // offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                getResources().getDisplayMetrics());
        // The measured size is set before viewWidth is reduced, so the view takes the full width
        // while drawing uses a narrower span.
        setMeasuredDimension(viewWidth, viewHeight);

        viewWidth -= thumbRadius / 2;
        // With viewWidth 1000 and thumbRadius 38, viewWidth becomes 981; with 5 labels, nodes 20
        // wide and a thumb 60 wide, sectionWidth = (981 - 100 - 30) / 4 = 212 after integer
        // division.
        sectionWidth = (viewWidth - labels.size() * nodeBitmap.getWidth() - (thumbBitmap.getWidth() / 2)) / (labels
                .size() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lifts the track and nodes 17dp above the line at two thirds of the view height.
        int offsetDp = DensityUtils.dp2px(context, 17);
        super.onDraw(canvas);
        linePaint.setStyle(Paint.Style.FILL);
        // Alpha 0 makes this full-view rectangle invisible; alpha is restored before the track
        // colours are set.
        linePaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), linePaint);
        linePaint.setAlpha(255);

        // background line
        linePaint.setColor(colors[1]);
        // The background track runs from thumbRadius to just short of the right end, offset by
        // half the progress bitmap width.
        canvas.drawLine(
                thumbRadius, viewHeight * 2 / 3 - offsetDp,
                viewWidth - thumbRadius - ((progressBitmap.getWidth()/2)), viewHeight * 2 / 3 - offsetDp,
                linePaint);

        // progress segments, nodes and labels
        for (int i = 0; i < labels.size(); i++) {
            if (i < progress) {
                linePaint.setColor(colors[0]);
                // A filled segment starts right after node i and is sectionWidth long: with thumb
                // 60, sectionWidth 212 and nodes 20, i = 1 runs from 282 to 494.
                canvas.drawLine((thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap.getWidth() * (i + 1))),
                        viewHeight * 2 / 3 - offsetDp,
                        (thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap.getWidth() * (i + 1))) +
                                sectionWidth,
                        viewHeight * 2 / 3 - offsetDp,
                        linePaint);

                // The filled node sits at the node's left edge: 30 + 212 + 20 = 262 for i = 1 with
                // the numbers above.
                canvas.drawBitmap(progressBitmap, thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap
                                .getWidth() * i),
                        viewHeight * 2 / 3 - progressBitmap.getHeight() / 2 - offsetDp,
                        linePaint);
            }
            else {
                if (i == labels.size() - 1) {
                    // The last empty node is placed from the right edge, not from the node spacing
                    // formula.
                    canvas.drawBitmap(nodeBitmap, viewWidth - progressBitmap.getWidth() - thumbRadius,
                            viewHeight * 2 / 3 - (nodeBitmap.getHeight() / 2) - offsetDp, linePaint);
                } else {
                    canvas.drawBitmap(nodeBitmap, thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap
                                    .getWidth() * i),
                            viewHeight * 2 / 3 - (nodeBitmap.getHeight() / 2) - offsetDp,
                            linePaint);
                }
            }

            if (centeredLabels) {
                if (i == labels.size() - 1) {
                    // Centred labels start at the node x minus half the text width; the last one
                    // is moved a further half thumb width to the left.
                    canvas.drawText(labels.get(i), (thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap
                                    .getWidth() * i) -
                                    textPaint.measureText(labels.get(i)) / 2) - (thumbBitmap.getWidth() / 2),
                            viewHeight - 10, textPaint);
                }
                else {
                    canvas.drawText(labels.get(i),
                            (thumbBitmap.getWidth() / 2 + sectionWidth * i + (progressBitmap.getWidth() * i) -
                                    textPaint.measureText(labels.get(i)) / 2),
                            viewHeight - 10, textPaint);
                }
            }
            else {
                // The colour set here stays on textPaint, so it also applies to centred labels
                // drawn after this branch has run once.
                textPaint.setColor(getResources().getColor(R.color.hint_color));
                if (i == labels.size() - 1) {
                    // The last label is placed from the right edge, leaving the progress width,
                    // the thumb diameter, textSize and 5 more pixels.
                    canvas.drawText(labels.get(i), viewWidth - progressBitmap.getWidth() - (thumbRadius * 2)
                                    - textSize - 5,
                            viewHeight - 5, textPaint);
                }
                else {
                    // Other labels start at sectionWidth * i and ignore the node widths.
                    canvas.drawText(labels.get(i), sectionWidth * i, viewHeight - 5, textPaint);

                }
            }
        }

        // thumb
        if (progress == labels.size()) {
            // With every step filled, the thumb is pinned near the right end and no longer follows
            // the node spacing.
            canvas.drawBitmap(thumbBitmap, viewWidth - progressBitmap.getWidth() - (thumbBitmap.getWidth() / 2),
                    (viewHeight * 2 / 3) - thumbRadius - offsetDp, thumbPaint);
        }
        else {
            // With the numbers above and progress 2, x = 30 + 424 + 20 - 15 = 459.
            canvas.drawBitmap(thumbBitmap, (thumbBitmap.getWidth() / 2) + (progress * sectionWidth)
                            + (progress * progressBitmap.getWidth() / 2) - (thumbBitmap.getWidth() / 4),
                    viewHeight * 2 / 3 - thumbRadius - offsetDp, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view keeps getting the rest of a gesture even while touch is
        // disabled.
        super.onTouchEvent(event);
        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    setProgressFromX(downX);
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) event.getX();
                    moveY = (int) event.getY();
                    setProgressFromX(moveX);
                    break;
                case MotionEvent.ACTION_UP:
                    upX = (int) event.getX();
                    upY = (int) event.getY();
                    setProgressFromX(upX);
                    // Runs only on release, after the final snap; setResponseOnTouch must be
                    // called before touch is enabled, because listener is used here without a null
                    // check.
                    listener.onProgressSelected(progress);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void setProgressFromX(int x) {
        if (x <= viewWidth - (thumbRadius / 2)) {
            // Adding a third of a section means x moves on to the next step once it passes two
            // thirds of a section. With sectionWidth 212, x 150 gives (150 + 70) / 212 = 1 and x
            // 130 gives 0, while x -300 gives -1, which is clamped to 0.
            progress = Math.max(0, (x + sectionWidth / 3) / sectionWidth);
        }
        else {
            // Touch can set progress no higher than labels.size() - 1; only setProgress can reach
            // labels.size().
            progress = labels.size() - 1; // last point
        }
        invalidate();
    }

    /**
     * response on touch
     */
    public void setResponseOnTouch(OnProgressSelectedListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The value is not range-checked; onDraw uses it directly as the count of filled nodes and
        // as the thumb step.
        this.progress = progress;
        invalidate();
    }

    public int getDataSectionsSize() {
        return labels != null ? labels.size() : 0;
    }

    public void setParenlayout(boolean isCenter) {
        // Does not invalidate, so the new label placement shows on the next draw.
        centeredLabels = isCenter;
    }

    // bitmap释放
    public final void recycleBitmaps() {
        // onDraw draws these bitmaps, so the view must not be drawn after this call.
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
        }
        if (nodeBitmap != null) {
            nodeBitmap.recycle();
        }
        if (progressBitmap != null) {
            progressBitmap.recycle();
        }
    }


    // interface
    public interface OnProgressSelectedListener {
        public void onProgressSelected(int progress);
    }
}
