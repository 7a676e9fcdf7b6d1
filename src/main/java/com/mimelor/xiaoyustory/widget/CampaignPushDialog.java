/*
 * Frameless dialog fragment that cannot be cancelled and shows one campaign image plus a close
 * button. The caller sets imageUrl and clickListener on the instance returned by newInstance
 * before showing it. onCreateView inflates the layout and works out the image size.
 * onActivityCreated runs after it, wires the close button, loads the image at that size and
 * attaches the click listener.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

public final class CampaignPushDialog extends DialogFragment {

    private ImageView closeButton = null;

    private SimpleDraweeView pushImage = null;

	private int imageHeight = 0;
    private int imageWidth = 0;

	public String imageUrl = null;

	public View.OnClickListener clickListener = null;

	/**
	 * Kept statically; set by newInstance.
	 */
	private static Context appContext = null;
	/** 创建dialog实例 */
	public static CampaignPushDialog newInstance(Context context){
		CampaignPushDialog instance = null;
		appContext = context.getApplicationContext();
		Bundle bundle = new Bundle();
		instance = new CampaignPushDialog() ;
		// The arguments bundle is empty; imageUrl and clickListener live only in fields on the
		// instance.
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME with the app's Dialog theme removes the default dialog frame.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 关闭
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// 推送图片
		if (!StringUtil.isNullOrEmpty(imageUrl)) {
            // Phoenix loads the image at the computed size. A Fresco controller for the same URI
            // is then set, reusing the old controller and with tap-to-retry turned off.
            Phoenix.with(pushImage).setWidth(imageWidth).setHeight(imageHeight).load(imageUrl);
			AbstractDraweeController draweeController =
					Fresco.newDraweeControllerBuilder()
							.setUri(imageUrl)
							.setTapToRetryEnabled(false)
							.setOldController(pushImage.getController())
							.build();
			pushImage.setController(draweeController);
		}
		// Without a listener, tapping the image does nothing.
		if (clickListener != null) {
			pushImage.setOnClickListener(clickListener);
		}
	}

	@Nullable
	@Override
	public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// 填充View并返回
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.campaign_push_dialog, null, false);

		// 获取子控件对象
		closeButton = (ImageView) layout.findViewById(R.id.iv_campaign_close);
		pushImage = (SimpleDraweeView) layout.findViewById(R.id.sd_campaign_push);

		// 计算Image图片大小
		imageWidth = ScreenUtils.getScreenWidth(getActivity()) * 5 / 6;
		// The width is five sixths of the screen and the height is 1.22 times that; a 1080 px
		// screen gives 900 by 1098.
		imageHeight = Math.round(imageWidth * 1.22f);

		// 设置为不可取消
		setCancelable(false);

		return layout;
	}
}
