/*
 * Runs program media downloads in a background service. onCreate builds a netroid request queue
 * and a single-task downloader on the static FileDownloader.instance. onStartCommand reads a
 * ProgramInfoData extra and uses the intent flags to start, pause, resume or discard a task, and
 * fetchPlayUrl asks a server for a play URL when none is known. Each task's callback writes
 * finish, pause and size state into the DownloadDatabase for media type 1 rows and posts
 * DownloadEvent objects on the default EventBus. onDestroy stops the queue, discards queued tasks
 * and clears the shared instance's fields.
 */
package com.mimelor.xiaoyustory.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.common.commontool.util.FileUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.TerminalInfoDatas;
import com.mimelor.xiaoyustory.download.DownloadEvent;
import com.mimelor.xiaoyustory.download.FileDownloader;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.vincestyling.netroid.NetroidError;
import com.vincestyling.netroid.CacheDispatcher;
import com.vincestyling.netroid.toolbox.FileDownloader.DownloadController;
import com.vincestyling.netroid.stack.HttpStack;
import com.vincestyling.netroid.NetworkDispatcher;
import com.vincestyling.netroid.RequestQueue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service implements ApkConfig {

	public static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Store named AudioDownloads; callbacks update only rows it already holds, checked with
	 * hasVideo.
	 */
	private DownloadDatabase localDb = null;
	private com.vincestyling.netroid.toolbox.FileDownloader fileDownloader = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each service creation installs a fresh shared instance with no cache, and other code
		// reaches the queue and downloader through this static.
		FileDownloader.instance = new FileDownloader();
		FileDownloader.instance.cache = null;
		// API level 9 and above use HurlStack and older devices HttpClientStack, with the same
		// string argument for both.
		HttpStack httpStack = Build.VERSION.SDK_INT >= 9
				? new com.vincestyling.netroid.stack.HurlStack("netroid_sample")
				: new com.vincestyling.netroid.stack.HttpClientStack("netroid_sample");
		FileDownloader.instance.network = new com.vincestyling.netroid.toolbox.BasicNetwork(httpStack, "UTF-8");
		FileDownloader.instance.requestQueue = new RequestQueue(FileDownloader.instance.network);
		// stop the queue, then start its dispatcher threads
		RequestQueue requestQueue = FileDownloader.instance.requestQueue;
		requestQueue.stop();
		requestQueue.cacheDispatcher = new CacheDispatcher(requestQueue.cacheQueue, requestQueue.networkQueue, requestQueue.cache, requestQueue.delivery);
		requestQueue.cacheDispatcher.start();
		// One NetworkDispatcher is created and started per slot of the dispatchers array, so the
		// array length sets the number of network threads.
		for (int index = 0; index < requestQueue.dispatchers.length; index++) {
			NetworkDispatcher dispatcher = new NetworkDispatcher(requestQueue.networkQueue, requestQueue.network, requestQueue.cache, requestQueue.delivery);
			requestQueue.dispatchers[index] = dispatcher;
			dispatcher.start();
		}
		if (FileDownloader.instance.requestQueue == null) {
			throw new IllegalStateException("RequestQueue not initialized");
		}
		// The downloader is built on the queue just started, and every command below reaches tasks
		// only through it.
		FileDownloader.instance.downloader = new FileDownloader.SingleTaskDownloader(FileDownloader.instance.requestQueue);
		if (FileDownloader.instance.downloader == null) {
			throw new IllegalStateException("FileDownloader not initialized");
		}
		fileDownloader = FileDownloader.instance.downloader;
		localDb = new DownloadDatabase(this, "AudioDownloads");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without a download_data extra, skips every command and just
		// returns the default result.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		ProgramInfoData programInfoData = (ProgramInfoData) intent.getSerializableExtra("download_data");
		if (programInfoData == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// The label lets the inner status switch leave the whole command switch.
		commands:
		switch (intent.getFlags()) {
		// Flag 150 downloads from the known play URL, or resolves one first when it is empty.
		case 150: {
			if (!TextUtils.isEmpty(programInfoData.getPlayUrl())) {
				startDownload(programInfoData);
			} else {
				fetchPlayUrl(programInfoData);
			}
			break;
		}
		// Flag 151 finds the task by file path and video id, and nothing happens when no task
		// matches.
		case 151: {
			DownloadController task = fileDownloader.find(programInfoData.getFilePath(), programInfoData.getVideoId());
			if (task != null) {
				// only tasks in state 0 or 1 move to state 2; a running request is cancelled first
				switch (task.status) {
				case 0:
					break;
				case 1:
					task.request.cancelled = true;
					break;
				default:
					// Any other status leaves the task alone and also skips schedule().
					break commands;
				}
				task.status = 2;
				fileDownloader.schedule();
			}
			break;
		}
		// Flag 152 resumes a known task; otherwise it adds a new one, passing the play URL as is
		// without the encoding startDownload applies, or resolves the URL when it is empty.
		case 152: {
			DownloadController task = fileDownloader.find(programInfoData.getFilePath(), programInfoData.getVideoId());
			if (task != null) {
				task.resume();
			} else {
				if (!TextUtils.isEmpty(programInfoData.getPlayUrl())) {
					fileDownloader.add(new File(programInfoData.getFilePath()),
							programInfoData.getPlayUrl(),
							"",
							programInfoData.getVideoId(),
							createDownloadCallback(programInfoData));
				} else {
					fetchPlayUrl(programInfoData);
				}
			}
			break;
		}
		// Flag 153 discards a matching task and ignores unknown ones.
		case 153: {
			DownloadController task = fileDownloader.find(programInfoData.getFilePath(), programInfoData.getVideoId());
			if (task != null) {
				task.discard();
			}
			break;
		}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Asks the program's terminal-state URL for play data. On success it picks a URL, starts the
	 * download and saves lyrics; on error it marks the program finished with -1 and posts event 4.
	 */
	private void fetchPlayUrl(final ProgramInfoData programInfoData) {
		String playUrl = CommonUtil.appendParam(programInfoData.getTerminalStateUrl(), "usertoken=%1$s&mid=%2$d&isLookAt=1&type=AndroidMobile");
		// format puts a literal %s in the usertoken slot and 0 in mid, so usertoken=%1$s&mid=%2$d
		// becomes usertoken=%s&mid=0 before formatWithConfig receives it.
		playUrl = String.format(playUrl, "%s", 0);
		playUrl = CommonUtil.formatWithConfig(playUrl);
		// An empty result stops here, with no request, no event and no download.
		if (TextUtils.isEmpty(playUrl)) return;

		new HttpRequest.Builder().url(playUrl).build().get(TerminalInfoDatas.class, new Listener() {
			@Override
			public void onSuccess(Object object) {
				super.onSuccess(object);
				TerminalInfoDatas terminalInfoDatas = (TerminalInfoDatas) object;
				// A null body or an empty urlobj list leaves the program untouched and posts no
				// event.
				if (terminalInfoDatas != null && terminalInfoDatas.getUrlobj() != null && terminalInfoDatas.getUrlobj().size() > 0) {
					String playUrl = null;
					String oldPlayUrl = terminalInfoDatas.getUrlobj().get(0).getOldplayUrl();
					// The first entry's old URL is used only when it is non-empty and ends in
					// .mp3. For example, an old a.mp3 is kept, while an old a.m3u8 falls back to
					// getPlayUrl().
					if (StringUtil.isEmpty(oldPlayUrl) || !oldPlayUrl.endsWith(".mp3")) {
						playUrl = terminalInfoDatas.getUrlobj().get(0).getPlayUrl();
					} else {
						playUrl = oldPlayUrl;
					}
					programInfoData.setPlayUrl(playUrl);

					startDownload(programInfoData);

					// Lyrics are saved after the download is queued, keyed by video id.
					if (localDb != null) {
						localDb.setLrcContent(terminalInfoDatas.getLyricsContent(), programInfoData.getVideoId());
					}
				}
			}

			@Override
			public void onError(Throwable throwable) {
				super.onError(throwable);
				programInfoData.setIsFinish(-1);
				de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(4, programInfoData));
			}
		});
	}

	/**
	 * Resumes an existing task for the same file path and video id; otherwise it queues a new task
	 * when a play URL is set. An empty URL does nothing.
	 */
	private void startDownload(ProgramInfoData programInfoData) {
		DownloadController task = fileDownloader.find(programInfoData.getFilePath(), programInfoData.getVideoId());
		if (task != null) {
			task.resume();
		} else if (!StringUtil.isEmpty(programInfoData.getPlayUrl())) {
			String url = programInfoData.getPlayUrl();
			boolean outcome = false;
			if (url != null) {
				// One character from this range anywhere in the URL switches to full encoding with
				// encodeUrl. Otherwise only spaces are handled, so "a b.mp3" goes through
				// encodeSpaces and a plain URL is left as is.
				Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
				Matcher matcher = pattern.matcher(url);
				if (matcher.find()) {
					outcome = true;
				}
			}
			if (outcome) {
				url = StringUtil.encodeUrl(url);
			} else if (url.contains(" ")) {
				url = StringUtil.encodeSpaces(url);
			}
			File destination = new File(programInfoData.getFilePath());
			fileDownloader.add(destination, url, "", programInfoData.getVideoId(), createDownloadCallback(programInfoData));
		}
	}

	/**
	 * Builds the per-task listener. Each callback reports on the EventBus with the same
	 * ProgramInfoData, and database writes happen only for media type 1 rows that hasVideo finds.
	 */
	private com.vincestyling.netroid.Listener<Void> createDownloadCallback(final ProgramInfoData programInfoData) {
		return new com.vincestyling.netroid.Listener<Void>() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			public void onSuccess(Void aVoid) {
				super.onSuccess(aVoid);
				if (programInfoData != null) {
					programInfoData.setIsFinish(1);
					if (programInfoData.getMediaType() == 1 && localDb != null) {
						if (localDb.hasVideo(programInfoData.getVideoId())) {
							localDb.setIsFinish(1, programInfoData.getVideoId());
						}
					}
					de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(2, programInfoData));
				}
			}

			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				if (programInfoData != null) {
					programInfoData.setIsFinish(-1);
					if (programInfoData.getMediaType() == 1 && localDb != null) {
						if (localDb.hasVideo(programInfoData.getVideoId())) {
							localDb.setIsFinish(-1, programInfoData.getVideoId());
						}
					}

					de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(4, programInfoData));
				}
			}

			@Override
			public void onProgressChange(long totalBytes, long progressBytes) {
				super.onProgressChange(totalBytes, progressBytes);
				// progressBytes 512 of totalBytes 2048 gives floor(25.0) = 25. With totalBytes 0
				// the float division yields NaN or Infinity, which the int cast turns into 0 or
				// Integer.MAX_VALUE.
				float progress = (int) Math.floor(progressBytes * 1.0f / totalBytes * 100.0f);
				de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(progress, programInfoData));
			}

			@Override
			public void onFileSize(long fileSize) {
				super.onFileSize(fileSize);
				if (programInfoData != null) {
					// A float holds whole byte counts exactly only up to 16777216, and the int
					// cast caps anything past Integer.MAX_VALUE at that value.
					int programSize = (int) Math.floor(fileSize * 1.0f);
					if (programInfoData.getMediaType() == 1) {
						if (localDb.hasVideo(programInfoData.getVideoId())) {
							localDb.setProgramSize(programSize, programInfoData.getVideoId());
							// Receiving a size also clears the row's pause flag.
							localDb.setIsPause(0, programInfoData.getVideoId());
						}
					}
					de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(0, programInfoData));
				}
			}

			@Override
			public void onCancel() {
				super.onCancel();
				if (programInfoData != null) {
					// For a stored media type 1 row, a partly written file whose finish state is
					// not -1 is marked paused. An empty file or a failed program gets event 4
					// instead.
					if (programInfoData.getMediaType() == 1) {
						if (localDb.hasVideo(programInfoData.getVideoId())) {
							if (FileUtil.getSize(programInfoData.getFilePath()) > 0) {
								if (programInfoData.getIsFinish() != -1) {
									localDb.setIsPause(1, programInfoData.getVideoId());
								} else {
									de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(4, programInfoData));
								}
							} else {
								de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(4, programInfoData));
							}
						}
					}
					// Event 1 is posted for every cancelled program, after any event 4.
					de.greenrobot.event.EventBus.getDefault().post(new DownloadEvent(1, programInfoData));
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The queue is stopped and dropped from the shared instance before the remaining tasks are
		// discarded.
		if (FileDownloader.instance.requestQueue != null) {
			FileDownloader.instance.requestQueue.stop();
			FileDownloader.instance.requestQueue = null;
		}
		if (FileDownloader.instance.downloader != null) {
			com.vincestyling.netroid.toolbox.FileDownloader downloader = FileDownloader.instance.downloader;
			// release every remaining task
			synchronized (downloader.taskQueue) {
				// The loop relies on discard removing the task from taskQueue; otherwise it would
				// never end. The lock keeps other threads from changing the list meanwhile.
				while (!downloader.taskQueue.isEmpty()) {
					downloader.taskQueue.get(0).discard();
				}
			}
			FileDownloader.instance.downloader = null;
		}
		// The fields are cleared on the shared instance itself, which stays in place until the
		// next onCreate replaces it.
		FileDownloader.instance.network = null;
		FileDownloader.instance.loader = null;
		FileDownloader.instance.cache = null;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Binding returns null, so callers drive this service only through start intents.
		return null;
	}
}
