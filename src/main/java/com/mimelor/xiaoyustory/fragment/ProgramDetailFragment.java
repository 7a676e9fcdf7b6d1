/*
 * Shows a program's detail page: a web view loaded from the given URL, followed by a comment
 * title, a comment list and a "more" button that are built in code and appended below it. setData
 * must supply the URL and program before initViews reads them, and loadData relies on initViews
 * having created commentList. When the page finishes loading without a main-frame error, the web
 * client sends message 100, which requests the first page of comments; a successful response comes
 * back as message 101, which fills the list and sets the button text from the total count. Tapping
 * a comment or the button opens MessageActivity for a result, and a 1001 result sends 100 again to
 * reload the comments.
 */
package com.mimelor.xiaoyustory.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.message.MessageActionCallback;
import com.mimelor.xiaoyustory.message.MessageActivity;
import com.mimelor.xiaoyustory.message.adapter.MessageAdapter;
import com.mimelor.xiaoyustory.message.data.CommentConfig;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.MessageDatas;
import com.mimelor.xiaoyustory.message.data.MessageInfo;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.NoScrollWebView;

import java.util.List;

public class ProgramDetailFragment extends BaseFragment implements ApkConfig, MessageActionCallback {
	/**
	 * When null or empty, initViews shows resultLayout instead of adding the web view.
	 */
	private String url = null;
	private LinearLayout detailLayout = null;
	private NoScrollWebView webView = null;
	private LinearLayout resultLayout = null;
	private TextView leaveMessageTitle = null;
	private RecyclerView commentList = null;
	private TextView moreButton = null;
	private MessageAdapter adapter = null;
	/**
	 * Must be non-null before message 100 runs, since its video id becomes the postId of the
	 * comments query.
	 */
	private ProgramInfoData programInfo = null;
	/**
	 * Replaced on each 101 response; openMessagePage indexes it with the adapter's clicked
	 * position.
	 */
	private List<MessageDatas> messageList = null;
	private int totalCount = 0;
	/**
	 * Tag for the comments request, so a new query or hiding the fragment can cancel an in-flight
	 * one.
	 */
	public static final String TAG = "k";
	/**
	 * Set to null in onDestroy; callbacks check it so that late messages and network responses are
	 * dropped.
	 */
	SafeHandler presenter = null;
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			// Returning true marks the message handled, so nothing runs after the fragment is
			// destroyed.
			if (presenter == null) {
				return true;
			}
			switch (msg.what) {
				case 100:
					String queryCommentsUrl = new IndexDB(getActivity()).getValue("queryCommentsUrl");
					int videoId = programInfo.getVideoId();
					String userid = AppConfig.getInstance().customerInfo.getUserid();
					// With no stored query URL, no request is made and the comment views stay
					// hidden.
					if (!TextUtils.isEmpty(queryCommentsUrl)) {
						// For example, videoId 42 gives
						// "postId=42&postType=1&...&start=0&pageSize=20&root_comment_id=&type=AndroidMobile";
						// usertoken receives the literal "%s", which is then handed to
						// formatWithConfig.
						String url = String.format(CommonUtil.appendParam(queryCommentsUrl,
								"usertoken=%1$s&postId=%2$d&postType=%3$d&s_userid=%4$s&start=%5$d&pageSize=%6$d&root_comment_id=%7$s&type=AndroidMobile"),
								"%s", videoId, 1, userid, 0, 20, "").trim();
						url = CommonUtil.formatWithConfig(url);
						// Cancelling by tag first leaves only the latest query able to deliver a
						// response.
						RetrofitClient.getInstance().cancel(TAG);
						new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new Listener<String>() {
							@Override
							public final void onSuccess(String data) {
								// The response can arrive after onDestroy; otherwise it is passed
								// back to the handler as message 101 for the view updates.
								if (presenter != null) {
									Message msg = presenter.handler.obtainMessage();
									msg.what = 101;
									msg.obj = data;
									presenter.sendMessage(msg);
								}
							}

							@Override
							public final void onError(Throwable e) {
								// On failure the list and button keep their current state.
								super.onError(e);
							}
						});
					}
					break;
				case 101:
					MessageInfo resultInfo = JsonParser.parseMessageInfo((String) msg.obj);
					if (resultInfo != null) {
						MessageInfo.ResultObj resultObj = resultInfo.getResultObj();
						// A null parse result or resultObj leaves all views and fields unchanged.
						if (resultObj != null) {
							messageList = resultObj.getDatas();
							totalCount = resultObj.getTotalCount();

							if (commentList != null && leaveMessageTitle != null) {
								// An empty page hides the title and list but does not clear the
								// adapter; the old data stays in it, hidden.
								if (messageList != null && messageList.size() > 0) {
									adapter.setDatas(messageList);
									commentList.setVisibility(View.VISIBLE);
									leaveMessageTitle.setVisibility(View.VISIBLE);
								} else {
									commentList.setVisibility(View.GONE);
									leaveMessageTitle.setVisibility(View.GONE);
								}
							}

							if (moreButton != null) {
								// 根据留言总数显示提示
								if (totalCount == 0) {
									moreButton.setText(R.string.no_comment_cue);
								} else if (totalCount <= 20) {
									moreButton.setText(R.string.less_comment_cue);
								} else if (totalCount > 20) {
									moreButton.setText(R.string.more_comment_cue);
								}
								moreButton.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
			}
			return false;
		}
	};

