/*
 * Search screen that shows the user's saved search history and a set of hot keywords as tappable
 * chips, and starts a search from the typed or tapped text. Setup runs through initView (reads the
 * history, creates the handler) and initData (finds views, builds history chips), while hot words
 * arrive through uiHandler messages: 13 uses the AppConfig cache or fetches from a URL stored in
 * IndexDB, 12 parses the response, and 11 closes the page. Every search goes through startSearch,
 * which opens SearchSecondActivity, records the keyword and finishes this screen. Voice search
 * passes hot words, or the history if there are none, to VoiceSearchActivity.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.widget.CustomToast;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.SearchHistory;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.AdatpteSizeTextView;
import com.mimelor.xiaoyustory.widget.ClearEditText;
import com.mimelor.xiaoyustory.widget.CustomDialog2;
import com.mimelor.xiaoyustory.widget.FluidLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 综合搜索Activity
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, ClearEditText.OnVoiceClickListener {
	private static final String TAG = "SearchActivity";

	private ImageView backIcon = null;
	ClearEditText searchInput = null;

	private TextView searchButton = null;
	RelativeLayout historyLayout = null;
	FluidLayout historyFlow = null;
	private ImageView deleteHistoryIcon = null;
	private FluidLayout hotFlow = null;
	private String[] hotWords = null;
	/**
	 * Opened once in initView; startSearch adds to it and the delete dialog clears it.
	 */
	SearchHistory historyDb = null;
	private List<String> historyList = null;
	/**
	 * Holds only the most recently built history chip, because each loop pass in initData
	 * overwrites it.
	 */
	private AdatpteSizeTextView historyItemView = null;
	private String searchContent = null;
	/**
	 * Stays 0 here and is sent as the type parameter of the hot-word request.
	 */
	private int historyType = 0;

	/* 栏目数据 */
	private HomeMenuDatas menuData = null;

	/* 处理UI线程的消息 */
	SafeHandler uiHandler = null;

	/**
	 * Returns true without acting once onDestroy has nulled uiHandler; otherwise returns false, so
	 * Handler's own handleMessage still runs after this callback.
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			if (uiHandler == null) {
				return true;
			}
			switch (msg.what) {
				case 11:
					finish();
					break;
				case 12: // 获取热词成功
					final String keywords = (String) msg.obj;
					hotWords = parseKeywords(keywords);
					if (hotWords != null) {
						showHotWords();
					}
					break;
				case 13: // 获取热词
					// Reuses words that an earlier parseKeywords stored in AppConfig, so the
					// network is only used when that cache is empty.
					hotWords = AppConfig.getInstance().hotWords;
					if (hotWords != null && hotWords.length > 0) {
						showHotWords();
					}
					else // 从IndexDB中获取热词地址
					{
						IndexDB indexDB = new IndexDB(SearchActivity.this);
						final String url = indexDB.getValue("getHotWordsUrl");
						if (url != null && !TextUtils.isEmpty(url)) {
							String parammeter = "usertoken=%1$s&start=0&end=8&type=%2$s";
							parammeter = CommonUtil.appendParam(url, parammeter);
							// The token slot is refilled with a literal "%s" so it survives this
							// format for formatWithConfig, while %2$s becomes the type, giving for
							// example ...&start=0&end=8&type=0.
							String hotWordsUrl = CommonUtil.formatWithConfig(String.format(parammeter, "%s", historyType));
							new HttpRequest.Builder().tag(TAG).url(hotWordsUrl).build().get(String.class, new Listener() {
								@Override
								public void onSuccess(Object data) {
									final String keywords = (String) data;
									// A response arriving after onDestroy finds uiHandler null and
									// is dropped instead of posting to a closed page.
									if (null != uiHandler) {
										Message uiMsg = uiHandler.handler.obtainMessage();
										uiMsg.what = 12;
										uiMsg.obj = keywords;
										uiHandler.sendMessage(uiMsg);
									}
								}

								// Failures are ignored, so the hot-word area simply stays empty.
								@Override
								public void onError(Throwable throwable) {

								}
							});
						}
					}
					break;
				default:
					break;
			}
			return false;
		}
	};

	@Override
	protected final int getLayoutId() {
		return R.layout.activity_search;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = TAG;
		// 200毫秒使用缓存作热词
		if (uiHandler != null) {
			uiHandler.sendEmptyMessageDelayed(13, 200L);
		}
	}

	@Override
	protected final void initView() {
		super.initView();
		// 获取传递过来的object
		menuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
		// Must exist before onCreate posts message 13 and before any click sends message 11.
		uiHandler = new SafeHandler(handlerCallback);
		// The history list is read here, and onActivityResult reloads it from the database.
		if (historyDb == null) {
			historyDb = new SearchHistory(this, "SearchHistory");
			historyList = historyDb.getKeywords();
			historyType = 0;
		}
	}

	@Override
	protected final void initData() {
		super.initData();
		backIcon = (ImageView) findViewById(R.id.iv_back_search);
		searchInput = (ClearEditText) findViewById(R.id.etSearch);
		searchButton = (TextView) findViewById(R.id.tv_search);
		historyLayout = (RelativeLayout) findViewById(R.id.rl_history);
		historyFlow = (FluidLayout) findViewById(R.id.flowLayout_history);
		deleteHistoryIcon = (ImageView) findViewById(R.id.iv_delete_history_search);
		hotFlow = (FluidLayout) findViewById(R.id.flowLayout_hot);

		// 显示搜索历史记录
		if (historyList == null || historyList.size() <= 0) {
			historyLayout.setVisibility(View.GONE);
			historyFlow.setVisibility(View.GONE);
		}
		else {
			historyLayout.setVisibility(View.VISIBLE);
			historyFlow.setVisibility(View.VISIBLE);
			// Clearing first matters because onActivityResult calls initData again, which would
			// otherwise duplicate every chip.
			historyFlow.removeAllViews();
			// 5 dp converted to pixels, used as both side padding and margin on all four sides of
			// each chip.
			final int interval = DensityUtils.dp2px(getApplicationContext(), 5);
			for (int i = 0; i < historyList.size(); i++) {
				historyItemView = new AdatpteSizeTextView(SearchActivity.this);
				historyItemView.setPadding(interval, 0, interval, 0);
				historyItemView.setGravity(Gravity.CENTER);
				historyItemView.setText(historyList.get(i));
				historyItemView.setMaxLines(1);
				historyItemView.setTextSize(14);
				historyItemView.setTextColor(getResources().getColor(R.color.text_black));
				historyItemView.setBackgroundResource(R.drawable.search_button_bg);
				FluidLayout.LayoutParams layoutParams = new FluidLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(interval, interval, interval, interval);
				historyFlow.addView(historyItemView, layoutParams);
				historyItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						searchInput.setText(((TextView) v).getText());
						CharSequence info = searchInput.getText();
						// An EditText's text is Editable, which is Spannable, so the cursor goes
						// to the end and the search starts.
						if (info instanceof Spannable) {
							Spannable spanText = (Spannable) info;
							Selection.setSelection(spanText, info.length());
							startSearch();
						}
					}
				});
			}
		}
	}

	@Override
	protected final void initListener() {
		super.initListener();
		backIcon.setOnClickListener(this);
		deleteHistoryIcon.setOnClickListener(this);
		searchInput.setOnVoiceClickListener(this);
		searchButton.setOnClickListener(this);
	}

	/**
	 * 显示热词.
	 */
	private void showHotWords() {
		// Can be called from the handler before initData has found hotFlow; it then does nothing.
		if (hotWords == null || hotFlow == null) {
			return;
		}
		hotFlow.removeAllViews();
		final int interval = DensityUtils.dp2px(getApplicationContext(), 5);
		for (int i = 0; i < hotWords.length; i++) {
			final AdatpteSizeTextView item = new AdatpteSizeTextView(SearchActivity.this);
			item.setPadding(interval, 0, interval, 0);
			item.setGravity(Gravity.CENTER);
			item.setText(hotWords[i]);
			item.setTextColor(getResources().getColor(R.color.text_black));
			item.setTextSize(14);
			item.setMaxLines(1);
			item.setBackgroundResource(R.drawable.search_button_bg);
			FluidLayout.LayoutParams layoutParams = new FluidLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(interval, interval, interval, interval);
			hotFlow.addView(item, layoutParams);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// 搜索
					searchInput.setText(((TextView) v).getText());
					searchInput.requestFocus();
					CharSequence info = searchInput.getText();
					if (info instanceof Spannable) {
						Spannable spanText = (Spannable) info;
						Selection.setSelection(spanText, info.length());
						startSearch();
					}
				}
			});
		}
	}

	/**
	 * Takes the text of the keywordList field, strips brackets and quotes, and splits on commas:
	 * {"keywordList":["a","b"]} yields ["a","b"]. A missing field throws JSONException and gives
	 * null, and any non-null result is also cached in AppConfig.hotWords for message 13 to reuse.
	 */
	private static String[] parseKeywords(final String data) {
		if (data == null || TextUtils.isEmpty(data)) {
			return null;
		}
		try {
			JSONObject dataObj = new JSONObject(data);
			final String keywordList = dataObj.getString("keywordList");
			if (keywordList == null || TextUtils.isEmpty(keywordList)) {
				return null;
			}
			// A keyword containing a comma would be split into two entries by the next step.
			String keywords = keywordList.replaceAll("\\[|\\]|\"", "");
			if (keywords == null || TextUtils.isEmpty(keywords)) {
				return null;
			}
			String[] hotWords = keywords.split(",");
			if (hotWords != null) {
				AppConfig.getInstance().hotWords = hotWords;
			}
			return hotWords;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Sends the current input and the menu data to SearchSecondActivity with request code 1, saves
	 * the keyword, then closes this screen.
	 */
	final void startSearch() {
		Intent i = new Intent(this, SearchSecondActivity.class);
		Bundle mBundle = new Bundle();
		searchContent = String.valueOf(searchInput.getText());
		mBundle.putSerializable("homeMenuData", menuData);
		i.putExtra("searchContent", searchContent);
		i.putExtras(mBundle);
		startActivityForResult(i, 1);
		historyDb.addKeyword(searchContent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_search:
				// An empty input is ignored, so blank keywords never reach startSearch or the
				// history.
				if (searchInput.getText().length() > 0) {
					startSearch();
				}
				break;
			case R.id.iv_back_search:
				// Hides the soft keyboard first, then closes the page 300 ms later through message
				// 11.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				if (uiHandler != null) {
					uiHandler.sendEmptyMessageDelayed(11, 300L);
				}
				break;
			case R.id.iv_delete_history_search:
				final CustomDialog2 dialog = CustomDialog2.newInstance(SearchActivity.this);
				dialog.setTitle(R.string.delete);
				dialog.setMessage(R.string.record_delete_content);
				dialog.setCancelListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Only the history is cleared; hot words and the input stay as they are.
				dialog.setConfirmListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						// 清除所有历史记录
						historyDb.clear();
						historyList = null;
						historyLayout.setVisibility(View.GONE);
						historyFlow.setVisibility(View.GONE);

						dialog.dismiss();
					}
				});
				dialog.show(getFragmentManager(), TAG);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onVoiceClick() {
		// Without a network a toast is shown and no voice screen opens.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			CustomToast.getInstance(this).show(R.string.network_invalid);
			return;
		}
		Intent i = new Intent(this, VoiceSearchActivity.class);
		Bundle mBundle = new Bundle();
		String[] words = null;
		// Hot words come first, the history is the fallback, and words stays null when both are
		// empty.
		if (hotWords != null && hotWords.length > 0) {
			words = hotWords;
		}
		else if (historyList != null && historyList.size() > 0) {
			words = historyList.toArray(new String[historyList.size()]);
		}
		mBundle.putCharSequenceArray("hotwordskey", words);
		mBundle.putSerializable("homeMenuData", menuData);
		i.putExtras(mBundle);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches startSearch; the input is cleared and the chips are rebuilt from
		// the stored history.
		if (requestCode == 1 && resultCode == 1) { // 查看历史记录
			if (searchInput != null) {
				searchInput.getText().clear();
			}

			historyList = historyDb.getKeywords();
			if (historyList != null && historyList.size() > 0) {
				// Re-running initData looks up the views again and rebuilds the history chips from
				// the reloaded list.
				initData();
				historyLayout.setVisibility(View.VISIBLE);
				historyFlow.setVisibility(View.VISIBLE);
			}
			else {
				historyLayout.setVisibility(View.GONE);
				historyFlow.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing callbacks drops pending messages 11 and 13, and nulling the field makes
		// handleMessage and the network callback stop acting.
		if (uiHandler != null) {
			uiHandler.removeAllCallbacks();
			uiHandler = null;
		}
		// Cancels hot-word requests still running under this tag.
		RetrofitClient.getInstance().cancel(TAG);
	}
}
