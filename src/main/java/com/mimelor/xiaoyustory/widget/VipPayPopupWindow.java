/*
 * Wraps the compilation_pay_window layout in a focusable, full-width popup that closes on outside
 * touches and slides in with the enterBottom animation. The two checkboxes act as a pick-one group
 * with the alipay box checked first. The pay button maps the checked box to a pay type: with no
 * box checked it shows a toast, otherwise it dismisses and reports product and pay type to
 * payListener. dismiss also resets the host activity's window alpha and dim flag, so context has
 * to be an Activity.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.ProductInfo;

/**
 * PayPopupWindow's layout for a VIP product: the screen fills the texts and shows it; the pay
 * button hands product and pay type (2 alipay, 1 wechat) to payListener.
 */
public final class VipPayPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface OnPayClickListener {
        void onPayClick(ProductInfo product, int payType);
    }

    public Context context = null;
    public View anchorView = null;
    public ProductInfo product = null;
    public OnPayClickListener payListener = null;
    public TextView titleTextView = null;
    public ImageView iconImageView = null;
    public TextView priceTextView = null;
    public TextView confirmTextView = null;
    private CheckBox alipayCheckBox = null;
    private CheckBox wechatCheckBox = null;

    public VipPayPopupWindow(Context context, View anchorView) {
        // The final true makes the popup focusable, so it takes input ahead of the screen below.
        super(LayoutInflater.from(context).inflate(R.layout.compilation_pay_window, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.anchorView = anchorView;
        setOutsideTouchable(true);
        // The empty BitmapDrawable background goes together with setOutsideTouchable so that
        // outside taps close the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.enterBottom);
        View view = getContentView();
        titleTextView = (TextView) view.findViewById(R.id.compilation_name);
        iconImageView = (ImageView) view.findViewById(R.id.goods_icon);
        priceTextView = (TextView) view.findViewById(R.id.goods_price_text);
        confirmTextView = (TextView) view.findViewById(R.id.confirm_pay_btn);
        alipayCheckBox = (CheckBox) view.findViewById(R.id.alipay_checkbox);
        wechatCheckBox = (CheckBox) view.findViewById(R.id.wechat_checkbox);
        alipayCheckBox.setChecked(true);
        alipayCheckBox.setOnClickListener(this);
        wechatCheckBox.setOnClickListener(this);
        confirmTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alipay_checkbox:
                // Checking one box unchecks the other; tapping the already checked box unchecks it
                // too, leaving neither checked, which the pay button then rejects.
                wechatCheckBox.setChecked(false);
                break;
            case R.id.wechat_checkbox:
                alipayCheckBox.setChecked(false);
                break;
            case R.id.confirm_pay_btn:
                // The alipay box wins if both are checked; neither checked gives -1.
                int payType = alipayCheckBox.isChecked() ? 2 : (wechatCheckBox.isChecked() ? 1 : -1);
                if (payType == -1) {
                    new CustomToast(context).show(R.string.select_pay_method);
                } else if (payListener != null) {
                    // Dismissed before the callback, so the window alpha is already reset when the
                    // listener runs.
                    dismiss();
                    payListener.onPayClick(product, payType);
                }
                break;
            default:
                break;
        }
    }

    /** Undoes the dimming the screen applies when showing the popup. */
    @Override
    public void dismiss() {
        // Runs for every close, outside taps included, since PopupWindow closes itself through
        // dismiss.
        super.dismiss();
        WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        ((Activity) context).getWindow().setAttributes(layoutParams);
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
