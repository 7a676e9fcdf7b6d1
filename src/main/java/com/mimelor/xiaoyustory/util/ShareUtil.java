/*
 * Builds share content for a program and opens the ShareSDK one-key share dialog. buildShareDatas
 * maps a ProgramInfoData and url into ShareDatas, showShareDialog copies them into OnekeyShare,
 * and fetchShareResult extracts the result string from a server response. setProgramInfo must be
 * called before the dialog's report button is tapped, because the button hands program and
 * mediaType to ReportActivity.
 */
package com.mimelor.xiaoyustory.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.onekeyshare.ShareDatas;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.ReportActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.CustomerDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mob.MobSDK;

import java.util.HashMap;

/**
 * 分享工具类
 * 
 */
public class ShareUtil implements ApkConfig {

	private static final String TAG = "ShareUtil";

	private Context context;
	private ProgramInfoData program = null;
	private int mediaType = 0;
	

	public ShareUtil(Context context) {
		// Only the application context is kept, so no Activity is held; starting activities from
		// it needs FLAG_ACTIVITY_NEW_TASK.
		this.context = context.getApplicationContext();
	}

	public final void setProgramInfo(ProgramInfoData data, int mediaType) {
		this.program = data;
		this.mediaType = mediaType;
	}

	public static String fetchShareResult(String responseStr) {
		CustomerDatas data = JsonParser.parseCustomerDatas(responseStr);
		// Returns the result object only when the return code is "0" and the object is non-empty;
		// a null parse result or any other code gives null.
		if (data == null || !"0".equals(data.getReturnCode()))
			return null;
		if (null != data.getResultObj() && !TextUtils.isEmpty(data.getResultObj())) {
			return data.getResultObj();
		}
		return null;
	}

	public final ShareDatas buildShareDatas(String url, ProgramInfoData dats) {
		if (null == dats)
			return null;
		ShareDatas shareDatas = new ShareDatas();
		// The video name serves as title and comment, the parent name as text, and url fills the
		// title, link and site links; the site name is the app name.
		shareDatas.setmTitle(dats.getVideoName());
		shareDatas.setmTitleUrl(url);
		shareDatas.setmText(dats.getParentName());
		shareDatas.setmUrl(url);
		shareDatas.setmSite(context.getResources().getString(R.string.app_name));
		shareDatas.setmSiteUrl(url);
		shareDatas.setmImagePath(null);
		shareDatas.setmImageUrl(dats.getVideoImageUrl());
		shareDatas.setmComment(dats.getVideoName());
		return shareDatas;
	}
	

	public final void showShareDialog(ShareDatas sd) {
		ShareDatas shareDatas = sd;
		// 分享界面
		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();
		// 分享的标题
		oks.setTitle(shareDatas.getmTitle());
		// 标题的超链接
		oks.setTitleUrl(shareDatas.getmTitleUrl());
		// text是分享文本
		oks.setText(shareDatas.getmText());
		// url使用标题的超链接
		oks.setUrl(shareDatas.getmTitleUrl());
		// comment是我对这条分享的评论
		oks.setComment(shareDatas.getmComment());
		// site是分享此内容的网站名称
		oks.setSite(shareDatas.getmSite());
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(shareDatas.getmSiteUrl());

		// Without an image url, the app logo is decoded, scaled to 750x500 and the original
		// recycled; the scaled copy is passed as image data.
		if (shareDatas.getmImageUrl() == null || TextUtils.isEmpty(shareDatas.getmImageUrl())) {
			Bitmap b = BitmapFactory.decodeResource(MobSDK.getContext().getResources(), R.mipmap.app_logo);
			Bitmap bm = Bitmap.createScaledBitmap(b, 750, 500, true);
			b.recycle();
			oks.setImageData(bm);
		} else {
			oks.setImageUrl(shareDatas.getmImageUrl());
		}

		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {

			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}
		});

		// 自定义按钮
		oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.mipmap.share_icon_report),
				context.getResources().getString(R.string.report_title), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 点击后跳转到报错反馈，传递program对象
						Intent intent = new Intent(context, ReportActivity.class);
						intent.putExtra("program", program);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("mediaType", mediaType);
						context.startActivity(intent);
					}
				});
		// 定制新浪微博的分享消息
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, final Platform.ShareParams sp) {
				// For Sina Weibo the url is folded into the text as "title:url" and the separate
				// url is cleared.
				if (SinaWeibo.NAME.equals(platform.getName())) { // 新浪微博
					String text = sp.getTitle() + ":" + sp.getUrl(); // 微博分享文字带上网址
					sp.setText(text);
					sp.setUrl(null);
				}
			}
		});
		// 启动分享GUI
		oks.show(context);
	}
}
