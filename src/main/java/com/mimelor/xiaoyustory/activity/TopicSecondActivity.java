/*
 * Shows one story topic: a header with a background image, name and collapsible description above
 * a pull-to-refresh grid of programs fetched one page at a time. Loading runs through the
 * SafeHandler. Message 312 starts loadPrograms, and its network callback posts 313 with the
 * response. 313 appends the parsed page to programList and builds or refreshes the adapter, and
 * 299 ends the grid's refresh indicator. programList, totalCount and adapter are shared by paging,
 * item clicks and EventBus events that patch like counts or charge state in place, while
 * dispatchTouchEvent drives the go-to-top button and its seen/total counters.
 */
package com.mimelor.xiaoyustory.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.PullToRefreshProgramGridAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.ExpandTextView;
import com.mimelor.xiaoyustory.widget.GoTopImage;
import com.mimelor.xiaoyustory.widget.ScrollLayout;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.facebook.fresco.helper.Phoenix;
import com.facebook.fresco.helper.listener.IResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TopicSecondActivity extends BaseProgramActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ApkConfig, ScrollLayout.OnGiveUpTouchEventListener,
		ScrollLayout.OnUpTouchCompleteListener, PullToRefreshBase.OnRefreshListener {
	/**
	 * Tag on every request this screen sends, so a new load or onDestroy can cancel the pending
	 * one through RetrofitClient.
	 */
	private static final String requestTag = TopicSecondActivity.class.getSimpleName();
	private ProApplication app = null;
	private SafeHandler handler = null;
	private HomeMenuDatas menuData = null;
	private ScrollLayout scrollLayout = null;
	private Toolbar toolbar = null;
	private RelativeLayout titleLayout = null;
	private ImageView backButton = null;
	private VolumeView volumePlay = null;
	ImageView topBackground = null;
	private TextView nameText = null;
	ExpandTextView descText = null;
	ImageView expandIcon = null;
	private RelativeLayout expandLayout = null;
	private TextView storyCountText = null;
	private PullToRefreshGridView contentGrid = null;
	private GoTopImage goTopImage = null;
	LinearLayout stickyHeader = null;
	private PullToRefreshProgramGridAdapter adapter = null;
	private CategoryDatas categoryData = null;
	private List<ProgramList> programList = null;
	/**
	 * Server-reported total number of programs; 0 until the first non-empty page arrives, and not
	 * changed after that.
	 */
	private int totalCount = 0;
	private int lastVisiblePosition = 0;
	private String visibleCountText = null;
	private String totalCountText = null;
	/**
	 * Scroll offset in pixels past which the go-to-top button appears; computed in refreshAdapter,
	 * or set to 3500 on touch if still unset.
	 */
	private int scrollThreshold = 0;
	private boolean expanded = false;
	private long lastClickTime = 0L;
	/**
	 * Header height without the background image, measured after the description's first layout
	 * and used to size the expanded header.
	 */
	int collapsedHeaderHeight = 0;
	/**
	 * Header height saved just before expanding and restored on collapse.
	 */
	private int expandedHeaderHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pageName = TopicSecondActivity.class.getSimpleName();
		super.setMessageCodes(129, 6);
		super.bindAudioService();
		EventBus.getDefault().register(this);
		
		// The first load is scheduled only when AppState reports state 0; otherwise the grid stays
		// empty until the user pulls to refresh.
		if (AppState.getInstance().state != 0) {
			return;
		}
		
		// loadPrograms
		if (handler != null) {
			// Posts 312 after 300 ms instead of calling loadPrograms directly; if no handler
			// exists yet, no load is scheduled.
			handler.sendEmptyMessageDelayed(312, 300L);
		}
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.activity_topic_second;
	}

	@Override
	protected final void initData() {
		super.initData();
		
		goTopImage = (GoTopImage) findViewById(R.id.goto_top_topic_second);
		titleLayout = (RelativeLayout) findViewById(R.id.top_title);
		stickyHeader = (LinearLayout) findViewById(R.id.sticky_header);
		expandIcon = (ImageView) findViewById(R.id.iv_expand_desp);
		expandLayout = (RelativeLayout) findViewById(R.id.rl_expand);
		topBackground = (ImageView) findViewById(R.id.iv_top_background);
		volumePlay = (VolumeView) findViewById(R.id.volume_play_topic_second);
		volumePlay.setPlaying(false);
		nameText = (TextView) findViewById(R.id.tv_topic_name);
		descText = (ExpandTextView) findViewById(R.id.extv_desp);
		backButton = (ImageView) findViewById(R.id.iv_back_topic_second);
		storyCountText = (TextView) findViewById(R.id.tv_story_cuont);
		contentGrid = (PullToRefreshGridView) findViewById(R.id.pull_refresh_topic_content);
		scrollLayout = (ScrollLayout) findViewById(R.id.sticky_layout);
		scrollLayout.setOnGiveUpTouchEventListener(this);
		scrollLayout.setOnUpTouchCompleteListener(this);

		// setting toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		int statusBarHeight = CommonUtil.getStatusBarHeight(this);
		titleLayout.setPadding(0, statusBarHeight, 0, 0);
		setSupportActionBar(toolbar);
		
		if (categoryData != null && !StringUtil.isEmpty(categoryData.getDescription())) {
			descText.setText(categoryData.getDescription());
			// The line count is only known after layout, so a one-shot global layout listener
			// shows the expand arrow only for more than three lines and then collapses the text.
			descText.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							descText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							if (descText.getLineCount() <= 3) {
								expandIcon.setVisibility(View.GONE);
							} else {
								expandIcon.setVisibility(View.VISIBLE);
							}
							descText.setExpandable(false);
							// Example: a 600 px header holding a 400 px image leaves 200 px, which
							// onClick adds back when expanding.
							collapsedHeaderHeight = stickyHeader.getMeasuredHeight() - topBackground.getMeasuredHeight();
						}
					});
		}
		
		if (categoryData != null) {
			String imageUrl = null;
			List<ImageList> imageList = categoryData.getImageList();
			if (imageList != null) {
				// The first type-2 image wins, and the loop stops there.
				for (int i = 0; i < imageList.size(); ++i) {
					// image of type 2 is used as the top background
					if (2 == imageList.get(i).getType()) {
						imageUrl = imageList.get(i).getFileurl();
						break;
					}
				}
			}
			// Falls back to the category logo when there is no type-2 image or its URL is empty.
			if (StringUtil.isNullOrEmpty(imageUrl)) {
				imageUrl = categoryData.getLogo();
			}
			
			// Chinese characters and spaces are encoded separately, so a URL containing both goes
			// through both steps.
			if (!StringUtil.isNullOrEmpty(imageUrl) && CommonUtil.containsChinese(imageUrl)) {
				imageUrl = CommonUtil.encodeUrlPath(imageUrl);
			}
			
			if (!StringUtil.isNullOrEmpty(imageUrl) && imageUrl.contains(" ")) {
				imageUrl = CommonUtil.encodeSpaces(imageUrl);
			}
			
			if (StringUtil.isNullOrEmpty(imageUrl)) {
				topBackground.setImageResource(R.mipmap.recommend_default);
			} else {
				final int screenWidth = ScreenUtils.getScreenWidth(TopicSecondActivity.this);
				// Keeps a 2.23:1 aspect ratio; for example, a 1080 px wide screen gives
				// round(484.3) = 484 px.
				final int imageHeight = Math.round(screenWidth / 2.23F);
				Phoenix.with(TopicSecondActivity.this)
						.setUrl(imageUrl).setWidth(screenWidth)
						.setHeight(imageHeight)
						.setResult(new IResult() {
							@Override
							public void onResult(Object obj) {
								Bitmap temp = (Bitmap) obj;
								if (null != temp) {
									// The result is scaled again to exactly width by height before
									// display; a null bitmap leaves the current image in place.
									Bitmap bitmap = Bitmap.createScaledBitmap(temp, screenWidth,
											imageHeight, true);
									topBackground.setImageBitmap(bitmap);
								}
							}
						}).load();
			}
			nameText.setText(categoryData.getName());
		}
	}

	@Override
	protected final void initView() {
		super.initView();
		
		app = ProApplication.getInstance();
		// create handler
		handler = new SafeHandler(handlerCallback);
		// Both extras are used on the following lines and later in playProgram, so the launching
		// intent must supply categoryDataIntent and homeMenuData.
		categoryData = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
		menuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
		programList = new ArrayList<ProgramList>();
		AnalyticsUtil.trackEvent(context, "story_topic_event_id", menuData.getName(), categoryData.getName());
	}

	@Override
	protected final void initListener() {
		super.initListener();
		
		expandIcon.setOnClickListener(this);
		backButton.setOnClickListener(this);
		contentGrid.setOnRefreshListener(this);
		contentGrid.setOnItemClickListener(this);
		goTopImage.setOnClickListener(this);
		volumePlay.setOnClickListener(this);
	}

	@Override
	protected final void onPlayStateChanged(boolean playing) {
		if (volumePlay != null) {
			volumePlay.setPlaying(playing);
		}
	}
	
	/**
	 * Requests the next 20 programs starting at the current list size, so each success extends
	 * programList rather than replacing it. Every early exit posts 299 so the pull indicator is
	 * closed.
	 */
	private void loadPrograms() {
		// deal Network error
		if (!NetworkUtils.isNetworkAvailable(this)) {
			toast.show(R.string.network_invalid);
			if (handler != null) {
				handler.sendEmptyMessage(299);
			}
			return;
		}

		if (categoryData == null || StringUtil.isEmpty(categoryData.getProgramListUrl())) {
			if (handler != null) {
				handler.sendEmptyMessage(299);
			}
			return;
		}
		// 已经加载的列表的size
		int startNum = programList == null ? 0 : programList.size();
		// 组装请求url
		String url = String.format(CommonUtil.appendParam(categoryData.getProgramListUrl(),
				"usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"), "%s", startNum, 20);
		url = CommonUtil.formatWithConfig(url);
		// cancel request firstly
		RetrofitClient.getInstance().cancel(requestTag);
		// create request
		HttpRequest request = new HttpRequest.Builder().tag(requestTag).url(url).build();
		// send the request
		request.get(String.class, new Listener() {
			@Override
			public void onSuccess(Object data) {
				// The response is not parsed here; it goes to handlerCallback as message 313,
				// where parsing and view updates happen.
				String response = (String) data;
				if (null != handler) {
					Message msg = handler.handler.obtainMessage();
					msg.what = 313;
					msg.obj = response;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onError(Throwable exception) {
				if (null != handler) {
					handler.sendEmptyMessage(299);
				}
			}
		});
	}
	
	/**
	 * Sets all three loading labels to the no-more text so further pulls say nothing remains;
	 * nothing in this class sets them back.
	 */
	private void showNoMoreLabels() {
		contentGrid.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.no_more_resource));
		contentGrid.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.no_more_resource));
		contentGrid.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.no_more_resource));
	}

	/**
	 * Reports true when the grid sits at its very top (first item at position 0, top 0) or has no
	 * rows with an empty or null list, letting ScrollLayout move the header instead of the grid.
	 */
	@Override
	public final boolean canGiveUpTouch() {
		View contentGirdFirstItem = contentGrid.getRefreshableView().getChildAt(0);
		if (contentGirdFirstItem != null) {
			int firstVisiblePosition = contentGrid.getRefreshableView().getFirstVisiblePosition();
			int top = contentGrid.getRefreshableView().getChildAt(0).getTop();
			if (firstVisiblePosition == 0 && top == 0) {
				return true;
			}
		} else {
			if (programList != null && programList.size() == 0) {
				return true;
			}
			if (programList == null) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final void onCollapse() {
		// The topic name is visible while collapsed and hidden, keeping its space, while expanded.
		nameText.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onExpand() {
		nameText.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_topic_second:
			finish();
			break;
		case R.id.iv_expand_desp:
			if (!expanded) {
				// Example: 200 + 400 px image + 48 px arrow + 10 dp (30 px at 3x density) sets the
				// header to 678 px.
				expandedHeaderHeight = stickyHeader.getMeasuredHeight();
				int expandedHeight = collapsedHeaderHeight + topBackground.getMeasuredHeight() + expandIcon.getHeight() + DensityUtils.dp2px(this, 10.0F);
				scrollLayout.setHeaderHeight(expandedHeight);
				descText.setExpandable(true);
				expanded = true;
				expandIcon.setImageResource(R.mipmap.abum_icon_up);
			} else {
				descText.setExpandable(false);
				expanded = false;
				scrollLayout.setHeaderHeight(expandedHeaderHeight);
				expandIcon.setImageResource(R.mipmap.abum_icon_down);
			}
			break;
		case R.id.goto_top_topic_second:
			// Scrolls the grid itself, not the header, back to the first item and resets the
			// button icon.
			contentGrid.getRefreshableView().smoothScrollToPositionFromTop(0, 0);
			CommonUtil.animateGoTop(TopicSecondActivity.this, goTopImage, false);
			goTopImage.setImgResourse(R.mipmap.icon_top2);
			break;
		case R.id.volume_play_topic_second:
			super.openAudioPlayer();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An offline tap is rejected before the timestamp is updated. Taps within 400 ms of the
		// last accepted one are ignored; for example, at 1000 and 1300 ms only the first plays.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			toast.show(R.string.network_invalid);
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime < 400L) {
			return;
		}
		lastClickTime = currentTime;
		super.playProgram(menuData, categoryData, programList, position, totalCount);
	}

	@Override
	public final void onRefresh(PullToRefreshBase refreshView) {
		// More pages are requested only while fewer than totalCount are held. totalCount stays 0
		// until the first page arrives, so a pull before that requests the first page again when
		// the network is available, and otherwise only posts 299 after 500 ms.
		if (programList != null && (programList.size() < totalCount
				|| (totalCount == 0 && NetworkUtils.isNetworkAvailable(this)))) {
			loadPrograms();
		} else {
			if (handler != null) {
				handler.sendEmptyMessageDelayed(299, 500L);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (goTopImage != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
				goTopImage.setImgResourse(R.mipmap.pagenumber_bg);
				// control icon
				if (contentGrid != null) {
					
					// One-based index of the last visible item, shown as the seen count.
					lastVisiblePosition = contentGrid.getRefreshableView().getLastVisiblePosition() + 1;
					if (scrollThreshold <= 0) {
						scrollThreshold = 3500;
					}
					
					int currentPosition = 0;
				    View firstView = contentGrid.getRefreshableView().getChildAt(0);
				    if (firstView == null) {
				        currentPosition = 0;
				    } else {
				    	int firstPosition = contentGrid.getRefreshableView().getFirstVisiblePosition();
				        int height = firstView.getHeight();
				        int firstPositionTop = firstView.getTop();
				        // Approximate offset: first visible item index times the first child's
				        // height, minus its top. For example, 12 × 300 − (−50) = 3650, which
				        // passes the default 3500 threshold.
				        currentPosition = firstPosition * height - firstPositionTop;
				    }
					
					// Each DOWN or MOVE past the threshold shows the button again and restarts the
					// fade-in.
					if (currentPosition >= scrollThreshold) {
						goTopImage.setVisibility(View.VISIBLE);
						AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
						goTopImage.startAnimation(alphaAnim);
					} else {
						goTopImage.setVisibility(View.GONE);
					}
				}
				
				// Values above 999 are shown in whole thousands by integer division, so 1530
				// becomes "1k"; lastVisiblePosition itself is overwritten with the divided value.
				if (lastVisiblePosition <= 999) {
					visibleCountText = String.valueOf(lastVisiblePosition);
				} else {
					lastVisiblePosition = lastVisiblePosition / 1000;
					visibleCountText = String.valueOf(lastVisiblePosition) + "k";
				}
				if (totalCount <= 999) {
					totalCountText = String.valueOf(totalCount);
				} else {
					totalCountText = String.valueOf(totalCount / 1000) + "k";
				}
				
				goTopImage.setText1(visibleCountText);
				goTopImage.setText2(totalCountText);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// On release the plain arrow returns and both counters are hidden.
				goTopImage.setImgResourse(R.mipmap.icon_top);
				goTopImage.hideTexts();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * EventBus calls this on the main thread. It patches the first program whose id equals the
	 * event's video id, then pushes the whole list to the adapter; nothing changes until the
	 * adapter exists.
	 */
	public void onEventMainThread(ProgramInfoHolder infoHolder) {
		if (null != infoHolder) {
			switch (infoHolder.eventType) {
			case "updateLikeProgramInfo":
				ProgramInfoData programInfoData_like = infoHolder.programInfo;
				if (null != adapter && null != programList) {
					for (int i = 0; i < programList.size(); i++) {
						if (programList.get(i).getId() == programInfoData_like.getVideoId()) {
							programList.get(i).setLikeCount(programInfoData_like.getLikeCount());
							programList.get(i).setToggleLike(programInfoData_like.getToggleLike());
							// update GridView
							adapter.setItems(programList);
							break;
						}
					}
				}
				break;
			case "updatePayProgramInfo":
				ProgramInfoData programInfoData_pay = infoHolder.programInfo;
				if (null != adapter && null != programList) {
					for (int i = 0; i < programList.size(); i++) {
						if (programList.get(i).getId() == programInfoData_pay.getVideoId()) {
							// A matching program without charge entries is left unchanged.
							if (null == programList.get(i).getCharge()
									|| programList.get(i).getCharge().size() <= 0) {
								break;
							}
							// update dataList
							Charge charge = programList.get(i).getCharge().get(0);
							// Only the first charge entry is modified.
							charge.setFree(2);
							// update GridView
							adapter.setItems(programList);
							break;
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering, clearing the handler and cancelling the tagged request stop late events
		// or responses from reaching this destroyed screen.
		super.onDestroy();
		
		if (volumePlay != null) {
			volumePlay.release();
		}
		EventBus.getDefault().unregister(this);
		if (handler != null) {
			handler.removeAllCallbacks();
			handler = null;
		}
		
		RetrofitClient.getInstance().cancel(requestTag);
	}

	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Once onDestroy has nulled handler, a late message is consumed without action, and
			// the network callbacks drop their results the same way.
			if (handler == null) {
				return true;
			}
			
			switch (msg.what) {
			case 312:
				loadPrograms();
				break;
			case 313: {
				// 299 is posted before parsing, so the refresh indicator closes even when the
				// response is rejected.
				handler.sendEmptyMessage(299);
				String response = (String) msg.obj;
				boolean dataOk = appendPrograms(response);
				if (dataOk) {
					refreshAdapter();
				}
				break;
			}
			case 299:
				contentGrid.onRefreshComplete();
				break;
			}
			return false;
		}
	};
	
	/**
	 * Returns true only when a response with return code "0" and at least one item has been
	 * appended. An empty list only shows the no-more labels, and an unparseable or non-zero
	 * response changes nothing.
	 */
	private boolean appendPrograms(String response) {
		if (!StringUtil.isEmpty(response)) {
			ProgramDatas programDatas = JsonParser.parseProgramDatas(response);

			// deal JSON data is abnormal
			if (programDatas == null || !"0".equals(programDatas.getReturnCode())) {
				return false;
			}
			if (programDatas != null && programDatas.getList() != null
					&& programDatas.getList().size() > 0) {

				// update total counts
				if (totalCount == 0) {
					// Taken once, from the first non-empty page; totals sent with later pages are
					// ignored.
					totalCount = programDatas.getTotalNum();
				}

				programList.addAll(programDatas.getList());

				// all data have been load,no more resource text show
				if (programList.size() == totalCount) {
					showNoMoreLabels();
				}
				return true;
			} else if (programDatas != null && programDatas.getList() != null && programDatas.getList().size() == 0) {
				showNoMoreLabels();
			}
		}
		return false;
	}
	
	private void refreshAdapter() {
		// The adapter is created on the first successful page and reused afterwards.
		if (adapter == null) {
			adapter = new PullToRefreshProgramGridAdapter(TopicSecondActivity.this, programList, contentGrid);
			contentGrid.setAdapter(adapter);
		} else {
			adapter.setItems(programList);
		}
		
		String storyCount = totalCount + getResources().getString(R.string.enu_story);
		storyCountText.setText(storyCount);
		// get scroll threshold
		GridView actualGridView = contentGrid.getRefreshableView();
		// Item height times the rows in one 20-item page; with 3 columns, 20/3 = 6 rows by integer
		// division, so 250 px items give 1500 px.
		scrollThreshold = CommonUtil.getGridItemHeight(getApplicationContext(), actualGridView) * (20 / actualGridView.getNumColumns());
	}
}