	/**
	 * Must be called before initViews, which decides from url whether to show the web view.
	 */
	public final void setData(String url, ProgramInfoData programInfo) {
		this.url = url;
		this.programInfo = programInfo;
	}

	@Override
	protected final void loadData() {
		super.loadData();
		presenter = new SafeHandler(handlerCallback);

		// 初始化留言列表
		adapter = new MessageAdapter(getActivity());
		// commentList is created in initViews, so this throws if loadData runs before it.
		commentList.setLayoutManager(new LinearLayoutManager(getActivity()));
		commentList.setNestedScrollingEnabled(false);
		commentList.setAdapter(adapter);
		// Routes taps in the list to this fragment's MessageActionCallback methods.
		adapter.listener = this;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_detail;
	}

	@Override
	protected final void initViews() {
		super.initViews();
		detailLayout = (LinearLayout) rootView.findViewById(R.id.detail_layout);
		resultLayout = (LinearLayout) rootView.findViewById(R.id.result_layout);
		resultLayout.setVisibility(View.GONE);
		// Created with the application context even when url is empty; in that case it is never
		// added to the layout but is still destroyed in onDestroy.
		webView = new NoScrollWebView(getActivity().getApplicationContext());
		if (StringUtil.isNullOrEmpty(url)) {
			resultLayout.setVisibility(View.VISIBLE);
		} else {
			detailLayout.addView(webView);
			webView.setVerticalScrollBarEnabled(false);
			// 得到设置属性
			WebSettings settings = webView.getSettings();
			// Sets the default text font size.
			settings.setDefaultFontSize(DensityUtils.dp2px(getActivity(), 18));
			settings.setTextZoom(100);

			// 设置该属性， 可以将超过屏幕的页面自适应协助设备的分辨率， 并且可以正确返回该布局
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setDomStorageEnabled(true);

			// 设置JavaScript是否可以运行
			settings.setJavaScriptEnabled(true);

			settings.setAllowFileAccess(true);    //设置可以访问文件

			// 设置是否显示网页自带的缩放按钮
			settings.setBuiltInZoomControls(false);
			// 设置是否显示缩放按钮
			settings.setDisplayZoomControls(false);
			// 设置排版算法
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			// 缓存配置
			settings.setAppCacheEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// 图片加载设置
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				settings.setLoadsImagesAutomatically(true);
			} else {
				settings.setLoadsImagesAutomatically(false);
			}
			webView.setBackgroundResource(R.drawable.dialog_corner);
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// 加载一个网页
			webView.loadUrl(url);
			// 设置Web视图
			webView.setWebViewClient(new DetailWebViewClient());
		}

		// 添加留言title和留言列表
		Activity activity = getActivity();
		// The title, list and button are added to detailLayout after the web view, so they appear
		// below the page content.
		leaveMessageTitle = new TextView(activity);
		leaveMessageTitle.setTextColor(ContextCompat.getColor(activity, R.color.detail_comment_title));
		leaveMessageTitle.setText(getString(R.string.leave_message));
		leaveMessageTitle.setTextSize(16);
		detailLayout.addView(leaveMessageTitle);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LayoutParams titleParams = new LayoutParams(-1, -2);
		titleParams.setMargins(DensityUtils.dp2px(activity, 10), DensityUtils.dp2px(activity, 20), 0, 0);
		leaveMessageTitle.setLayoutParams(titleParams);
		// Hidden until a 101 response contains at least one comment.
		leaveMessageTitle.setVisibility(View.GONE);

		commentList = new RecyclerView(activity.getApplicationContext());
		LayoutParams listParams = new LayoutParams(-1, -2);
		listParams.setMargins(DensityUtils.dp2px(activity, 10), DensityUtils.dp2px(activity, 20), 0, 0);
		commentList.setLayoutParams(listParams);
		commentList.setNestedScrollingEnabled(false);
		detailLayout.addView(commentList);

