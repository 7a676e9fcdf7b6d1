/*
 * A compound widget that inflates go_top_button into itself and switches between a default bottom
 * icon and a go-to-top layout. Text rows and a cue text can be added. initViews looks up the child
 * views once. setText1 and setText2 only store strings, which setGoTopTextVisibility later copies
 * into the two text rows. switchAnimation hides the number row, calls setGoTopImageShow to swap
 * visibility, and then attaches the matching in and out animations. Methods without a null check
 * (setTextSize, setGoTopImageVisibility, setGoTopTextVisibility, switchAnimation) rely on the
 * layout containing those views.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;

public class GoTopButton extends RelativeLayout
{

    public Context context = null;

    /**
     * Size in dp, converted to pixels in initViews for both the background and the go-to-top
     * image.
     */
    private int iconSize = 32;

    private ImageView backgroundView = null;
    public RelativeLayout goTopLayout = null;
    private ImageView goTopImage = null;
    private LinearLayout numberLayout = null;
    private TextView text1View = null;
    private TextView text2View = null;

    /**
     * 底部默认图标
     */
    public ImageView defaultImage = null;

    private TextView cueTextView = null;

    private String text1 = null;
    private String text2 = null;

    public RelativeLayout getGoTopLayout()
    {
        return this.goTopLayout;
    }

    /**
     * 设置回到顶部图标Visibility是否显示
     */
    public void setGoTopImageVisibility(int gone)
    {

        // The argument goes straight to setVisibility, so it takes VISIBLE, INVISIBLE or GONE
        // whatever its name says.
        this.goTopImage.setVisibility(gone);
    }

    /**
     * 设置回到顶部图标
     */
    public void setGoTopImgResource(int id)
    {
        if (this.goTopImage != null)
        {
            // Setting an image also makes it visible and resizes it to 32 dp, the same default as
            // iconSize.
            this.goTopImage.setVisibility(VISIBLE);
            this.goTopImage.setImageResource(id);
            int size = DensityUtils.dp2px(this.context, 32.0F);
            setViewSize(this.goTopImage, size, size);
        }
    }

    /**
     * 设置底部默认图标
     */
    public void setImage(int id)
    {
        if (this.defaultImage != null)
        {
            this.defaultImage.setImageResource(id);
            // The icon is made square at one seventh of the screen width; a 1080-pixel width gives
            // 154 by 154.
            setViewSize(this.defaultImage, getScreenWidth(this.context)
                    / 7, getScreenWidth(this.context) / 7);
        }
    }

    /**
     * 获得屏幕宽度
     */
    private static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * 底部文字提示
     */
    public void setCueText(String str)
    {
        if (this.cueTextView != null)
        {
            // Unlike the text rows, the cue text is applied at once.
            this.cueTextView.setText(str);
        }
    }

    /**
     * 设置第一排内容
     */
    public void setText1(String abc)
    {
        // Blank values are ignored, so an earlier text is kept; nothing is displayed until
        // setGoTopTextVisibility runs.
        if (!StringUtil.isBlank(abc))
        {
            this.text1 = abc;
        }
    }

    /**
     * 设置第二排内容
     */
    public void setText2(String abc)
    {
        if (!StringUtil.isBlank(abc))
        {
            this.text2 = abc;
        }

    }

    /**
     * 设置底边文字大小
     */
    public void setTextSize(float size)
    {
        // Both rows get the same size, given in scaled pixels as TextView.setTextSize uses.
        this.text1View.setTextSize(size);
        this.text2View.setTextSize(size);
    }

    public GoTopButton(Context context)
    {
        super(context);
        this.context = context;
        initViews();
    }

    public GoTopButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Passing this as the root attaches the inflated layout to this view and returns this
        // view, so the lookups below search its children.
        View view = inflater.inflate(R.layout.go_top_button, this);

        this.backgroundView = ((ImageView) view
                .findViewById(R.id.iv_top_background));
        this.goTopLayout = ((RelativeLayout) view.findViewById(R.id.rl_go_top));
        this.goTopImage = ((ImageView) view.findViewById(R.id.img_top));
        this.numberLayout = ((LinearLayout) view
                .findViewById(R.id.ll_top_number));
        this.text1View = ((TextView) view.findViewById(R.id.txt1));
        this.text2View = ((TextView) view.findViewById(R.id.txt2));
        this.defaultImage = ((ImageView) view.findViewById(R.id.iv_default));
        this.cueTextView = ((TextView) view.findViewById(R.id.tv_cue));
        int size = DensityUtils.dp2px(getContext(), this.iconSize);
        setViewSize(this.backgroundView, size, size);
        setViewSize(this.goTopImage, size, size);
    }

    /**
     * 设置背景的宽度和高度
     */
    private static void setViewSize(View v, int width, int height)
    {
        if (v != null)
        {
            // Children inflated into this layout already have LayoutParams; they are edited in
            // place and set again so a new layout pass is requested.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = width;
            params.height = height;
            v.setLayoutParams(params);
        }
    }

    /**
     * Unlike setImage, the caller gives the exact pixel size instead of a share of the screen
     * width.
     */
    public final void setDefaultImage(int img, int width, int height)
    {
        if (this.defaultImage != null)
        {
            this.defaultImage.setImageResource(img);
            setViewSize(this.defaultImage, width, height);
        }
    }

    public void setLayoutBackgroundNull(boolean isSet)
    {
        if (this.backgroundView == null)
        {
            return;
        }
        // false leaves the background as it is; nothing here restores a cleared background.
        if (isSet)
        {
            this.backgroundView.setBackground(null);
        }
    }

    public void setGoTopTextVisibility(int status)
    {
        // A row whose stored text is blank keeps its current visibility; the number layout follows
        // text2 only, so with only text1 set it does not change.
        if (!StringUtil.isBlank(this.text1))
        {
            this.text1View.setVisibility(status);
            this.text1View.setText(this.text1);
        }
        if (!StringUtil.isBlank(this.text2))
        {
            this.text2View.setVisibility(status);
            this.text2View.setText(this.text2);

            this.numberLayout.setVisibility(status);
        }
    }

    public void setGoTopImageShow(boolean up)
    {
        if ((this.defaultImage != null) && (this.goTopLayout != null))
        {
            // Clearing running animations first stops a finished swap from being drawn over by a
            // leftover animation.
            this.goTopLayout.clearAnimation();
            this.defaultImage.clearAnimation();
            if (up)
            {
                this.defaultImage.setVisibility(GONE);
                this.goTopLayout.setVisibility(VISIBLE);
            }
            else
            {
                this.defaultImage.setVisibility(VISIBLE);
                this.goTopLayout.setVisibility(GONE);
            }
        }
    }

    public final void switchAnimation(boolean up)
    {
        Animation inAnim;
        Animation outAnim;

        // The number row is hidden on every switch, in both directions.
        this.numberLayout.setVisibility(GONE);
        if (up)
        {
            // Going up shows the go-to-top layout with push_bottom_in and moves the default image
            // out with push_top_out; going down reverses the roles with push_top_in and
            // push_bottom_out.
            setGoTopImageShow(true);
            inAnim = AnimationUtils.loadAnimation(this.context, R.anim.push_bottom_in);
            outAnim = AnimationUtils.loadAnimation(this.context, R.anim.push_top_out);
            this.goTopLayout.setAnimation(inAnim);
            this.defaultImage.setAnimation(outAnim);
        }
        else
        {
            setGoTopImageShow(false);
            inAnim = AnimationUtils.loadAnimation(this.context, R.anim.push_top_in);
            outAnim = AnimationUtils.loadAnimation(this.context, R.anim.push_bottom_out);
            this.defaultImage.setAnimation(inAnim);
            this.goTopLayout.setAnimation(outAnim);
        }
    }
}
