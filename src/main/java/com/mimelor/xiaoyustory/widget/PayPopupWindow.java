/*
 * A bottom popup for paying for a program. bindData fills the name, price, confirm text and cover
 * image. show opens the popup at the bottom and dims the host activity, and the confirm button
 * reports the chosen pay type through OnPayListener. The two checkboxes act as a pair: clicking
 * one clears the other, and alipayCheckBox starts checked. The context must be an Activity, since
 * show and dismiss cast it to change its window alpha and dim flag; dismiss restores both.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public final class PayPopupWindow extends PopupWindow implements View.OnClickListener, ApkConfig {

    public interface OnPayListener {
        /**
         * payType is 2 when alipayCheckBox is checked and 1 for wechatCheckBox. program is
         * whatever bindData last stored, or null if bindData never received one.
         */
        void onPay(ProgramInfoData program, int payType);
    }

    private Context context = null;
    private View anchorView = null;
    private View contentView = null;

    private ProgramInfoData programInfo = null;
    private TextView priceText = null;
    private TextView nameText = null;
    private SimpleDraweeView iconView = null;
    private CheckBox alipayCheckBox = null;
    private CheckBox wechatCheckBox = null;
    private Button confirmButton = null;
    private CustomToast toast = null;
    private RelativeLayout wechatLayout = null;

    private Dialog loadingDialog = null;

    /**
     * Must be set for confirm to do anything. While it is null, the confirm click neither
     * dismisses nor reports.
     */
    public OnPayListener callback = null;

    public PayPopupWindow(Context context, View anchorView) {
        super();
        this.context = context;
        this.anchorView = anchorView;

        contentView = LayoutInflater.from(this.context)
                .inflate(R.layout.compilation_pay_window, null);

        setContentView(contentView);
        // The popup is full width and as tall as its content. It is focusable and touchable
        // outside, and its animation style is set for its entry.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.enterBottom);

        toast = new CustomToast(this.context);

        iconView = (SimpleDraweeView) contentView.findViewById(R.id.goods_icon);
        wechatLayout = (RelativeLayout) contentView.findViewById(R.id.wechat_relative);
        nameText = (TextView) contentView.findViewById(R.id.compilation_name);
        priceText = (TextView) contentView.findViewById(R.id.goods_price_text);
        alipayCheckBox = (CheckBox) contentView.findViewById(R.id.alipay_checkbox);
        wechatCheckBox = (CheckBox) contentView.findViewById(R.id.wechat_checkbox);
        confirmButton = (Button) contentView.findViewById(R.id.confirm_pay_btn);

        // The first option is preselected so confirm works without any user choice. The second
        // option's row is made visible explicitly.
        alipayCheckBox.setChecked(true);
        wechatCheckBox.setChecked(false);
        wechatLayout.setVisibility(View.VISIBLE);

        alipayCheckBox.setOnClickListener(this);
        wechatCheckBox.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void bindData(ProgramInfoData program) {
        // A null program is ignored, leaving the previously bound data on screen.
        if (program != null) {
            programInfo = program;
            nameText.setText(programInfo.getVideoName());
            // The price goes through percentToFloat twice: once for the label, prefixed with the
            // currency sign, and once inside the confirm text, which is built as label plus price
            // plus unit string.
            priceText.setText("\u00A5" + CommonUtil.percentToFloat(programInfo.getProductprice()));
            confirmButton.setText(context.getString(R.string.confirm_the_payment)
                            + CommonUtil.percentToFloat(programInfo.getProductprice())
                            + context.getString(R.string.money)
            );

            String imageUrl = programInfo.getCompilationImage();
            // A missing or empty image URL falls back to a fixed placeholder address.
            if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                imageUrl = "http://test.picture.com:4444/test.jpg";
            }

            // A URL containing Chinese characters has its path encoded first, and any remaining
            // spaces are encoded next, before it is parsed into a Uri.
            if (CommonUtil.containsChinese(imageUrl)) {
                imageUrl = CommonUtil.encodeUrlPath(imageUrl);
            }
            if (imageUrl.contains(" ")) {
                imageUrl = CommonUtil.encodeSpaces(imageUrl);
            }
            // Passing the old controller lets Fresco reuse it when bindData runs again.
            // Tap-to-retry is off, and an aspect ratio of 1 keeps the icon square.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(imageUrl))
                    .setTapToRetryEnabled(false)
                    .setOldController(iconView.getController())
                    .build();
            iconView.setController(controller);
            iconView.setAspectRatio(1);
        }
    }

    public void show() {
        // A second call while the popup is visible is ignored, so it neither re-shows nor dims
        // again. Alpha 0.4 on the activity window plus the dim flag darkens everything behind the
        // popup.
        if (!isShowing()) {
            showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
            layoutParams.alpha = 0.4f;
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            ((Activity) context).getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click toggles the box's own state first, and these branches only clear the other
            // box. Clicking the box that is already checked therefore leaves both unchecked.
            case R.id.alipay_checkbox:
                wechatCheckBox.setChecked(false);
                break;
            case R.id.wechat_checkbox:
                alipayCheckBox.setChecked(false);
                break;
            case R.id.confirm_pay_btn:
                // getPayType runs only when a callback exists. With neither box checked it shows a
                // toast and returns -1, so the popup stays open. Otherwise dismiss runs before
                // onPay, so the activity's alpha and dim flag are already restored when the
                // listener acts.
                if (callback != null && getPayType() != -1) {
                    dismiss();
                    callback.onPay(programInfo, getPayType());
                }
                break;
            default:break;
        }
    }

    private int getPayType() {
        // alipayCheckBox is tested first and wins if both are checked, though onClick keeps them
        // exclusive.
        if (alipayCheckBox.isChecked()) {
            // 支付宝
            return 2;
        } else if (wechatCheckBox.isChecked()) {
            // 微信支付
            return 1;
        } else {
            toast.show(context.getString(R.string.select_pay_method));
            return -1;
        }
    }

    @Override
    public void dismiss() {
        // The window changes from show are undone after the popup closes: alpha goes back to 1.0
        // and the dim flag is cleared.
        super.dismiss();
        WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        ((Activity) context).getWindow().setAttributes(layoutParams);
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
