package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.common.commontool.util.DensityUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The player's round poster: the program picture in a circle, on a disc background picture.
 * bitmap holds the decoded background so the screen can recycle it.
 */
public class PosterView extends SimpleDraweeView {

    public Bitmap bitmap = null;

    public PosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
        int padding = DensityUtils.dp2px(context, 30);
        setPadding(padding, padding, padding, padding);
    }

    public void setPosterBackground(int resId) {
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    public void setImageSrc(String url) {
        setImageURI(url);
    }
}
