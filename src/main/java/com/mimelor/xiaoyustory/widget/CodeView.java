package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Draws the code characters side by side; activeValue seeds each character's small vertical
 * offset, so a new value redraws the same codes at new heights.
 */
public class CodeView extends View {

    public List<String> codes = new ArrayList<String>();
    /** Used in place of a random activeValue when not 0. */
    public int presetValue = 0;
    public int activeValue = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCode(List<String> codes) {
        this.codes = codes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Random random = new Random(activeValue);
        paint.setTextSize(getHeight() * 0.6f);
        float slot = (float) getWidth() / Math.max(codes.size(), 1);
        for (int i = 0; i < codes.size(); i++) {
            float y = getHeight() * (0.65f + 0.2f * random.nextFloat());
            canvas.drawText(codes.get(i), slot * i + slot / 2, y, paint);
        }
    }
}
