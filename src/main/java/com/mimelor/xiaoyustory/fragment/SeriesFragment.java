/*
 * Shows the episode list of a series on the pay-series screen and turns each episode into a
 * program that can be played, downloaded or commented on. The public fields programInfo,
 * detailInfo and seriesList must be set before loadData runs. loadData posts message 111, and its
 * handler builds or refreshes the grid adapter. The series' free value decides which buttons and
 * taps are allowed. Playback turns every episode into a queue through buildProgramInfo, stores the
 * queue in ProApplication, binds the host's audio service and opens the player for request code 6.
 * Downloads pass through a storage-permission request on API 23 and later, then go into the
 * download database and DownloadManager.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.adapter.SeriesListAdapter;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.Mediacontents;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.SeriesList;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramHistoryDatabase;
import com.mimelor.xiaoyustory.message.MessageActivity;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.ScrollGridView;
import com.mimelor.xiaoyustory.widget.VolumeView;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Several paths cast getContext() or getActivity() to PaySeriesActivity to bind the audio service,
 * reach its messengers and set its audioPlaying flag, so the host must be that activity.
 */
public class SeriesFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,ApkConfig,
		SeriesListAdapter.OnSeriesClickListener {
	public static final String TAG = "j";
	public RelativeLayout compilationPlayLayout = null;// 普通专辑播放布局
	public LinearLayout downloadLayout = null;
	private android.widget.ImageView playAllButton = null;// 播放按钮
	private android.widget.ImageView collectButton = null;// 收藏按钮
	private android.widget.ImageView downloadAllButton = null;// 下载按钮
	private ScrollGridView seriesGridView = null;// 系列列表
	public SeriesListAdapter seriesAdapter = null;// 系列列表
	public List<SeriesList> seriesList = null;// 系列列表数据
	public DetailInfoDatas detailInfo = null;// 详情数据信息
	public ProgramInfoData programInfo = null;// 选中节目信息
	/**
	 * Last playing state passed to setPlayingState; playSeries reads it to decide whether
	 * reopening the current episode keeps it playing.
	 */
	private boolean isPlaying = false;
	private boolean playAllPending = false;
	/**
	 * Set by the download-all button so that the permission callback runs downloadAll instead of
	 * the single-episode path; that callback clears it.
	 */
	private boolean downloadAllPending = false;
	private int unusedCount = 0;
	/**
	 * Time in milliseconds of the last accepted grid tap, used by the debounce in onItemClick.
	 */
	private long lastClickTime = 0l;
	/**
	 * Both databases are opened by openDatabases, and click paths reopen them while they are still
	 * null.
	 */
	private ProgramHistoryDatabase collectionDb = null;
	private DownloadDatabase downloadDb = null;
	/**
	 * Episode handed from onDownloadClick or downloadAll to saveAndDownload; it must survive the
	 * asynchronous permission request.
	 */
	private SeriesList pendingDownloadSeries = null;
	/**
	 * Created in loadData; the handler callback ignores messages while this is null, and
	 * onHiddenChanged posts only once it exists.
	 */
	public SafeHandler messageSender = null;
	/**
	 * Set after a purchase result so the list is rebuilt the next time this fragment is shown.
	 */
	public boolean needsRefresh = false;

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_content;
	}

	@Override
	protected final void loadData() {
		super.loadData();
		// The handler must exist before 111 is posted here or later from onHiddenChanged.
		messageSender = new SafeHandler(this.handlerCallback);
		if (null != programInfo) {

			// Free value 1 hides the whole play/collect/download row; any other value shows it,
			// and value 3 then hides only the download part.
			if (programInfo.getFree() == 1) {
				compilationPlayLayout.setVisibility(View.GONE);
			} else {
				compilationPlayLayout.setVisibility(View.VISIBLE);
				if (programInfo.getFree() == 3) {
					downloadLayout.setVisibility(View.GONE);
				}
			}
			// The list is only filled when programInfo is present, and the handler also needs
			// detailInfo before it builds anything.
			messageSender.sendEmptyMessage(111);
		}

		seriesGridView.setOnItemClickListener(this);

	}

	@Override
	protected final void initViews() {
		super.initViews();
		compilationPlayLayout = (RelativeLayout) rootView
				.findViewById(R.id.ll_compilation_play);
		downloadLayout = (LinearLayout) rootView
				.findViewById(R.id.collection_download_layout);
		playAllButton = (ImageView) rootView
				.findViewById(R.id.iv_compilation_play_all);
		collectButton = (ImageView) rootView
				.findViewById(R.id.iv_collection_compilation);
		downloadAllButton = (ImageView) rootView
				.findViewById(R.id.iv_download_all);
		seriesGridView = (ScrollGridView) rootView
				.findViewById(R.id.series_refresh_gridView);

		// The series itself is marked parentIsSeries 0 here, while the entries built for its
		// episodes get 1.
		if (programInfo != null){
			programInfo.setParentIsSeries(0);
			openDatabases(programInfo.getParentName());
		}
		// collectionDb is only open when programInfo was present; the icon shows whether the
		// series id is already collected.
		if (collectionDb != null) {
			boolean has = collectionDb.hasVideo(programInfo.getVideoId());
			if (has) {
				collectButton
						.setImageResource(R.mipmap.icon_download_collect);
			}else{
				collectButton.setImageResource(R.mipmap.icon_collect_normal);
			}
		}
	}

	@Override
	protected final void initListeners() {
		super.initListeners();
		playAllButton.setOnClickListener(this);
		collectButton.setOnClickListener(this);
		downloadAllButton.setOnClickListener(this);
	}

	private void openDatabases(String programName) {
		IndexDB indexDB = new IndexDB(getActivity());
		// The collection database name is per user ("StoryCollection" followed by the stored
		// userId), and downloads share one "AudioDownloads" database; both branches open the same
		// two names.
		String userId = indexDB.getValue("userId");
		if (getResources().getString(R.string.story).equals(programName)) {
			collectionDb = new ProgramHistoryDatabase(getActivity(),
					"StoryCollection" + userId);
			downloadDb = new DownloadDatabase(getActivity(),
					"AudioDownloads");
		} else {
			collectionDb = new ProgramHistoryDatabase(getActivity(),
					"StoryCollection" + userId);
			downloadDb = new DownloadDatabase(getActivity(),
					"AudioDownloads");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_compilation_play_all:// 播放全部
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				// Every episode becomes a queue entry starting at index 0, and entries for which
				// buildProgramInfo returns null are skipped.
				if (seriesList != null && seriesList.size() > 0) {
					// Set while one play-all is being queued and cleared once it is done, so
					// later presses on this fragment queue playback again.
					if (!playAllPending) {
						playAllPending = true;
						List<ProgramInfoData> playQueue = new ArrayList<>();
						for (int i = 0; i < seriesList.size(); i++) {
							ProgramInfoData psd = buildProgramInfo(seriesList
									.get(i));
							if (psd != null) {
								playQueue.add(psd);
							}
						}
						if (playQueue.size() > 0) {
							ProApplication papp = ProApplication.getInstance();
							papp.selectedIndex = 0;
							papp.pageIndex = 0;
							papp.programList = playQueue;
							// The cached program map is dropped once it holds more than 100
							// entries, so it does not keep growing across queues.
							if (papp.getProgramMap() != null
									&& papp.getProgramMap().size() > 100) {
								papp.programMap = null;
							}
							((PaySeriesActivity) getContext())
									.bindAudioService();
							EventBus.getDefault().post(
									new ProgramInfoHolder(
											"startAudioPlayerService"));
							PaySeriesActivity activity = (PaySeriesActivity) getContext();
							// If the host has no service messenger yet, message 132 is not sent on
							// this press; the queue stays stored in ProApplication.
							if (activity.serviceMessenger != null) {
								Message rsg = Message.obtain();
								rsg.replyTo = activity.clientMessenger;
								rsg.what = 132;
								try {
									activity.serviceMessenger.send(rsg);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
						playAllPending = false;
					}
				}
			} else {
				toast.show(R.string.network_invalid);
			}
			// The analytics event is tracked whether or not the network was available.
			AnalyticsUtil.trackEvent(getActivity(),
					"story_series_play_all_event_id",
					getResources().getString(R.string.series_ui),
					getResources().getString(R.string.play_all));
			break;
		case R.id.iv_collection_compilation:
			// Returning here also skips the analytics event below.
			if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
				return;
			}
			// Reopened here because initViews opens the databases only when programInfo was
			// already set at that time.
			if (collectionDb == null) {
				openDatabases(programInfo.getParentName());
			}
			// Toggles the collection: a present id is deleted, a missing one is inserted as the
			// whole series programInfo.
			boolean has = collectionDb.hasVideo(programInfo.getVideoId());
			if (has) {
				collectionDb.deleteVideo(programInfo.getVideoId());
				collectButton
						.setImageResource(R.mipmap.icon_collect_normal);
				toast.show(getResources().getString(
						R.string.cancel_collection));
			} else {
				collectButton
						.setImageResource(R.mipmap.icon_download_collect);
				collectionDb.insertProgram(programInfo);
				toast.show(getResources().getString(
						R.string.collection_success));
			}
			AnalyticsUtil.trackEvent(getActivity(),
					"story_series_collection_all_event_id",
					getResources().getString(R.string.series_ui),
					getResources().getString(R.string.collection));
			break;
		case R.id.iv_download_all:
			if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
				return;
			}
			if (downloadDb == null) {
				openDatabases(programInfo.getParentName());
			}
			// Only free value 1 is refused here; onDownloadClick refuses value 3 as well.
			if (programInfo.getFree() == 1) {
				CustomToast.getInstance(getActivity()).show(R.string.pay_download);
			} else {
				// Proceeds only when UsageLimitUtil.checkMobileNet returns true; on API 23 and
				// later the work moves into the permission callback, which reads
				// downloadAllPending to pick the path.
				if (UsageLimitUtil.checkMobileNet(getActivity())) {
					downloadAllPending = true;
					if (downloadDb == null) {
						downloadDb = new DownloadDatabase(getActivity(),
								"AudioDownloads");
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestStoragePermission();
					} else {
						downloadAll();
					}
				}
			}
			AnalyticsUtil.trackEvent(getActivity(),
					"story_series_download_all_event_id",
					getResources().getString(R.string.series_ui),
					getResources().getString(R.string.download_all));
			break;
		default:
			break;
		}
	}

	/**
	 * Parent and compilation fields come from the series programInfo, which must be non-null, and
	 * episode fields come from the SeriesList item; type 2 and parentIsSeries 1 are set on every
	 * entry.
	 */
	private ProgramInfoData buildProgramInfo(SeriesList series) {
		if (series == null) {
			return null;
		}
		ProgramInfoData psd = new ProgramInfoData();

		psd.setParentId(programInfo.getParentId());
		psd.setParentName(programInfo.getParentName());
		psd.setParentImageUrl(programInfo.getParentImageUrl());

		psd.setVideoId(series.getId());
		psd.setVideoName(series.getName());
		// An episode without its own image falls back to the series cover.
		if (StringUtil.isEmpty(series.getImage())) {
			psd.setVideoImageUrl(programInfo.getVideoImageUrl());
		} else {
			psd.setVideoImageUrl(series.getImage());
		}
		psd.setCompilationId(programInfo.getVideoId());
		psd.setCompilationName(programInfo.getVideoName());
		psd.setCompilationImage(programInfo.getVideoImageUrl());
		psd.setRecommendImgUrl(programInfo.getRecommendImgUrl());

		psd.setType(2);

		psd.setParentIsSeries(1);
		psd.setMediaType(series.getMediaType());
		psd.setTerminalStateUrl(series.getTerminalStateUrl());
		psd.setDuration(series.getDuration());
		psd.setPlayCount(series.getPlaycount());
		psd.setDetailUrl(programInfo.getDetailUrl());// 系列列表使用专辑url
		psd.setLookatthetime(series.getLookatthetime());
		psd.setIsListener(series.getIsListener());
		psd.setManuscriptUrl(series.getManuscriptUrl());
		psd.setLikeCount(series.getLikeCount());
		psd.setToggleLike(series.getToggleLike());

		// When detailInfo has charge entries, the first entry decides the price: a valid free
		// trial forces free 0 and price 0 but keeps its product id. Without charge entries, the
		// series' own free value, product id and price are copied.
		if (null != detailInfo && null != detailInfo.getCharge()
				&& detailInfo.getCharge().size() > 0) {
			if (AppHelper.isFreeTrialValid(detailInfo.getCharge())) {// 免费试听
				psd.setFree(0);
				psd.setProductid(detailInfo.getCharge().get(0).getProductid());
				psd.setProductprice(0);
			} else {
				psd.setFree(detailInfo.getCharge().get(0).getFree());
				psd.setProductid(detailInfo.getCharge().get(0).getProductid());
				psd.setProductprice(detailInfo.getCharge().get(0)
						.getProductprice());
			}
		} else {
			if (programInfo != null) {
				psd.setFree(programInfo.getFree());
				psd.setProductid(programInfo.getProductid());
				psd.setProductprice(programInfo.getProductprice());
			}
		}

		List<Mediacontents> medias = series.getMediacontents();
		// Only the first media entry with a non-empty play URL is used; for example, a name "Part
		// 1/2" gives the path external storage plus /XiaoyuStoryApp/Download/Part 1_2.mp3. With no
		// such entry, the download URL and file path stay unset.
		if (medias != null && medias.size() > 0) {
			for (int i = 0; i < medias.size(); i++) {
				if (!StringUtil.isEmpty(medias.get(i).getPlayurl())) {
					psd.setDownloadUrl(medias.get(i).getPlayurl());
					psd.setFilePath(CommonUtil.getExternalStoragePath()
							+ "/XiaoyuStoryApp/Download/" + toFileName(psd.getVideoName())
							+ ".mp3");
					break;
				}
			}
		}

		return psd;
	}

	/**
	 * Both slash kinds become underscores so a title cannot add path segments; null stays null.
	 */
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A refresh deferred by onActivityResult runs here; needsRefresh is cleared first so it
		// runs only once per purchase.
		if (hidden == false) {
			if (messageSender != null && needsRefresh == true) {
				needsRefresh = false;
				messageSender.sendEmptyMessage(111);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		long currentTime = System.currentTimeMillis();
		// For example, after an accepted tap at 1000 ms, a tap at 1300 ms is dropped.
		// lastClickTime changes only on accepted taps, so 1500 ms is accepted.
		if (currentTime - lastClickTime < 400) {
			// ignore clicks within 400 ms of the previous one
			return;
		}
		lastClickTime = currentTime;
		// Free values 0, 2 and 3 play any episode; value 1 plays only episodes whose isListener is
		// 0 and shows a toast for the others; any other value does nothing.
		if (programInfo.getFree() == 2 || programInfo.getFree() == 0
				|| programInfo.getFree() == 3) {
			playSeries(seriesList, seriesList.get(position), position);
		} else if (programInfo.getFree() == 1) {
			if (seriesList.get(position).getIsListener() == 0) {
				playSeries(seriesList, seriesList.get(position), position);
			} else {
				toast.show(R.string.pay_listener);
			}
		}
	}

	@Override
	public final void onDownloadClick(SeriesList series) {
		if (!CommonUtil.checkNetworkAndLogin(getActivity(), getActivity())) {
			return;
		}
		// Values 1 and 3 both refuse single downloads, each with its own message.
		if (programInfo.getFree() == 1 || programInfo.getFree() == 3) {
			if (programInfo.getFree() == 1) {
				toast.show(R.string.pay_download);
			} else if (programInfo.getFree() == 3) {
				toast.show(R.string.listen_card_not_download);
			}
			return;
		}
		if (UsageLimitUtil.checkMobileNet(getActivity())) {
			if (downloadDb == null) {
				downloadDb = new DownloadDatabase(getActivity(),
						"AudioDownloads");
			}
			// Episodes already in the download database only get a toast. Otherwise the episode is
			// parked in pendingDownloadSeries so that saveAndDownload knows which one to fetch,
			// whether it is called directly or from the permission callback.
			if (!downloadDb.hasVideo(series.getId())) {
				pendingDownloadSeries = series;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestStoragePermission();
				} else {
					saveAndDownload();
				}
				int packedId = pendingDownloadSeries.getId();
				// The adapter marks this episode as downloading as soon as the request is issued,
				// before any permission result.
				seriesAdapter.isSingleDownload = true;
				seriesAdapter.downloadVideoId = packedId;
				seriesAdapter.notifyDataSetChanged();
			} else {
				toast.show(R.string.download_exist);
			}
		}
	}

	@Override
	public final void onContentCountClick(SeriesList series) {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			toast.show(R.string.network_invalid);
			return;
		}
		// The comment screen receives the episode built the same way as for playback.
		ProgramInfoData psd = buildProgramInfo(series);
		Intent intent = new Intent(getActivity(), MessageActivity.class);
		intent.putExtra("cur_program_Info_Data", psd);
		intent.putExtra("program_type", 0);
		intent.putExtra("message_softinput_type", 0);
		startActivity(intent);
	}

	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			// While messageSender is null, messages are consumed without any action.
			if (messageSender == null) {
				return true;
			}
			switch (msg.what) {
			case 111:
				if (detailInfo != null) {
					// The first 111 creates the adapter, makes this fragment its click listener
					// and sends 144 to the service with clientMessenger as replyTo; later 111
					// messages only push the current list and free value.
					if (seriesAdapter == null) {
						seriesAdapter = new SeriesListAdapter(getActivity(),
								seriesList, programInfo.getFree());
						seriesGridView.setAdapter(seriesAdapter);
						seriesAdapter.listener = SeriesFragment.this;
						PaySeriesActivity activity = (PaySeriesActivity) getContext();
						if (activity.serviceMessenger != null) {
							Message rsg = Message.obtain();
							rsg.replyTo = activity.clientMessenger;
							rsg.what = 144;
							try {
								activity.serviceMessenger.send(rsg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					} else {
						seriesAdapter
								.updateData(seriesList, programInfo.getFree());
						seriesAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
			// Returning false lets Handler.handleMessage run after this callback as well.
			return false;
		}
	};

	private void downloadAll() {
		// Queues a download for each episode not yet in the database, with one toast per existing
		// episode, then flags the adapter as all downloaded; pendingDownloadSeries ends up holding
		// the last queued episode.
		if (seriesList != null && seriesList.size() > 0) {
			for (int i = 0; i < seriesList.size(); i++) {
				if (!downloadDb.hasVideo(seriesList.get(i).getId())) {
					pendingDownloadSeries = seriesList.get(i);
					saveAndDownload();
				} else {
					toast.show(R.string.download_exist);
				}
			}
			seriesAdapter.allDownloaded = true;
			seriesAdapter.notifyDataSetChanged();
		}
	}

	private void saveAndDownload() {
		// The episode is recorded in the download database before DownloadManager starts;
		// pendingDownloadSeries and downloadDb must already be set.
		ProgramInfoData psd = buildProgramInfo(pendingDownloadSeries);
		downloadDb.insertProgram(psd);
		toast.show(R.string.download_success);
		DownloadManager.startDownload(getActivity(), psd);
	}

	private void requestStoragePermission() {
		PermissionRequest permission = PermissionRequest.create(getActivity());
		permission.rationaleHandler = new RationaleHandler() {
			@Override
			public void showRationale(final PermissionActivity activity) {
				PermissionDialog dialog = new PermissionDialog(activity);
				dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
				dialog.show();
				// Cancelling the rationale dialog reports a denial to the permission activity.
				dialog.cancelCallback = new PermissionDialog.CancelCallback() {
					@Override
					public void onCancel() {
						activity.notifyDenied();
					}
				};
			}
		};
		permission.addPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
				.request(new PermissionResultCallback() {
					@Override
					public void onSuccess() {
						// downloadAllPending selects the whole-list path and is cleared; otherwise
						// the single episode in pendingDownloadSeries is saved.
						if (downloadAllPending) {
							downloadAllPending = false;
							downloadAll();
						} else {
							saveAndDownload();
						}
					}

					@Override
					public void onFailure() {
						toast.show(R.string.permission_message_permission_failed);
					}
				});
	}

	public final void setPlayingState(boolean playing,
			ProgramInfoData playingProgram) {
		// A null program clears the highlight using id 0. Otherwise the adapter marks that id, and
		// if the matching row is on screen, its VolumeView is redrawn.
		if (null != playingProgram) {
			isPlaying = playing;
			seriesAdapter.setPlaying(playingProgram.getVideoId(), playing);
			seriesAdapter.notifyDataSetChanged();

			/** 刷新音浪语音 **/
			int seriesId = playingProgram.getVideoId();
			int index = -1;
			if (seriesList != null && seriesList.size() > 0) {
				for (int i = 0; i < seriesList.size(); i++) {
					if (seriesList.get(i).getId() == seriesId) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					return;
				}
				// Grid children are counted from the first visible row: with the first visible row
				// at 4 and index 6, child 2 holds the view.
				if (index >= seriesGridView.getFirstVisiblePosition()
						&& index <= seriesGridView.getLastVisiblePosition()) {
					VolumeView volumeView = (VolumeView) seriesGridView
							.getChildAt(
									index - seriesGridView.getFirstVisiblePosition())
							.findViewById(R.id.iv_compilation_play_view);
					volumeView.postInvalidate();
				}

			}
		} else {
			isPlaying = false;
			seriesAdapter.setPlaying(0, false);
			seriesAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public final void playSeries(List<SeriesList> series, SeriesList program,
			int selectedPosition) {
		// Returns early unless selectedPosition is below the list size.
		if (series == null || (series != null && series.size() <= selectedPosition)) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// enterToPley is true only when the audio service is running, its playing program is this
		// episode and isPlaying is set; if the service runs but reports no program, the key is
		// left out.
		if (ServiceUtil.isServiceRunning(getActivity(),
				"com.mimelor.xiaoyustory.service.AudioPlayerService")) {
			ProgramInfoData playingProgram = PaySeriesActivity.getPlayingProgram();
			if (playingProgram != null) {
				if (program.getId() == playingProgram.getVideoId()) {
					if (isPlaying) {
						bundle.putBoolean("enterToPley", true);
					} else {
						bundle.putBoolean("enterToPley", false);
					}
				} else {
					bundle.putBoolean("enterToPley", false);
				}
			}
		} else {
			bundle.putBoolean("enterToPley", false);
		}
		((PaySeriesActivity) getContext()).bindAudioService();
		EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));

		// The whole list is queued, with the tapped episode as the starting index.
		setPlayQueue(series, selectedPosition);
		intent.setClass(getActivity(), AudioPlayerActivity.class);
		bundle.putSerializable("payVideoInfoDataKey",
				programInfo);
		bundle.putBoolean("fromPayDetailActivityKey", true);
		// The player receives the series programInfo rather than the episode, and free value 1
		// asks it to show the pay layout.
		if (programInfo.getFree() == 1) {
			bundle.putBoolean("isShowPayLayoutKey", true);
		} else {
			bundle.putBoolean("isShowPayLayoutKey", false);
		}

		intent.putExtras(bundle);
		((PaySeriesActivity) getActivity()).audioPlaying = true;
		// Request code 6 is matched in onActivityResult.
		startActivityForResult(intent, 6);
		getActivity().overridePendingTransition(R.anim.translate_in_right,
				R.anim.translate_out_left);
	}

	private void setPlayQueue(List<SeriesList> series, int position) {
		// Builds the queue from every episode and stores position as both selectedIndex and
		// pageIndex in ProApplication.
		if (series == null || (series != null && series.size() < position)) {
			return;
		}
		List<ProgramInfoData> playQueue = new ArrayList<>();
		for (int i = 0; i < series.size(); i++) {
			if (series.size() > i) {
				ProgramInfoData psd = buildProgramInfo(series.get(i));
				if (psd != null) {
					playQueue.add(psd);
				}
			}
		}
		if (playQueue.size() > 0) {
			ProApplication papp = ProApplication.getInstance();
			papp.selectedIndex = position;
			papp.pageIndex = position;
			papp.programList = playQueue;
			if (papp.getProgramMap() != null
					&& papp.getProgramMap().size() > 100) {
				papp.programMap = null;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2 from the player marks the series and its first charge entry as free 2 and
		// refreshes the host's paid state. The list rebuild waits for needsRefresh to be consumed
		// in onHiddenChanged.
		if (requestCode == 6) {
			if (resultCode == 2) {
				((PaySeriesActivity) getActivity()).audioPlaying = false;
				if (programInfo != null) {
					programInfo.setFree(2);
					needsRefresh = true;
					if (null != detailInfo
							&& null != detailInfo.getCharge()
							&& detailInfo.getCharge().size() > 0) {
						detailInfo.getCharge().get(0).setFree(2);
					}
					if (getContext() != null) {
						((PaySeriesActivity) getContext())
								.refreshPaidState();

					}
				}
			}
		}
	}
}