		moreButton = new TextView(activity);
		moreButton.setTextColor(ContextCompat.getColor(activity, R.color.bought_color));
		Drawable drawable = ContextCompat.getDrawable(activity, R.mipmap.message_more_icon);
		// Compound drawables are not drawn without bounds, so the icon is sized to its minimum
		// dimensions here.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		moreButton.setCompoundDrawables(null, null, drawable, null);
		int more = DensityUtils.dp2px(activity, 10);
		moreButton.setPadding(more, more, more, more);
		moreButton.setCompoundDrawablePadding(DensityUtils.dp2px(activity, 10));
		LayoutParams moreParams = new LayoutParams(-2, -2);
		moreParams.gravity = Gravity.CENTER;
		moreParams.setMargins(0, 0, 0, DensityUtils.dp2px(activity, 15));
		moreButton.setLayoutParams(moreParams);
		detailLayout.addView(moreButton);
		moreButton.setOnClickListener(new MoreClickListener());
		// Hidden until the first comments response sets its text.
		moreButton.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used by openMessagePage; only a 1001 result triggers a reload
		// of the comments.
		if (1000 == requestCode && resultCode == 1001) {
			if (presenter != null) {
				presenter.sendEmptyMessage(100);
			}
		}
	}

	@Override
	public final void onRefresh() {

	}

	@Override
	protected final void onHidden() {
		super.onHidden();
		// Only the pending request is cancelled; the handler and views are kept for when the
		// fragment is shown again.
		RetrofitClient.getInstance().cancel(TAG);
	}

	/**
	 * 留言回调
	 */
	@Override
	public final void onMessageSelected(MessageDatas messageDatas) {
		// All four list callbacks open the message page with its input panel requested.
		openMessagePage(true);
	}

	@Override
	public final void onCommentSelected(MessageDatas messageDatas, CommentDatas commentDatas) {
		openMessagePage(true);
	}

	@Override
	public final void onCommentConfig(CommentConfig config) {
		openMessagePage(true);
	}

	@Override
	public final void onMessageRemoved(MessageDatas messageDatas) {
		openMessagePage(true);
	}

	private void openMessagePage(boolean isDisplayInputPanel) {
		// Without a network, the user only gets a toast and no page opens.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			toast.show(R.string.network_invalid);
			return;
		}
		// 跳转到评论详情
		Intent intent = new Intent(getActivity(), MessageActivity.class);
		intent.putExtra("program_type", 1);
		// A clicked position of -1 or one past the list gives null; for example, position 3 with 3
		// messages has no match.
		MessageDatas selectData = (adapter.clickedPosition >= 0 && messageList != null && messageList.size() > adapter.clickedPosition)
				? messageList.get(adapter.clickedPosition) : null;
		// Passes the selected message when there is one; otherwise passes the program. The "more"
		// button passes false, so it always sends the program.
		if (isDisplayInputPanel && selectData != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("messageDatasIntent", selectData);
			bundle.putInt("message_softinput_type", 0);
			intent.putExtras(bundle);
		} else {
			intent.putExtra("cur_program_Info_Data", programInfo);
		}
		startActivityForResult(intent, 1000);
	}

	private class MoreClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			openMessagePage(false);
		}
	}

	private class DetailWebViewClient extends WebViewClient {
		/**
		 * Set by onReceivedError for main-frame failures and read in onPageFinished.
		 */
		private boolean hasError = false;
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links load in this same web view; other schemes get the default
			// handling.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				view.loadUrl(url);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// html加载完成之后，安卓图片自动加载开启
			if (!view.getSettings().getLoadsImagesAutomatically()) {
				view.getSettings().setLoadsImagesAutomatically(true);
			}

			if (presenter != null) {
				if (!hasError) {
					// Detaching the client after the first clean load stops later page loads from
					// sending the comments query again.
					presenter.sendEmptyMessage(100);
					resultLayout.setVisibility(View.GONE);
					webView.setWebViewClient(null);
				}
			}
		}

		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// Once set, hasError is never cleared, so after a main-frame load error this client never
			// sends the comments query.
			if (request.isForMainFrame()) {
				hasError = true;
				// Shows the result layout over a failed page; onPageFinished will not hide it
				// again.
				resultLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the views first detaches the web view from the layout before it is destroyed.
		detailLayout.removeAllViews();
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		commentList = null;
		moreButton = null;
		if (presenter != null) {
			// Drops any queued 100 or 101 messages, and nulling presenter makes later network
			// callbacks skip their work.
			presenter.removeAllCallbacks();
			presenter = null;
		}
	}
}
