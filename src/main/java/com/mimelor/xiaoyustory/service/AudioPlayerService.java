/*
 * Runs a background audio player that other screens drive through a Messenger: each client sends
 * numbered requests to ServiceHandler, which stores its reply Messenger and calls the play, pause,
 * seek, next and previous routines. The current item comes from the shared application object:
 * app.selectedIndex picks a list entry, and for a compilation app.pageIndex picks an episode from
 * app.programMap. startPlayingProgram plays a finished download or fetches a play address over
 * HTTP, and the results come back through messageHandler, which passes the address to
 * preparePlayUrl and MediaPlayer. onPrepared starts playback, a one-second Rx timer pushes
 * progress to the main client, and completion posts request 123 to move on. Positions and history
 * are saved in ProgramInfoCache stores named per user, and a foreground notification mirrors the
 * play state.
 */
package com.mimelor.xiaoyustory.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.common.commontool.NetworkType;
import com.common.commontool.util.AppUtils;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.common.commontool.widget.CustomToast;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.AudioPlayandLrcData;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.Mediacontents;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.SeriesList;
import com.mimelor.xiaoyustory.datas.TerminalInfoDatas;
import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramInfoCache;
import com.mimelor.xiaoyustory.message.data.MessageDatas;
import com.mimelor.xiaoyustory.message.data.MessageInfo;
import com.mimelor.xiaoyustory.notification.MusicNotification;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.facebook.fresco.helper.Phoenix;
import com.facebook.fresco.helper.listener.IResult;
import com.umeng.analytics.AnalyticsConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

/**
 * 音频播放服务
 */

public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, NetworkType.NetworkChangeListener, ApkConfig {
    /**
     * Request tag shared by the play-address and login calls, so cancelling TAG before a new play
     * request drops any earlier one still in flight; onDestroy cancels it too.
     */
    static final String TAG = AudioPlayerService.class.getSimpleName();

    /**
     * Handled in handlerCallback: once buffering ends or reaches 100 percent, the player is
     * restarted one second later and the main client is told buffering is over.
     */
    private final int MSG_DELAYED_RESUME = 777;
    /**
     * Posted 1.5 seconds after each start; if the player then reports playing at position 0, it is
     * paused, moved to 500 ms and started again.
     */
    private final int MSG_SEEK_CHECK = 888;
    /**
     * Handled in handlerCallback by calling startPlayingProgram again; login posts the same value
     * 999 after its round trip, so playback is retried with the new token.
     */
    private final int MSG_PLAY_NEXT = 999;

    /**
     * Shared state lives here rather than in the service: programList, programMap (episodes keyed
     * by compilation id), selectedIndex, pageIndex and selectedProgram. Every play, next and
     * previous path reads and writes these fields, so all clients see the same selection.
     */
    ProApplication app = null;

    /**
     * Used for the pay, no-network and end-of-list messages shown from the handlers.
     */
    private CustomToast toast = null;
    /**
     * Receives the results of the HTTP callbacks and the service's own timers, dispatched by what
     * code in handlerCallback. onDestroy sets it to null, and handlerCallback then returns early,
     * so late callbacks do nothing.
     */
    SafeHandler messageHandler = null;
    /**
     * Handles requests from clients and holds the service only through a WeakReference. The
     * service also posts its own numbered requests (119, 123, 134, 141, 153) to it to reuse the
     * same handling.
     */
    private ServiceHandler serviceHandler = null;

    /**
     * One player is reused for every track, and preparePlayUrl resets it before each new source.
     * onDestroy releases it and sets it to null, which is why almost every method checks it for
     * null first.
     */
    MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;

    /**
     * One-second interval on the Rx computation scheduler, built once in onCreate. It emits
     * nothing until startPlayback subscribes progressSubscription, and cancelProgressTimer
     * unsubscribes it.
     */
    private Observable progressTimer = null;
    private Subscriber progressSubscription = null;

    /**
     * Last known position in milliseconds. Throughout the class a value above zero means a track
     * has been started here: the pause, resume, seek, buffering and restart checks all test it.
     * startPlayback resets it to 0, and each progress tick refreshes it.
     */
    int playPosition = 0;

    /**
     * Built on serviceHandler in onCreate. onBind returns its binder, and the service also sends
     * 123 and 124 through it to itself to move to the next or previous item.
     */
    public Messenger serviceMessenger = null;
    /**
     * Main client's reply channel, registered by request 111 and cleared by request 152 with tag
     * 1. Only this client receives play state 117, progress 118, buffering 133, status 114, list
     * events 136/138/139, comments 140 and errors 126, and many steps are skipped while it is
     * null.
     */
    Messenger activityMessenger = null;
    /**
     * Each secondary client is registered by its own request code and cleared by 152. They receive
     * only the play state, as what 113 with arg1 1 or 0; the comment client also receives 128.
     */
    private Messenger commentMessenger = null;
    private Messenger detailMessenger = null;
    private Messenger lrcMessenger = null;
    private Messenger seriesMessenger = null;
    private Messenger programMessenger = null;
    private Messenger messageMessenger = null;
    private Messenger historyMessenger = null;
    private Messenger statusMessenger = null;

    /**
     * Category whose program list loadNextPrograms pages in. Request 135 sets it together with the
     * paging counters, and while it is null no further page can be requested.
     */
    private CategoryDatas categoryDatas = null;
    /**
     * When true, notifyProgramsComplete sends 136 after each page is handled. Request 137 sets it,
     * and so does onPrepared when the current item is the last in the list.
     */
    private boolean programsComplete = false;
    /**
     * Paging cursor: loadedCount is the next start offset and also counts entries the response
     * skipped, and paging stops once it reaches totalCount. Example: with 40 loaded and 57 in
     * total, the next request asks for start=40 and total=20.
     */
    private int loadedCount = 0;
    private int totalCount = 0;

    /**
     * Copied from the first list entry by request 135 and stamped onto every item appended from
     * later pages, so paged items carry the same parent.
     */
    private int parentId = 0;
    private String parentName = null;

    /**
     * Set by every loadSeriesDetail call. While it is true, sendPlayError drops the next error
     * report instead of sending 126 and clears the flag, so background episode loads stay silent.
     */
    private boolean autoPlayPending = false;
    /**
     * Set in onError and cleared in startPlayback. It lets onCompletion end a looping track that
     * failed, and it stops the stall check from seeking.
     */
    private boolean playerError = false;

    /**
     * Last percent reported while buffering, echoed in the 133 messages to the main client.
     */
    private int bufferedPercent = 0;
    /**
     * True only between MEDIA_INFO_BUFFERING_START and the delayed resume; onBufferingUpdate
     * forwards percentages only while it is set.
     */
    private boolean buffering = false;

    /**
     * Side result of isLastProgram: each call resets it and sets it when the last item has free ==
     * 1, so it must be read right after isLastProgram.
     */
    private boolean payListenerLast = false;
    /**
     * Cleared at the start of startPlayingProgram and set once any address, local file or network,
     * reaches the player. onNetworkChanged restarts playback only when it is false or nothing has
     * played yet.
     */
    private boolean localFilePlaying = false;

    /**
     * Download store named "AudioDownloads". A program plays from disk when its entry has isFinish
     * == 1 and the file path exists, and several methods reopen the store if it is null.
     */
    private DownloadDatabase audioDownloadDb = null;
    /**
     * storyHistoryDb is reopened on each saveHistory call, while seriesHistoryDb is opened once,
     * when the first episode is saved. Both names end in userId, so history is kept per user.
     */
    private ProgramInfoCache storyHistoryDb = null;
    private ProgramInfoCache seriesHistoryDb = null;

    /**
     * Last parsed play-address response. parseTerminalInfo fills it even when it returns false, so
     * handlerCallback can still check for return code "202".
     */
    private TerminalInfoDatas terminalInfo = null;
    /**
     * Set by request 110. While it is true, each startPlayback schedules pause 134 after 500 ms,
     * so a new track is prepared but left paused.
     */
    private boolean pausedByBroadcast = false;

    private NetworkType networkType = null;
    /**
     * The first onNetworkChanged call only clears this flag; later calls act on the change.
     */
    private boolean firstNetworkCheck = true;

    /**
     * Receives the notification button broadcasts for the three actions below, registered in
     * onCreate.
     */
    private NotificationReceiver notificationReceiver = null;
    private MusicNotification musicNotification = null;
    private final String ACTION_PLAY = "musicnotificaion.To.PLAY";
    private final String ACTION_NEXT = "musicnotificaion.To.NEXT";
    private final String ACTION_CLOSE = "musicnotificaion.To.CLOSE";
    /**
     * Read once in onCreate from IndexDB. Every per-user cache name (history, play time, last
     * play) ends with it.
     */
    private String userId = null;
    /**
     * True when onPrepared found a saved position for the current track; onTrackFinished then
     * deletes that position so the next play starts at zero.
     */
    private boolean historyRestored = false;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through Messages. serviceMessenger is created in
        // onCreate, which runs before any bind returns.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification singleton gets the notification manager and this service so that
        // updateNotification can call startForeground.
        musicNotification = MusicNotification.getInstance();
        musicNotification.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        musicNotification.service = this;

        IndexDB userDb = new IndexDB(getApplicationContext());
        // Read before any ProgramInfoCache is opened, because every cache name depends on it.
        userId = userDb.getValue("userId");

        notificationReceiver = new NotificationReceiver(this);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ACTION_PLAY);
        intentfilter.addAction(ACTION_NEXT);
        intentfilter.addAction(ACTION_CLOSE);
        // A global receiver, so broadcasts from the notification buttons reach the service;
        // onDestroy unregisters it.
        registerReceiver(notificationReceiver, intentfilter);

        if (audioDownloadDb == null) {
            audioDownloadDb = new DownloadDatabase(this, "AudioDownloads");
        }

        app = ProApplication.getInstance();
        toast = new CustomToast(this);
        // messageHandler takes handlerCallback and serviceMessenger wraps serviceHandler. Both
        // must exist before any client message or HTTP response arrives.
        messageHandler = new SafeHandler(handlerCallback);
        serviceHandler = new ServiceHandler(this);
        serviceMessenger = new Messenger(serviceHandler);

        networkType = new NetworkType(this);
        // Network changes reach onNetworkChanged through this listener.
        networkType.listener = this;

        // All five callbacks point back at this service, so preparation, completion, error,
        // buffering and info events drive the flow described in those methods.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(getApplicationContext());
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("pausePlayBroadcast");
        // Other parts of the app can pause playback with the "pausePlayBroadcast" local broadcast,
        // which pauseReceiver turns into request 134.
        localBroadcastManager.registerReceiver(pauseReceiver, localIntentFilter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested here and again before each play or resume; losing it pauses playback
        // through focusListener.
        requestAudioFocus();

        // Built once; each startPlayback adds a fresh subscriber to it.
        progressTimer = Observable.interval(1, TimeUnit.SECONDS, rx.schedulers.Schedulers.computation());
    }

    private void requestAudioFocus() {
        // focusListener is set by a field initializer, so it already exists when onCreate runs.
        // This asks for permanent focus on the music stream.
        if (focusListener != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * 暂停
     */
    private void pausePlayback() {
        // The position is stored before pausing so playPosition stays above zero, which
        // togglePlayPause needs in order to resume.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            // Not a button press, so the main client receives arg2 3.
            notifyPlayState(false);
        }
    }

    /**
     * Sends the player's actual isPlaying state to every registered client and refreshes the
     * notification. The main client gets what 117, with arg2 2 when isButtonPressed is true and 3
     * otherwise; the other clients get what 113 with arg1 only.
     */
    private void notifyPlayState(boolean isButtonPressed) {
        if (mediaPlayer == null) return;
        try {
            if (activityMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                if (isButtonPressed) {
                    msg.arg2 = 2;
                }else {
                    msg.arg2 =3;
                }
                msg.what = 117;
                activityMessenger.send(msg);
            }

            if (commentMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                commentMessenger.send(msg);
            }
            if (detailMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                detailMessenger.send(msg);
            }

            if (lrcMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                lrcMessenger.send(msg);
            }

            if (seriesMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                seriesMessenger.send(msg);
            }

            if (programMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                programMessenger.send(msg);
            }

            if (messageMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                messageMessenger.send(msg);
            }
            if (historyMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                historyMessenger.send(msg);
            }

            if (statusMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                msg.what = 113;
                statusMessenger.send(msg);
            }

            // Keeps the notification icon in step with the isPlaying value just sent to clients.
            updateNotification(mediaPlayer.isPlaying());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void setLoopMode(int loopMode) {
        // Mode 3 repeats the current track inside MediaPlayer. For any other mode looping is off,
        // so onCompletion moves on, and playNext reads the "playModel" preference to stop (1) or
        // wrap around (2) at the end of the list.
        if (loopMode == 3) {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false);
            }
        }
    }

    /**
     * Tells the main client that a switch is starting: what 114 with arg1 0, arg2 2 and obj set to
     * the caller's flag, then shows the paused icon. The notification is updated only when the
     * main client is registered.
     */
    private void sendStatusToClient(boolean isLastProgram) {
        if (activityMessenger != null) {
            Message msg = Message.obtain();
            msg.arg1 = 0;
            msg.arg2 = 2;
            msg.obj = isLastProgram;
            msg.what = 114;
            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            updateNotification(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Records the new current item in the user's history before starting it; saveHistory skips
        // paid items (free 1 or 3).
        saveHistory(app.selectedIndex, app.pageIndex);
        startPlayback();
        // Clears the flag left by the load that led here; a prefetch started below sets it again.
        autoPlayPending = false;
        // Prefetch step: while online, load the episodes of the next compilation in the background
        // so that moving to it later needs no wait.
        if (NetworkUtils.isNetworkAvailable(this)) {
            int selectedIndex = app.selectedIndex;
            List<ProgramInfoData> programList = app.getProgramList();
            // Runs only when a next entry exists. Otherwise, including when there is no list, the
            // end was reached and the next page is requested.
            if (programList != null && selectedIndex < programList.size() - 1) {
                // The current item is standalone (type 2). If the next entry is a compilation
                // (type 1) whose episodes are not loaded yet, they are fetched.
                if (programList.get(selectedIndex).getType() == 2) {
                    if (programList.get(selectedIndex + 1).getType() == 1) {
                        ProgramInfoData programInfo = programList.get(selectedIndex + 1);
                        Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                        // Empty statement: the episodes are already in the map, so nothing is
                        // fetched.
                        if (listItemsMap != null && listItemsMap.containsKey(programInfo.getVideoId())
                                && listItemsMap.get(programInfo.getVideoId()).size() > 0)
                            ;
                        else {
                            // autoPlay true marks the load as pending, and playModel 2 makes
                            // handleSeriesDetail store the episodes without playing. sendPlayError
                            // then drops the 126 report that handleSeriesDetail sends at the end.
                            loadSeriesDetail(programInfo, true, 2);
                        }
                    }
                } else {
                    // The current item is a compilation episode, and the following compilation is
                    // prefetched only on its last episode. Example: with 5 episodes, pageIndex 4
                    // triggers the prefetch and pageIndex 3 does not.
                    int pageIndex = app.pageIndex;
                    Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                    List<ProgramInfoData> program_series_List = listItemsMap.get(programList.get(selectedIndex).getVideoId());
                    if (program_series_List != null && program_series_List.size() > 0
                            && pageIndex == program_series_List.size() - 1) {
                        if (programList.get(selectedIndex + 1).getType() == 1) {
                            ProgramInfoData programInfo = programList.get(selectedIndex + 1);
                            if (listItemsMap != null && listItemsMap.containsKey(programInfo.getVideoId())
                                    && listItemsMap.get(programInfo.getVideoId()).size() > 0)
                                ;
                            else {
                                loadSeriesDetail(programInfo, true, 2);
                            }
                        }
                    }
                }

            } else {
                // Reaching the last loaded entry marks the list complete and requests the next
                // page.
                programsComplete = true;
                loadNextPrograms();
            }
        }
        // Reset before the lookup so that a track without a saved position never deletes one when
        // it finishes.
        historyRestored = false;
        ProgramInfoData currentProgram = getProgramAt(app.selectedIndex, app.pageIndex);
        if (currentProgram != null) {
            // Remembers the id of the last program started, across runs.
            PreferenceUtil.put(this, "theLastOneProgramId", currentProgram.getVideoId());
            // This copy becomes the live progress record: updateProgress writes position and
            // duration into it, and savePlayTimeHistory stores it.
            app.selectedProgram = currentProgram;
            ProgramInfoCache allPlayTimeHistoryDb = new ProgramInfoCache(this, "AllPlayTimeHistory" + userId);
            if (allPlayTimeHistoryDb.hasVideo(currentProgram.getVideoId())) {
                historyRestored = true;
                ProgramInfoData programInfo = allPlayTimeHistoryDb.findByVideoId(currentProgram.getVideoId());
                // A saved position is replayed through request 119 after 100 ms. Example: a stored
                // history time of 65000 sends arg1 65000, and the handler seeks to 65 s and keeps
                // playing.
                if (programInfo.getHistoryTime() > 0 && serviceHandler != null) {
                    Message message = new Message();
                    message.what = 119;
                    message.arg1 = programInfo.getHistoryTime();
                    serviceHandler.sendMessageDelayed(message, 100);
                }
            }
        }
        // Two seconds later, request 153 stores the playlist this item belongs to as the
        // last-played list.
        if (serviceHandler != null) {
            Message message = new Message();
            message.what = 153;
            serviceHandler.sendMessageDelayed(message, 2 * 1000);
        }
    }

    private void startPlayback() {
        // Called from onPrepared for a new source and from togglePlayPause to resume a paused one.
        if (mediaPlayer == null) return;

        playerError = false;
        // Stays at zero until the first progress tick, so buffering and pause checks that need a
        // position above zero stay inactive until then.
        playPosition = 0;
        mediaPlayer.start();

        // Drops the previous subscriber so that only one stream of ticks drives updateProgress.
        cancelProgressTimer();
        progressSubscription = new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object tick) {
                updateProgress();
            }
        };
        // Ticks begin one second after subscribing and continue until cancelProgressTimer.
        progressTimer.subscribe(progressSubscription);

        notifyPlayState(false);
        // Applies the stored loop mode (default 1) on every start, so a repeat setting survives
        // track changes.
        setLoopMode(PreferenceUtil.get(this, "playModel", 1));

        //checking playing ...
        messageHandler.sendEmptyMessageDelayed(MSG_SEEK_CHECK, 1500);

        // The delayed pause keeps the track prepared but halted while the broadcast pause flag is
        // set.
        if (pausedByBroadcast) {
            serviceHandler.sendEmptyMessageDelayed(134, 500);
        }

        // isLastProgram runs first and recomputes payListenerLast, so the flag read after it is
        // current. A paid last item is paused after 1.2 s.
        if (isLastProgram() && payListenerLast) {
            serviceHandler.sendEmptyMessageDelayed(134, 1200);
        }
    }

    /**
     * Rebuilds the foreground notification from the current selection: the play or pause icon, the
     * name, and either a placeholder or a cover image loaded through Phoenix.
     */
    private void updateNotification(boolean isPlaying) {
        if (musicNotification != null) {
            ProgramInfoData currentProgramInfo = getProgramAt(app.selectedIndex, app.pageIndex);
            if (currentProgramInfo != null) {
                final MusicNotification notification = musicNotification;
                // isPlaying true selects the music_notification_play resource, and false selects
                // the pause resource.
                if (isPlaying) {
                    notification.remoteViews.setImageViewResource(R.id.img_play, R.mipmap.music_notification_play);
                } else {
                    notification.remoteViews.setImageViewResource(R.id.img_play, R.mipmap.music_notification_pause);
                }
                notification.remoteViews.setTextViewText(R.id.tv_song_name,
                        currentProgramInfo.getVideoName() == null ? "" : currentProgramInfo.getVideoName());
                if (StringUtil.isNullOrEmpty(currentProgramInfo.getVideoImageUrl())) {
                    notification.remoteViews.setImageViewResource(R.id.img_song, R.mipmap.music_notification_holder);
                } else {
                    // The image arrives later. The callback puts the bitmap into the view and
                    // calls startForeground again with the same id 10001, which replaces the shown
                    // notification with one that has the image.
                    Phoenix.with(notification.context).setUrl(currentProgramInfo.getVideoImageUrl())
                            .setWidth(notification.imageSize).setHeight(notification.imageSize)
                            .setResult(new IResult<Bitmap>() {
                                @Override
                                public void onResult(Bitmap bitmap) {
                                    notification.remoteViews.setImageViewBitmap(R.id.img_song, bitmap);
                                    notification.service.startForeground(10001, notification.foregroundNotification);
                                }
                            }).load();
                }
                // Shown at once with the current views; the image replaces it when it arrives.
                notification.service.startForeground(10001, notification.foregroundNotification);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer call onCompletion next, and playerError makes that call
        // end the track even in loop mode.
        playPosition = 0;
        playerError = true;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player does not finish on its own, so completion while looping counts only
        // after an error.
        if (!mp.isLooping()) {
            onTrackFinished();
        } else {
            //循环播放时出错也结束当前播放
            if (playerError) {
                onTrackFinished();
            }
        }
    }

    /**
     * Ends the current track: stops the progress ticks, discards a restored saved position, asks
     * the service for the next item through request 123, then shows the stopped state.
     */
    private void onTrackFinished() {
        cancelProgressTimer();
        ProgramInfoData currentProgramInfo = app.selectedProgram;
        // The finished track's saved position is no longer needed, so it is removed and the live
        // record is cleared; savePlayTimeHistory then has nothing to save.
        if (currentProgramInfo != null && historyRestored) {
            ProgramInfoCache allPlayTimeHistoryDb = new ProgramInfoCache(this, "AllPlayTimeHistory" + userId);
            allPlayTimeHistoryDb.deleteByVideoId(currentProgramInfo.getVideoId());
            app.selectedProgram = null;
        }

        Message msg = Message.obtain();
        msg.what = 123;
        try {
            // Goes through ServiceHandler so that the end-of-list, pay and loop checks of request
            // 123 apply.
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (activityMessenger != null) {
            // what 117 with arg1 0 and arg2 3 tells the main client that playback stopped without
            // a button press.
            Message Msg = Message.obtain();
            Msg.arg1 = 0;
            Msg.arg2 = 3;
            Msg.what = 117;
            try {
                activityMessenger.send(Msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        updateNotification(false);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percentages are forwarded only while a buffering pause set by onInfo is active; obj true
        // tells the client buffering is in progress.
        if (this.buffering && activityMessenger != null) {
            bufferedPercent = percent;
            Message msg = Message.obtain();
            msg.obj = true;
            msg.arg1 = bufferedPercent;
            msg.what = 133;
            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            /**
             * Buffer 100%: resume playing
             */
            if (percent == 100 && messageHandler != null) {
                // A full buffer resumes playback through the same delayed restart used at
                // MEDIA_INFO_BUFFERING_END.
                messageHandler.sendEmptyMessageDelayed(MSG_DELAYED_RESUME, 1000);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering events count only after the track has run past 20 s and a progress tick has
        // recorded a position; earlier stalls are left to the player. The method always returns
        // true.
        if (playPosition > 0 && mp != null && mp.getCurrentPosition() > 20000 && what != MediaPlayer.MEDIA_INFO_UNKNOWN) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // Buffering start pauses the player and tells every client, then sends 133 to
                    // the main client with the last percent.
                    if (mediaPlayer != null && activityMessenger != null) {
                        buffering = true;
                        if (playPosition > 0 && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        notifyPlayState(true);

                        /**
                         * Buffer Start
                         */
                        Message msg = Message.obtain();
                        msg.obj = true;
                        msg.arg1 = bufferedPercent;
                        msg.what = 133;
                        try {
                            activityMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // Playback resumes one second after buffering ends.
                    messageHandler.sendEmptyMessageDelayed(MSG_DELAYED_RESUME, 1000);
                    break;
            }
        }
        return true;
    }

    /**
     * Decides whether there is no next item to move to under the current mode. Wrap-around mode 2
     * never ends and an empty list always does. A standalone item is last at the last list index,
     * and an episode only at the last index and last episode. Example: 5 entries, selectedIndex 4,
     * a compilation of 3 episodes: pageIndex 2 gives true and pageIndex 1 gives false.
     */
    private boolean isLastProgram() {
        // Cleared first so that a stale flag from an earlier call is never read.
        payListenerLast = false;
        int playModel = PreferenceUtil.get(this, "playModel", 1);
        if (playModel == 2) {
            return false;
        }
        if (app.getProgramList() != null && app.getProgramList().size() > 0) {
            int selectedIndex = app.selectedIndex;
            int pageIndex = app.pageIndex;
            ProgramInfoData currentProgramInfo = getProgramAt(selectedIndex, pageIndex);
            if (currentProgramInfo == null) return false;

            // A compilation id of -1 or 0 marks a standalone item; handleProgramList stores 0 for
            // type 2 entries.
            if (currentProgramInfo.getCompilationId() == -1 || currentProgramInfo.getCompilationId() == 0) {
                return selectedIndex == app.getProgramList().size() - 1;
            } else {
                if (selectedIndex == app.getProgramList().size() - 1) {
                    Map<Integer, List<ProgramInfoData>> listItemsMap
                            = app.getProgramMap();
                    if (listItemsMap == null) return false;

                    List<ProgramInfoData> program_series_List = listItemsMap.get(currentProgramInfo.getCompilationId());
                    if (program_series_List != null && program_series_List.size() > 0) {
                        if (pageIndex == program_series_List.size() - 1) {
                            ProgramInfoData programInfo = program_series_List.get(pageIndex);
                            if (programInfo != null) {
                                // A paid last item (free == 1) sets payListenerLast, which request
                                // 123 uses for the pay message and startPlayback for the delayed
                                // pause.
                                if (programInfo.getFree() == 1) {
                                    payListenerLast = true;
                                }
                            }
                            return true;
                        }
                    } else {
                        List<ProgramInfoData> programList = app.getProgramList();
                        if (programList != null && programList.size() > 0) {
                            if (selectedIndex == programList.size() - 1) {
                                ProgramInfoData programInfo = programList.get(selectedIndex);
                                if (programInfo != null) {
                                    if (programInfo.getFree() == 1) {
                                        payListenerLast = true;
                                    }
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Resolves a selection to its item. A non-compilation entry is taken from the list itself, and
     * a compilation (type 1) uses the episode at pageIndex from programMap, keyed by the
     * compilation's video id. Returns a field-by-field copy, so callers such as saveHistory can
     * change it without touching the shared lists. Returns null when either index is out of range
     * or the episodes are not loaded.
     */
    private ProgramInfoData getProgramAt(int selectedIndex, int pageIndex) {
        ProgramInfoData currentProgramInfo = null;
        List<ProgramInfoData> programList = app.getProgramList();

        if (programList != null && programList.size() > selectedIndex) {
            if (programList.get(selectedIndex).getType() != 1) {
                currentProgramInfo = programList.get(selectedIndex);
            } else {
                Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                if (listItemsMap != null && listItemsMap.containsKey(programList.get(selectedIndex).getVideoId())) {
                    List<ProgramInfoData> program_series_List
                            = listItemsMap.get(programList.get(selectedIndex).getVideoId());
                    if (program_series_List != null && program_series_List.size() > pageIndex) {
                        currentProgramInfo = program_series_List.get(pageIndex);
                    }
                }
            }
        }

        // Only the fields set below are carried over; the play-time, download and list-URL fields
        // are not copied.
        if (currentProgramInfo != null) {
            ProgramInfoData nowProgramInfo = new ProgramInfoData();
            nowProgramInfo.setParentId(currentProgramInfo.getParentId());
            nowProgramInfo.setParentName(currentProgramInfo.getParentName());
            nowProgramInfo.setParentImageUrl(currentProgramInfo.getParentImageUrl());
            nowProgramInfo.setVideoId(currentProgramInfo.getVideoId());
            nowProgramInfo.setVideoName(currentProgramInfo.getVideoName());
            nowProgramInfo.setVideoImageUrl(currentProgramInfo.getVideoImageUrl());
            nowProgramInfo.setCompilationId(currentProgramInfo.getCompilationId());
            nowProgramInfo.setCompilationName(currentProgramInfo.getCompilationName());
            nowProgramInfo.setCompilationImage(currentProgramInfo.getCompilationImage());
            nowProgramInfo.setRecommendImgUrl(currentProgramInfo.getRecommendImgUrl());
            nowProgramInfo.setType(currentProgramInfo.getType());
            nowProgramInfo.setParentIsSeries(currentProgramInfo.getParentIsSeries());
            nowProgramInfo.setMediaType(currentProgramInfo.getMediaType());
            nowProgramInfo.setDetailUrl(currentProgramInfo.getDetailUrl());
            nowProgramInfo.setPlayCount(currentProgramInfo.getPlayCount());
            nowProgramInfo.setTerminalStateUrl(currentProgramInfo.getTerminalStateUrl());
            nowProgramInfo.setDuration(currentProgramInfo.getDuration());

            nowProgramInfo.setFree(currentProgramInfo.getFree());
            nowProgramInfo.setProductid(currentProgramInfo.getProductid());
            nowProgramInfo.setProductprice(currentProgramInfo.getProductprice());

            nowProgramInfo.setLookatthetime(currentProgramInfo.getLookatthetime());
            nowProgramInfo.setIsListener(currentProgramInfo.getIsListener());
            nowProgramInfo.setManuscriptUrl(currentProgramInfo.getManuscriptUrl());

            nowProgramInfo.setLikeCount(currentProgramInfo.getLikeCount());
            nowProgramInfo.setToggleLike(currentProgramInfo.getToggleLike());

            return nowProgramInfo;
        }

        return null;
    }

    /**
     * Starts a compilation entry at its first episode. With the episodes loaded it selects page 0
     * and plays; otherwise playCurrentItem fetches them and handleSeriesDetail starts page 0.
     * Nothing happens while programMap is null.
     */
    private void playListItem(int selectedIndex) {
        List<ProgramInfoData> programList = app.getProgramList();
        Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
        if (listItemsMap == null) {
        } else {
            List<ProgramInfoData> program_series_List = listItemsMap.get(programList.get(selectedIndex).getVideoId());
            if (program_series_List != null && program_series_List.size() > 0) {
                app.selectedIndex = selectedIndex;
                app.pageIndex = 0;
                sendStatusToClient(false);
                startPlayingProgram(123);
            } else {
                app.selectedIndex = selectedIndex;
                app.pageIndex = 0;
                playCurrentItem();
            }
        }
    }

    /**
     * Starts the item at an index and is used when wrapping around. A standalone item (type 2)
     * plays directly, and anything else goes through playListItem, so a compilation starts at its
     * first episode. Out-of-range indexes do nothing.
     */
    private void playFromIndex(int selectedIndex) {
        List<ProgramInfoData> programList = app.getProgramList();
        app.getProgramMap();
        if (programList != null && selectedIndex < programList.size() && programList.size() > 0) {
            ProgramInfoData programInfo = programList.get(selectedIndex);
            if (programInfo != null) {
                if (programInfo.getType() == 2) {
                    sendStatusToClient(false);
                    startPlayingProgram(1);
                } else {
                    playListItem(selectedIndex);
                }
            }
        }
    }

    /**
     * Fetches the episodes of the selected compilation with playModel 1, which handleSeriesDetail
     * turns into autoPlay, so page 0 starts on success. autoPlayPending is false here, so failures
     * reach the main client as 126.
     */
    private void playCurrentItem() {
        int selectedIndex = app.selectedIndex;
        List<ProgramInfoData> programList = app.getProgramList();
        if (programList != null && selectedIndex < programList.size()) {
            ProgramInfoData selectedProgramInfo = programList.get(selectedIndex);
            if (selectedProgramInfo != null) {
                loadSeriesDetail(selectedProgramInfo, false, 1);
            }
        }
    }

    /**
     * Begins loading the selected item. It resolves the item from the live list rather than from a
     * copy and skips pay-gated items; otherwise it plays a finished download from disk or asks the
     * server for a play address. When offline with no local file, nothing plays and no message is
     * sent.
     */
    private void startPlayingProgram(int playModel) {
        localFilePlaying = false;
        buffering = false;
        // Stays at zero until the new track ticks, which keeps the buffering and pause checks off
        // while loading.
        playPosition = 0;
        int selectedIndex = app.selectedIndex;
        int pageIndex = app.pageIndex;
        List<ProgramInfoData> programList = app.getProgramList();
        ProgramInfoData currentProgramInfo = null;

        if (programList != null && programList.size() > selectedIndex) {
            if (programList.get(selectedIndex).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                if (listItemsMap != null && listItemsMap.containsKey(programList.get(selectedIndex).getVideoId())) {
                    List<ProgramInfoData> program_series_List
                            = listItemsMap.get(programList.get(selectedIndex).getVideoId());
                    if (program_series_List != null && program_series_List.size() > pageIndex) {
                        currentProgramInfo = program_series_List.get(pageIndex);
                    }
                }
            } else {
                currentProgramInfo = programList.get(selectedIndex);
            }
        }

        if (currentProgramInfo != null) {
            // A pay-gated item (free 1 and isListener not 0) is not played. Instead playback moves
            // in the direction given by playModel: 1 forward through 123, 2 back through 124.
            if (currentProgramInfo.getFree() == 1 && currentProgramInfo.getIsListener() != 0) {
                /**
                 * pay listener notify
                 */
                Message msg = Message.obtain();
                if (playModel == 1) {
                    msg.what = 123;
                } else if (playModel == 2) {
                    msg.what = 124;
                }
                if (playModel != 0) {
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                if (audioDownloadDb == null) {
                    audioDownloadDb = new DownloadDatabase(this, "AudioDownloads");
                }

                // Drops any earlier play-address or login request, so only the latest selection
                // can start playing.
                RetrofitClient.getInstance().cancel(TAG);
                if (audioDownloadDb.hasVideo(currentProgramInfo.getVideoId())) {

                    //local cache file ...

                    ProgramInfoData playingInfo = audioDownloadDb.getProgram(currentProgramInfo.getVideoId());

                    // Local playback needs a finished download whose file is still on disk;
                    // otherwise the item falls back to the network like one that was never
                    // downloaded.
                    if (playingInfo.getIsFinish() == 1
                            && FileUtil.exists(playingInfo.getFilePath())) {

                        String playUrl = playingInfo.getFilePath();
                        /**
                         * send File URL
                         */
                        Message msg = messageHandler.handler.obtainMessage();
                        msg.what = 147;
                        AudioPlayandLrcData audioPlayandLrcData = new AudioPlayandLrcData();
                        audioPlayandLrcData.setLrcContent(playingInfo.getLrcContent());
                        audioPlayandLrcData.setPlayUrl(playUrl);
                        msg.obj = audioPlayandLrcData;
                        messageHandler.sendMessage(msg);
                        loadComments(playingInfo);
                    } else
                    //check Network
                    if (NetworkUtils.isNetworkAvailable(this)) {

                        //network vlid ...
                        reportTerminalState(currentProgramInfo);
                    }
                } else

                //check Network
                if (NetworkUtils.isNetworkAvailable(this)) {

                    //network vlid ...
                    reportTerminalState(currentProgramInfo);
                }
            }
        }
    }

    /**
     * Asks the server for the item's play address. It first schedules comment loading through 555,
     * then requests the terminal-state URL. A response reaches handlerCallback as 149, and any
     * error skips ahead with 123.
     */
    private void reportTerminalState(ProgramInfoData currentProgramInfo) {
        if (currentProgramInfo == null) return;

        if (messageHandler != null) {
            Message message = messageHandler.handler.obtainMessage();
            message.what = 555;
            message.obj = currentProgramInfo;
            messageHandler.sendMessageWithDelay(message);
        }

        /**
         * report Back
         */
        String terminalUrlFormat = currentProgramInfo.getTerminalStateUrl();
        // An item without a terminal-state URL gets no play request; only the comment load above
        // runs.
        if (StringUtil.isEmpty(terminalUrlFormat)) return;
        String urlFormat = "usertoken=%1$s&mid=%2$d&isLookAt=1&type=AndroidMobile";
        // The first format argument is the literal "%s", which puts %s back into the usertoken
        // slot, and mid is 0. Example ending: usertoken=%s&mid=0&isLookAt=1&type=AndroidMobile,
        // which is then passed to CommonUtil.formatWithConfig.
        String url = String.format(CommonUtil.appendParam(terminalUrlFormat, urlFormat),
                "%s", 0).trim();

        url = CommonUtil.formatWithConfig(url);

        // Cancels again right before sending, so only this request carries TAG.
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(url).build().get(
                String.class, new Listener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        if (messageHandler != null) {
                            Message message = messageHandler.handler.obtainMessage();
                            message.what = 149;
                            message.obj = object;
                            messageHandler.sendMessage(message);
                        }

                    }

                    @Override
                    public void onError(Throwable error) {
                        // A failed address lookup moves on to the next item instead of stopping.
                        if (serviceMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 123;
                            try {
                                serviceMessenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fetches the first 20 comments of a program for the main client. It does nothing when the
     * main client is not registered or no URL is stored under "queryCommentsUrl".
     */
    private void loadComments(ProgramInfoData currentProgramInfo) {
        if (activityMessenger == null) return;

        IndexDB indexDB = new IndexDB(this);
        String commentsUrl = indexDB.getValue("queryCommentsUrl");
        if (StringUtil.isNullOrEmpty(commentsUrl)) return;
        String userId = AppConfig.getInstance().customerInfo.getUserid();
        String urlFormat = "usertoken=%1$s&postId=%2$d&postType=%3$d&s_userid=%4$s&start=%5$d&pageSize=%6$d&root_comment_id=%7$s&type=AndroidMobile";
        // Arguments in order: the token placeholder "%s", the video id as postId, postType 0, the
        // user id, start 0, pageSize 20, and an empty root comment id.
        String url = String.format(CommonUtil.appendParam(commentsUrl, urlFormat),
                "%s", currentProgramInfo.getVideoId(), 0, userId, 0, 20, "")
                .trim();

        url = CommonUtil.formatWithConfig(url);

        // Uses its own tag, so a new comment request replaces only the previous comment request
        // and never a play request. Errors are ignored.
        RetrofitClient.getInstance().cancel("playCommentTag");
        new HttpRequest.Builder().tag("playCommentTag").url(url).build().get(
                String.class, new Listener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        if (messageHandler != null) {
                            Message message = messageHandler.handler.obtainMessage();
                            message.what = 666;
                            message.obj = object;
                            messageHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                }
        );
    }

    /**
     * Requests the next page of 20 entries of the current category. When no category is set,
     * everything is already loaded, or the URL is empty, it sends 138 then 139 and returns. A
     * response reaches handlerCallback as 146, and a failure again sends 138 then 139.
     */
    private void loadNextPrograms() {
        if (categoryDatas == null) {
            notifyListLoadFailed();
            notifyListLoadDone();
            return;
        }

        if (loadedCount >= totalCount) {
            notifyListLoadFailed();
            notifyListLoadDone();
            return;
        }
        int start = loadedCount;

        String url = categoryDatas.getProgramListUrl();
        if (StringUtil.isEmpty(url)) {
            notifyListLoadFailed();
            notifyListLoadDone();
            return;
        }
        String urlFormat = "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile";
        // Example: with loadedCount 40 the query gets start=40&total=20, with %s left in the token
        // slot.
        url = String.format(CommonUtil.appendParam(url, urlFormat), "%s", start, 20);

        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel("programListTag");
        new HttpRequest.Builder().tag("programListTag").url(url).build().get(
                String.class, new Listener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        if (messageHandler != null) {
                            Message message = messageHandler.handler.obtainMessage();
                            message.what = 146;
                            message.obj = object;
                            messageHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        notifyListLoadFailed();
                        notifyListLoadDone();
                    }
                }
        );
    }

    /**
     * Sends what 138. It is used whenever no more entries will come, including after the final
     * page arrives.
     */
    private void notifyListLoadFailed() {
        if (activityMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 138;
            try {
                activityMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends what 139, which follows 138 when a load ends early or fails.
     */
    private void notifyListLoadDone() {
        if (activityMessenger != null) {
            Message Msg = Message.obtain();
            Msg.what = 139;
            try {
                activityMessenger.send(Msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches a compilation's detail with all its episodes (isPagination=0). autoPlay is stored in
     * autoPlayPending before any check, so even an early error is reported or dropped under the
     * same rule. The response reaches handlerCallback as 314, with the video id in arg1 and
     * playModel in arg2; arg2 == 1 means start playing.
     */
    private void loadSeriesDetail(final ProgramInfoData programInfo, boolean autoPlay, final int playModel) {
        autoPlayPending = autoPlay;
        if (programInfo == null) {
            sendPlayError(-1);
            return;
        }
        String url = programInfo.getDetailUrl();
        if (StringUtil.isEmpty(url)) {
            sendPlayError(-1);
            return;
        }
        String urlFormat = "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile";
        url = String.format(CommonUtil.appendParam(url, urlFormat), "%s", "0").trim();

        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel("seriesTag");
        new HttpRequest.Builder().tag("seriesTag").url(url).build().get(
                String.class, new Listener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        if (messageHandler != null) {
                            Message message = messageHandler.handler.obtainMessage();
                            message.what = 314;
                            message.arg1 = programInfo.getVideoId();
                            message.arg2 = playModel;
                            message.obj = object;
                            messageHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        sendPlayError(-1);
                    }
                }
        );
    }

    /**
     * Position of the first list entry with this video id, or -1 when it is absent or the list is
     * empty.
     */
    private int indexOfVideo(int videoId) {
        int index = -1;
        List<ProgramInfoData> programList = app.getProgramList();
        if (programList != null && programList.size() > 0) {
            for (int i = 0; i < programList.size(); i++) {
                if (videoId == programList.get(i).getVideoId()) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Returns the shared list entry itself, not a copy, or null when the index is out of range;
     * buildSeriesProgram reads compilation fields from it.
     */
    private ProgramInfoData getListProgram(int listItemIndex) {
        ProgramInfoData listProgram = null;
        List<ProgramInfoData> programList = app.getProgramList();
        if (programList != null && programList.size() > listItemIndex) {
            listProgram = programList.get(listItemIndex);
        }

        return listProgram;
    }

    /**
     * Reports what 126 to the main client with the given id (-1 for a general failure), unless a
     * load with autoPlay is pending. In that case exactly one report is dropped and the flag is
     * cleared.
     */
    private void sendPlayError(int compilationId) {
        if (!autoPlayPending) {
            if (activityMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = compilationId;
                msg.what = 126;
                try {
                    activityMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            autoPlayPending = false;
        }
    }

    /**
     * Saves the selected item into the user's history stores, reading position and duration from
     * the player. Paid items (free 1 or 3) are not saved. It works on the copy from getProgramAt,
     * so the rewrites below never change the shared lists.
     */
    private void saveHistory(int selectedIndex, int pageIndex) {
        ProgramInfoData currentProgram = getProgramAt(selectedIndex, pageIndex);
        if (currentProgram == null) return;

        if (currentProgram.getFree() == 1
                || currentProgram.getFree() == 3) {
            return;
        }

        String lastPlayDb = currentProgram.getParentName();
        // Both branches open the per-user StoryHistory store.
        if (getResources().getString(R.string.story).equals(lastPlayDb)) {
            //story ...
            storyHistoryDb = new ProgramInfoCache(this, "StoryHistory" + userId);
        } else {
            //story ...
            storyHistoryDb = new ProgramInfoCache(this, "StoryHistory" + userId);
        }

        // Standalone item: any older entry with the same id is removed before saving, so each
        // video appears once.
        if (currentProgram.getParentIsSeries() == 0) {  //single Program
            if (storyHistoryDb.hasVideo(currentProgram.getVideoId())) {
                storyHistoryDb.deleteByVideoId(currentProgram.getVideoId());
            }
            currentProgram.setIsFromHistory(1);
            if (mediaPlayer != null) {
                currentProgram.setHistoryTime((int) Math.floor(mediaPlayer.getCurrentPosition() * 1.0f));
                currentProgram.setTotalTime((int) Math.floor(mediaPlayer.getDuration() * 1.0f));
            }
            storyHistoryDb.saveProgram(currentProgram);
            sendProgramChanged(currentProgram);
        } else {
            if (seriesHistoryDb == null) {
                seriesHistoryDb = new ProgramInfoCache(this, "AudioSeriesHistory" + userId);
            }
            if (seriesHistoryDb.hasVideo(currentProgram.getVideoId())) {
                seriesHistoryDb.deleteByVideoId(currentProgram.getVideoId());
            }
            currentProgram.setIsFromHistory(1);
            if (mediaPlayer != null) {
                currentProgram.setHistoryTime((int) Math.floor(mediaPlayer.getCurrentPosition() * 1.0f));
                currentProgram.setTotalTime((int) Math.floor(mediaPlayer.getDuration() * 1.0f));
            }
            currentProgram.setType(2);
            seriesHistoryDb.saveProgram(currentProgram);

            if (storyHistoryDb.hasCompilation(currentProgram.getCompilationId())) {
                storyHistoryDb.deleteByCompilationId(currentProgram.getCompilationId());
            }
            currentProgram.setVideoId(currentProgram.getCompilationId());
            currentProgram.setVideoName(currentProgram.getCompilationName());
            currentProgram.setVideoImageUrl(currentProgram.getCompilationImage());
            currentProgram.setType(1);
            currentProgram.setParentIsSeries(0);
            currentProgram.setManuscriptUrl(null);
            storyHistoryDb.saveProgram(currentProgram);
            sendProgramChanged(currentProgram);
        }
    }

    /**
     * Tells the comment client, as what 128, that the playing program changed; obj is the string
     * "Story" whatever the item's parent name.
     */
    private void sendProgramChanged(ProgramInfoData currentProgram) {
        if (commentMessenger != null) {
            Message msg = Message.obtain();
            String lastPlayDb = currentProgram.getParentName();
            if (getResources().getString(R.string.story).equals(lastPlayDb)) {
                msg.obj = "Story";
            } else {
                msg.obj = "Story";
            }

            msg.what = 128;
            try {
                commentMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one episode of a detail response into a playable item under its compilation.
     * compilationProgram and detailInfoDatas must be non-null, and a null episode gives null.
     */
    private static ProgramInfoData buildSeriesProgram(ProgramInfoData compilationProgram, SeriesList seriesListItem, DetailInfoDatas detailInfoDatas) {
        if (seriesListItem == null) {
            return null;
        }
        ProgramInfoData series_ProgramInfo = new ProgramInfoData();
        series_ProgramInfo.setParentId(compilationProgram.getParentId());
        series_ProgramInfo.setParentName(compilationProgram.getParentName());
        series_ProgramInfo.setParentImageUrl(compilationProgram.getParentImageUrl());
        // Ids and names come from the episode, while parent data, detail URL and recommend image
        // come from the compilation entry.
        series_ProgramInfo.setVideoId(seriesListItem.getId());
        series_ProgramInfo.setVideoName(seriesListItem.getName());
        // An episode without its own image shows the compilation's image.
        if (StringUtil.isEmpty(seriesListItem.getImage())) {
            series_ProgramInfo.setVideoImageUrl(compilationProgram.getVideoImageUrl());
        } else {
            series_ProgramInfo.setVideoImageUrl(seriesListItem.getImage());
        }
        // The compilation's video id becomes the episode's compilation id, the key used in
        // programMap and in isLastProgram.
        series_ProgramInfo.setCompilationId(compilationProgram.getVideoId());
        series_ProgramInfo.setCompilationName(compilationProgram.getVideoName());
        series_ProgramInfo.setCompilationImage(compilationProgram.getCompilationImage());
        series_ProgramInfo.setType(2);
        series_ProgramInfo.setParentIsSeries(1);
        series_ProgramInfo.setMediaType(seriesListItem.getMediaType());
        series_ProgramInfo.setDetailUrl(compilationProgram.getDetailUrl());
        series_ProgramInfo.setRecommendImgUrl(compilationProgram.getRecommendImgUrl());
        series_ProgramInfo.setPlayCount(seriesListItem.getPlaycount());
        series_ProgramInfo.setTerminalStateUrl(seriesListItem.getTerminalStateUrl());
        series_ProgramInfo.setDuration(seriesListItem.getDuration());

        series_ProgramInfo.setLookatthetime(seriesListItem.getLookatthetime());
        series_ProgramInfo.setIsListener(seriesListItem.getIsListener());
        series_ProgramInfo.setManuscriptUrl(seriesListItem.getManuscriptUrl());

        series_ProgramInfo.setLikeCount(seriesListItem.getLikeCount());
        series_ProgramInfo.setToggleLike(seriesListItem.getToggleLike());

        // A valid free trial makes the episode free with price 0 but keeps the first product id.
        // Otherwise the first charge entry, if any, sets the free flag, product and price.
        if (AppHelper.isFreeTrialValid(detailInfoDatas.getCharge())) {
            series_ProgramInfo.setFree(0);
            series_ProgramInfo.setProductid(detailInfoDatas.getCharge().get(0).getProductid());
            series_ProgramInfo.setProductprice(0);
        } else if (detailInfoDatas.getCharge() != null && detailInfoDatas.getCharge().size() > 0) {
            Charge charge = detailInfoDatas.getCharge().get(0);
            series_ProgramInfo.setFree(charge.getFree());
            series_ProgramInfo.setProductid(charge.getProductid());
            series_ProgramInfo.setProductprice(charge.getProductprice());
        }

        List<Mediacontents> mediacontents = seriesListItem.getMediacontents();
        // The first media content with a non-empty play URL becomes the download URL; empty ones
        // are skipped.
        if (mediacontents != null && mediacontents.size() > 0) {
            for (int i = 0; i < mediacontents.size(); i++) {
                if (StringUtil.isEmpty(mediacontents.get(i).getPlayurl())) {
                    continue;
                } else {
                    series_ProgramInfo.setDownloadUrl(mediacontents.get(i).getPlayurl());
                    break;
                }
            }
        }

        return series_ProgramInfo;
    }

    /**
     * 解析终端播放信息，返回是否有可播放地址
     */
    private boolean parseTerminalInfo(String playInfo) {
        // The parsed result is kept in terminalInfo even on failure. Returns true only for return
        // code "0" with a first address whose play URL is non-empty.
        terminalInfo = JsonParser.parseTerminalInfoDatas(playInfo);
        if (terminalInfo != null && "0".equals(terminalInfo.getReturnCode())) {
            if (terminalInfo.getUrlobj() != null && terminalInfo.getUrlobj().size() > 0) {
                return terminalInfo.getUrlobj().get(0).getPlayUrl() != null
                        && !TextUtils.isEmpty(terminalInfo.getUrlobj().get(0).getPlayUrl());
            }
        }
        return false;
    }

    private void preparePlayUrl(String playUrl, boolean encodeSpaces) {
        if (mediaPlayer == null) return;
        // A used MediaPlayer must be reset before setDataSource accepts a new source; the reset
        // also stops whatever was playing.
        mediaPlayer.reset();
        if (playUrl != null && !TextUtils.isEmpty(playUrl)) {
            if (encodeSpaces && playUrl.contains(" ")) {
                // encode spaces as %20, keeping already encoded "+" sequences
                try {
                    // URLEncoder encodes a space as "+". Worked example for "a b+c": the existing
                    // "+" is hidden behind a marker, the space becomes "+", every "+" becomes
                    // "%20", and the marker turns back into "+", giving "a%20b+c".
                    String blank = URLEncoder.encode(" ", "UTF-8");
                    if (playUrl.contains(blank)) {
                        playUrl = playUrl.replace(blank, "<replace_space_char>");
                    }
                    playUrl = playUrl.replace(" ", URLEncoder.encode(" ", "UTF-8"));
                    playUrl = playUrl.replace(blank, "%20");
                    playUrl = playUrl.replace("<replace_space_char>", blank);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            try {
                mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(playUrl));
                // Prepares without blocking, and onPrepared starts playback. If setDataSource
                // throws an IOException, the error is only logged and the player stays idle.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // An empty address skips to the next item through 123.
        Message msg1 = Message.obtain();
        msg1.what = 123;
        try {
            serviceMessenger.send(msg1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the re-login used when the play-address request returns "202". It fetches a
     * login code from the configured host and port, then calls login with it. Failures and empty
     * codes end the attempt without a message.
     */
    private void requestLoginCode() {
        AppConfig cfg = AppConfig.getInstance();
        String usToken = String.format("http://%1$s:%2$s/aaa/ott/getLoginCode?userid=%3$s", cfg.host, cfg.port, cfg.userId);

        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(usToken).build().get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String object) {
                // 获取loginCode
                String loginCode = JsonParser.parseLoginCode(object);
                if (!StringUtil.isEmpty(loginCode)) {
                    login(loginCode);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Logs in again with the stored account data and the login code, then retries playback. When
     * no MAC address can be read it falls back to the last stored value, and when the analytics
     * channel is empty the market name is "companyserver".
     */
    private void login(String loginCode) {
        AppConfig cfg = AppConfig.getInstance();
        String userId = cfg.userId;
        String password = cfg.password;
        String serverHost = cfg.host;
        String serverPort = cfg.port;
        String dataVersion = cfg.dataVersion;
        int anonymousLogin = cfg.loginWay;
        String accountSource = cfg.accountSource;
        String thirdPartAccount = cfg.thirdPartAccount;
        String macAddress = NetworkUtils.getMacAddress(getApplicationContext());
        if (macAddress == null) {
            macAddress = PreferenceUtil.get(this, "macAddress", "00:00:00:00:00:00");
        } else {
            PreferenceUtil.put(this, "macAddress", macAddress);
        }
        String channel = AnalyticsConfig.getChannel(this);
        String marketName = StringUtil.isNullOrEmpty(channel) ? "companyserver" : channel;
        String url = String.format("http://%1$s:%2$s/aaa/ott/login?userid=%3$s&Authenticator=%4$s&software_type=%5$s&wifimac=%6$s&softwareid=com.mimelor.xiaoyustory&appversion=%7$s&dataversion=%8$s&anonymouslogin=%9$d&accountSource=%10$s&thirdPartAccount=%11$s&apptype=XiaoYuStory&type=AndroidMobile&appMarketName=%12$s",
                serverHost, serverPort, userId, TokenUtil.buildToken(getApplicationContext(), userId, password, loginCode), "", macAddress,
                AppUtils.getVersionName(this), dataVersion, anonymousLogin, accountSource, thirdPartAccount, marketName);
        new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String object) {
                // 登录获取usertoken
                AAAReturnDatas aaaReturnDatas = JsonParser.parseAAAReturnDatas(object);
                // Only return code "0" replaces the token in AppConfig; the retry below runs
                // either way.
                if (aaaReturnDatas != null && aaaReturnDatas.getReturnCode().equals("0")) {
                    cfg.usertoken = aaaReturnDatas.getUsertoken();
                }
                if (messageHandler != null) {
                    // 999 is MSG_PLAY_NEXT, so startPlayingProgram runs again after 100 ms.
                    messageHandler.sendEmptyMessageDelayed(999, 100L);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Appends one page of category entries to the shared list. Only a response with return code
     * "0" is handled, and only while a category is set. Only entries of media type 1 are added,
     * each with its compilation (type 1) or standalone (type 2) fields, images and charge copied
     * in. totalCount is taken from each response.
     */
    private void handleProgramList(String listItems) {
        ProgramDatas proList = JsonParser.parseProgramDatas(listItems);
        if (proList != null && "0".equals(proList.getReturnCode()) && categoryDatas != null) {
            if (proList.getList() != null && proList.getList().size() > 0) {
                List<ProgramInfoData> program_list = app.getProgramList();
                totalCount = proList.getTotalNum();
                String categoryName = categoryDatas.getCode();
                String defaultImageUrl = null;
                // For the "xiaowenhao" category, the first image of type 0 becomes the fallback
                // image for standalone entries that have none.
                if ("xiaowenhao".equals(categoryName)) {
                    List<ImageList> imageList = categoryDatas.getImageList();
                    if (imageList != null && imageList.size() > 0) {
                        for (int i = 0; i < imageList.size(); i++) {
                            if (imageList.get(i) != null && imageList.get(i).getType() == 0) { //default image
                                defaultImageUrl = imageList.get(i).getFileurl();
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < proList.getList().size(); i++) {
                    if (proList.getList().get(i).getMediaType() == 1) {
                        ProgramList curProgram = proList.getList().get(i);
                        ProgramInfoData programInfoData = null;
                        if (curProgram != null) {
                            programInfoData = new ProgramInfoData();
                            programInfoData.setParentId(parentId);
                            programInfoData.setParentName(parentName);
                            programInfoData.setParentImageUrl(null);
                            // A compilation entry is its own compilation: both ids equal the entry
                            // id, which later keys its episodes in programMap.
                            if (curProgram.getType() == 1) {
                                programInfoData.setCompilationId(curProgram.getId());
                                programInfoData.setCompilationName(curProgram.getName());
                                programInfoData.setCompilationImage(curProgram.getImageUrl());
                                programInfoData.setVideoId(curProgram.getId());
                                programInfoData.setVideoName(curProgram.getName());
                                programInfoData.setVideoImageUrl(curProgram.getImageUrl());
                            } else if (curProgram.getType() == 2) {
                                // Standalone entries get compilation id 0, which isLastProgram and
                                // isFirstProgram treat as having no compilation.
                                programInfoData.setCompilationId(0);
                                programInfoData.setCompilationName(null);
                                programInfoData.setCompilationImage(null);
                                programInfoData.setVideoId(curProgram.getId());
                                programInfoData.setVideoName(curProgram.getName());
                                programInfoData.setVideoImageUrl(curProgram.getImageUrl());
                                if (StringUtil.isNullOrEmpty(curProgram.getImageUrl()) && "xiaowenhao".equals(categoryName)) {
                                    programInfoData.setVideoImageUrl(defaultImageUrl);
                                }
                            }
                            List<ImageList> programImages = curProgram.getImageList();
                            if (programImages != null && programImages.size() > 0) {
                                String recommendImgUrl = null;
                                for (int j = 0; j < programImages.size(); j++) {
                                    // The first image of type 4 becomes the recommend image; when
                                    // none matches, it is set to null.
                                    if (programImages.get(j).getType() == 4) { //recommend image
                                        recommendImgUrl = programImages.get(j).getFileurl();
                                        break;
                                    }
                                }
                                programInfoData.setRecommendImgUrl(recommendImgUrl);
                            }
                            if (AppHelper.isFreeTrialValid(curProgram.getCharge())) {
                                programInfoData.setFree(0);
                                programInfoData.setProductid(curProgram.getCharge().get(0).getProductid());
                                programInfoData.setProductprice(0);
                            } else if (curProgram.getCharge() != null && curProgram.getCharge().size() > 0) {
                                programInfoData.setFree(curProgram.getCharge().get(0).getFree());
                                programInfoData.setProductid(curProgram.getCharge().get(0).getProductid());
                                programInfoData.setProductprice(curProgram.getCharge().get(0).getProductprice());
                            }
                            programInfoData.setParentIsSeries(0);
                            programInfoData.setType(curProgram.getType());
                            programInfoData.setMediaType(curProgram.getMediaType());
                            programInfoData.setProgramListUrl(curProgram.getProgramListUrl());
                            programInfoData.setDetailUrl(curProgram.getDetailUrl());
                            programInfoData.setTerminalStateUrl(curProgram.getTerminalStateUrl());
                            programInfoData.setDuration(curProgram.getDuration());
                            programInfoData.setPlayCount(curProgram.getPlaycount());
                            programInfoData.setLikeCount(curProgram.getLikeCount());
                            programInfoData.setToggleLike(curProgram.getToggleLike());
                        }
                        if (programInfoData != null) {
                            program_list.add(programInfoData);
                        }
                    }
                }
                // Counts every returned entry, including those skipped for media type, because it
                // is the server offset. Example: 20 entries returned with 3 skipped appends 17 and
                // still adds 20 to loadedCount.
                loadedCount += proList.getList().size();
                app.programList = program_list;
                // The final page is also reported with 138.
                if (loadedCount == totalCount) {
                    notifyListLoadFailed();
                }
                return;
            }
            // An empty page also sends 138.
            if (proList != null && proList.getList() != null && proList.getList().size() <= 0) {
                notifyListLoadFailed();
            }
        }
    }

    /**
     * Sent after each page is handled, so the main client can refresh once the list has reached
     * its end.
     */
    private void notifyProgramsComplete() {
        if (programsComplete && activityMessenger != null) {
            try {
                Message Msg = Message.obtain();
                Msg.what = 136;
                activityMessenger.send(Msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a compilation detail response into its episode list in programMap. Invalid input, a
     * type other than "series", a compilation not in the list, or no playable episodes all report
     * -1 through sendPlayError. With autoPlay the first episode starts; without it, 126 is
     * reported with the compilation id, and a pending prefetch drops that report.
     */
    private void handleSeriesDetail(String jsonData, int compilationId, boolean autoPlay) {
        if (StringUtil.isEmpty(jsonData)) {
            sendPlayError(-1);
            return;
        }
        if (compilationId <= 0) {
            sendPlayError(-1);
            return;
        }
        DetailInfoDatas detailInfoData = JsonParser.parseDetailInfoDatas(jsonData);
        if (detailInfoData != null && "0".equals(detailInfoData.getReturnCode())) {
            if (!("series").equals(detailInfoData.getType())) {
                sendPlayError(-1);
                return;
            }
            if (detailInfoData.getSeriesList() != null && detailInfoData.getSeriesList().getList() != null
                    && detailInfoData.getSeriesList().getList().size() > 0) {
                List<SeriesList> list
                        = detailInfoData.getSeriesList().getList();
                int listItemIndex = indexOfVideo(compilationId);
                if (listItemIndex >= 0) {
                    ProgramInfoData listProgram = getListProgram(listItemIndex);
                    List<ProgramInfoData> series_program_list
                            = new ArrayList<ProgramInfoData>();
                    for (int i = 0; i < list.size(); i++) {
                        SeriesList seriesListItem = list.get(i);
                        // Only media type 1 episodes are kept, matching the filter in
                        // handleProgramList.
                        if (seriesListItem.getMediaType() == 1) {
                            ProgramInfoData series_ProgramInfo
                                    = buildSeriesProgram(listProgram, seriesListItem, detailInfoData);
                            if (series_ProgramInfo != null) {
                                series_program_list.add(series_ProgramInfo);
                            }
                        }
                    }
                    if (series_program_list.size() > 0) {
                        Map<Integer, List<ProgramInfoData>> listItemsMap
                                = app.getProgramMap();
                        // Replaces any earlier episode list for this compilation.
                        listItemsMap.put(compilationId, series_program_list);
                        app.programMap = listItemsMap;
                        if (autoPlay) {
                            app.selectedIndex = listItemIndex;
                            app.pageIndex = 0;
                            sendStatusToClient(false);
                            startPlayingProgram(1);
                            return;
                        }
                        sendPlayError(compilationId);
                        return;
                    }
                }
                sendPlayError(-1);
                return;
            }
            // The detail has no episodes. The error is reported, and the compilation is stored
            // with an empty list so that playNext and playPrevious step over it. Example: an empty
            // compilation at index 3 with autoPlay selects index 4, page 0, and posts 123.
            sendPlayError(-1);
            int listItemIndex = indexOfVideo(compilationId);
            if (listItemIndex >= 0 && getListProgram(listItemIndex) != null) {
                Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                listItemsMap.put(compilationId, new ArrayList<ProgramInfoData>());
                app.programMap = listItemsMap;
                if (autoPlay) {
                    List<ProgramInfoData> programList = app.getProgramList();
                    if (programList != null && listItemIndex < programList.size() - 1) {
                        app.selectedIndex = listItemIndex + 1;
                        app.pageIndex = 0;
                        Message msg1 = Message.obtain();
                        msg1.what = 123;
                        try {
                            serviceMessenger.send(msg1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return;
        }
        sendPlayError(-1);
    }

    /**
     * Passes the first page of comments to the main client as what 140, with the total count in
     * arg1 and the list in obj. A result without code 1 or without data is dropped.
     */
    private void handleComments(String json) {
        if (!StringUtil.isNullOrEmpty(json)) {
            MessageInfo info = JsonParser.parseMessageInfo(json);
            if (info == null || info.getCode() != 1) {
                return;
            }
            if (info.getResultObj() != null) {
                List<MessageDatas> datas = info.getResultObj().getDatas();
                if (datas != null) {
                    int commentCount = info.getResultObj().getTotalCount();
                    try {
                        if (activityMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 140;
                            msg.arg1 = commentCount;
                            msg.obj = datas;
                            activityMessenger.send(msg);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on each timer tick; Observable.interval emits these on the computation scheduler. While
     * playing, it records the position in playPosition and in app.selectedProgram, and sends what
     * 118 with position and duration in milliseconds to the main client.
     */
    private void updateProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            Message msg = Message.obtain();
            msg.what = 118;
            msg.arg1 = currentPosition;
            msg.arg2 = duration;
            playPosition = currentPosition;
            ProgramInfoData selectedProgram = app.selectedProgram;
            if (selectedProgram != null) {
                selectedProgram.setHistoryTime(currentPosition);
                selectedProgram.setTotalTime(duration);
                app.selectedProgram = selectedProgram;
            }
            if (activityMessenger != null) {
                try {
                    activityMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the current play state once to the client just registered under this request code, so
     * a newly opened screen shows it at once. Codes without a mapped client send nothing.
     */
    private void sendPlayStatusTo(int registerType) {
        if (mediaPlayer != null) {
            Message Msg = Message.obtain();
            if (Msg != null) {
                Msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
                Msg.what = 113;
                Messenger messenger = null;
                switch (registerType) {
                    case 129:
                        messenger = programMessenger;
                        break;
                    case 130:
                        messenger = statusMessenger;
                        break;
                    case 142:
                        messenger = seriesMessenger;
                        break;
                    case 144:
                        messenger = detailMessenger;
                        break;
                    case 145:
                        messenger = historyMessenger;
                        break;
                    case 150:
                        messenger = messageMessenger;
                        break;
                    case 151:
                        messenger = lrcMessenger;
                        break;
                }
                if (messenger != null) {
                    try {
                        messenger.send(Msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Restarts the selected item from the beginning: the current position is saved first, a
     * playing track is paused, and startPlayingProgram fetches the source again.
     */
    private void replayCurrentProgram() {
        savePlayTimeHistory();
        requestAudioFocus();  //确保对焦，避免无焦播放
        if (mediaPlayer != null) {
            if (mediaPlayer != null && playPosition > 0 && mediaPlayer.isPlaying()) {
                playPosition = 0;
                mediaPlayer.pause();
            }
            sendStatusToClient(false);
            startPlayingProgram(1);
            updateNotification(false);
        }
    }

    /**
     * Sends arg1 0 to every secondary client and shows the paused icon, whatever the player is
     * doing; the main client is not included.
     */
    private void notifyAllPaused() {
        try {
            if (commentMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                commentMessenger.send(msg);
            }
            if (detailMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                detailMessenger.send(msg);
            }
            if (lrcMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                lrcMessenger.send(msg);
            }
            if (seriesMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                seriesMessenger.send(msg);
            }
            if (programMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                programMessenger.send(msg);
            }
            if (messageMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                messageMessenger.send(msg);
            }
            if (historyMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                historyMessenger.send(msg);
            }
            if (statusMessenger != null) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                msg.what = 113;
                statusMessenger.send(msg);
            }
            updateNotification(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules comment loading for the selected item through 555; request 123 uses it when
     * playback stops at the end of the list.
     */
    private void postCurrentProgramComments() {
        if (messageHandler != null) {
            ProgramInfoData selectedProgramInfo = getProgramAt(app.selectedIndex, app.pageIndex);
            if (selectedProgramInfo != null) {
                Message message = messageHandler.handler.obtainMessage();
                message.what = 555;
                message.obj = selectedProgramInfo;
                messageHandler.sendMessageWithDelay(message);
            }
        }
    }

    /**
     * Moves to the next item. Inside a loaded compilation it steps to the next episode. After the
     * last episode or a standalone item it moves to the next list entry, starting a compilation at
     * its first episode and stepping over compilations known to be empty. At the end of the list,
     * mode 1 only reports the state and mode 2 wraps to index 0. Example: index 2 holds 4
     * episodes; pageIndex 1 goes to 2, and pageIndex 3 goes to index 3.
     */
    private void playNext() {
        // The outgoing track's position is stored before the selection changes.
        savePlayTimeHistory();

        int selectedIndex = app.selectedIndex;
        int pageIndex = app.pageIndex;
        List<ProgramInfoData> programList = app.getProgramList();
        Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
        if (programList != null && selectedIndex < programList.size() && programList.size() > 0) {
            if (programList.get(selectedIndex).getType() == 1) {
                if (listItemsMap.containsKey(programList.get(selectedIndex).getVideoId())) {
                    List<ProgramInfoData> program_series_List
                            = listItemsMap.get(programList.get(selectedIndex).getVideoId());
                    if (program_series_List != null && pageIndex < program_series_List.size() - 1) {
                        app.selectedIndex = selectedIndex;
                        app.pageIndex = pageIndex + 1;
                        sendStatusToClient(false);
                        startPlayingProgram(1);
                    } else {
                        if (program_series_List != null && pageIndex == program_series_List.size() - 1) {
                            if (selectedIndex < programList.size() - 1) {
                                if (programList.get(selectedIndex + 1).getType() == 1) {
                                    playListItem(selectedIndex + 1);
                                } else {
                                    app.selectedIndex = selectedIndex + 1;
                                    app.pageIndex = selectedIndex + 1;
                                    sendStatusToClient(false);
                                    startPlayingProgram(1);
                                }
                            } else {
                                int loopMode = PreferenceUtil
                                        .get(this, "playModel", 1);
                                if (loopMode == 1) {
                                    notifyPlayState(false);
                                } else if (loopMode == 2) {
                                    app.selectedIndex = 0;
                                    app.pageIndex = 0;
                                    playFromIndex(0);
                                }
                            }
                        } else {
                            // An empty episode list matches neither branch above, so the entry is
                            // skipped by selecting the next one and posting 123.
                            if (program_series_List != null && program_series_List.size() == 0) {
                                if (selectedIndex < programList.size() - 1) {
                                    app.selectedIndex = selectedIndex + 1;
                                    app.pageIndex = 0;
                                    Message msg1 = Message.obtain();
                                    msg1.what = 123;
                                    try {
                                        serviceMessenger.send(msg1);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The compilation is not loaded yet, so its episodes are fetched and play
                    // starts from the first.
                    playCurrentItem();
                }
            } else {
                if (selectedIndex < programList.size() - 1) {
                    if (programList.get(selectedIndex + 1).getType() == 1) {
                        List<ProgramInfoData> program_series_List
                                = listItemsMap.get(programList.get(selectedIndex + 1).getVideoId());
                        // The next compilation is known to be empty, so the selection jumps two
                        // entries ahead and the next logic runs again through 123. When that
                        // compilation is the last entry, nothing happens.
                        if (program_series_List != null && program_series_List.size() == 0) {
                            if (selectedIndex + 1 < programList.size() - 1) {
                                app.selectedIndex = selectedIndex + 1 + 1;
                                app.pageIndex = 0;
                                Message msg1 = Message.obtain();
                                msg1.what = 123;
                                try {
                                    serviceMessenger.send(msg1);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            playListItem(selectedIndex + 1);
                        }
                    } else {
                        app.selectedIndex = selectedIndex + 1;
                        app.pageIndex = selectedIndex + 1;
                        sendStatusToClient(false);
                        startPlayingProgram(1);
                    }
                } else if (selectedIndex == programList.size() - 1) {
                    int loopMode = PreferenceUtil
                            .get(this, "playModel", 1);
                    if (loopMode == 1) {
                        notifyPlayState(false);
                    } else if (loopMode == 2) {
                        app.selectedIndex = 0;
                        app.pageIndex = 0;
                        playFromIndex(0);
                    }
                }
            }
        }
    }

    /**
     * Mirror of isLastProgram for the start of the list. Mode 2 never has a first item and an
     * empty list always does. A standalone item is first at index 0. An episode at index 0 is
     * first on page 0, or on any page when its episodes are not loaded.
     */
    private boolean isFirstProgram() {
        if (PreferenceUtil.get(this, "playModel", 1) != 2) {
            if (app.getProgramList() == null || app.getProgramList().size() <= 0) {
                return true;
            }
            int selectedIndex = app.selectedIndex;
            int pageIndex = app.pageIndex;
            ProgramInfoData currentProgramInfo = getProgramAt(selectedIndex, pageIndex);
            if (currentProgramInfo != null) {
                if (currentProgramInfo.getCompilationId() == -1 || currentProgramInfo.getCompilationId() == 0) {
                    return selectedIndex == 0;
                }
                if (selectedIndex == 0) {
                    Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
                    if (listItemsMap != null) {
                        List<ProgramInfoData> program_series_List = listItemsMap.get(currentProgramInfo.getCompilationId());
                        if (program_series_List != null && program_series_List.size() > 0) {
                            return pageIndex == 0;
                        }
                        List<ProgramInfoData> programList = app.getProgramList();
                        if (programList != null && programList.size() > 0) {
                            return selectedIndex == 0;
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves to the previous item, mirroring playNext. It uses playModel 2 so pay-gated items keep
     * skipping backwards through 124, and it sends obj true in the 114 status. Moving back into a
     * different compilation starts its first episode, not its last.
     */
    private void playPrevious() {
        savePlayTimeHistory();

        int selectedIndex = app.selectedIndex;
        int pageIndex = app.pageIndex;
        List<ProgramInfoData> programList = app.getProgramList();
        Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
        if (programList != null && selectedIndex < programList.size()) {
            if (programList.get(selectedIndex).getType() == 1) {
                if (listItemsMap.containsKey(programList.get(selectedIndex).getVideoId())) {
                    List<ProgramInfoData> program_series_List
                            = listItemsMap.get(programList.get(selectedIndex).getVideoId());
                    if (program_series_List != null && pageIndex > 0) {
                        app.selectedIndex = selectedIndex;
                        app.pageIndex = pageIndex - 1;
                        sendStatusToClient(true);
                        startPlayingProgram(2);
                    } else {
                        // At the first episode, the previous list entry decides where to go.
                        if (program_series_List != null && pageIndex == 0) {
                            if (selectedIndex > 0) {
                                if (programList.get(selectedIndex - 1).getType() == 1) {
                                    List<ProgramInfoData> program_series_List2 = listItemsMap.get(programList.get(selectedIndex - 1).getVideoId());
                                    if (program_series_List2 != null && program_series_List2.size() == 0) {
                                        // The previous compilation is known to be empty, so the
                                        // selection jumps two entries back and runs again through
                                        // 124.
                                        if (selectedIndex - 1 > 0) {
                                            app.selectedIndex = selectedIndex - 1 - 1;
                                            app.pageIndex = selectedIndex - 1 - 1;
                                            Message msg1 = Message.obtain();
                                            msg1.what = 124;
                                            try {
                                                serviceMessenger.send(msg1);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        playListItem(selectedIndex - 1);
                                    }
                                } else {
                                    app.selectedIndex = selectedIndex - 1;
                                    app.pageIndex = selectedIndex - 1;
                                    sendStatusToClient(true);
                                    startPlayingProgram(2);
                                }
                            } else {
                                // At index 0 only mode 2 wraps, to the last entry; for a
                                // compilation, playFromIndex starts its first episode.
                                int loopMode = PreferenceUtil
                                        .get(this, "playModel", 1);
                                if (loopMode != 1 && loopMode == 2) {
                                    int size = programList.size();
                                    app.selectedIndex = size - 1;
                                    app.pageIndex = 0;
                                    playFromIndex(size - 1);
                                }
                            }
                        } else {
                            if (program_series_List != null && program_series_List.size() == 0) {
                                if (selectedIndex > 0) {
                                    app.selectedIndex = selectedIndex - 1;
                                    app.pageIndex = 0;
                                    Message msg1 = Message.obtain();
                                    msg1.what = 124;
                                    try {
                                        serviceMessenger.send(msg1);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    playCurrentItem();
                }
            } else {
                if (selectedIndex > 0) {
                    if (programList.get(selectedIndex - 1).getType() == 1) {
                        playListItem(selectedIndex - 1);
                    } else {
                        app.selectedIndex = selectedIndex - 1;
                        app.pageIndex = selectedIndex - 1;
                        sendStatusToClient(true);
                        startPlayingProgram(2);
                    }
                } else if (selectedIndex == 0) {
                    int loopMode = PreferenceUtil
                            .get(this, "playModel", 1);
                    if (loopMode != 1 && loopMode == 2) {
                        int size = programList.size();
                        app.selectedIndex = size - 1;
                        app.pageIndex = 0;
                        playFromIndex(size - 1);
                    }
                }
            }
        }
    }

    /**
     * Toggles between pause and resume. A paused track (playPosition above zero) resumes only when
     * a finished local copy exists or the network is up. When nothing has played yet, it does
     * nothing.
     */
    private void togglePlayPause() {
        requestAudioFocus();  //确保对焦，避免无焦播放
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else if (playPosition > 0) {
                ProgramInfoData selectedProgramInfo = getProgramAt(app.selectedIndex, app.pageIndex);
                if (selectedProgramInfo != null) {
                    ProgramInfoData programInfo = audioDownloadDb.getProgram(selectedProgramInfo.getVideoId());
                    if (programInfo != null
                            && programInfo.getIsFinish() == 1
                            && FileUtil.exists(programInfo.getFilePath())) {
                        // startPlayback resumes from the player's own position and resets
                        // playPosition until the next tick.
                        startPlayback();
                    } else {
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            startPlayback();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the client registered under a tag from request 152. Tags 1 to 9 clear
     * activityMessenger, commentMessenger, detailMessenger, lrcMessenger, seriesMessenger,
     * programMessenger, messageMessenger, historyMessenger and statusMessenger in that order.
     */
    private void unregisterMessenger(int viewTag) {
        switch (viewTag) {
            case 1:
                activityMessenger = null;
                break;
            case 2:
                commentMessenger = null;
                break;
            case 3:
                detailMessenger = null;
                break;
            case 4:
                lrcMessenger = null;
                break;
            case 5:
                seriesMessenger = null;
                break;
            case 6:
                programMessenger = null;
                break;
            case 7:
                messageMessenger = null;
                break;
            case 8:
                historyMessenger = null;
                break;
            case 9:
                statusMessenger = null;
                break;
        }
    }

    /**
     * Play button of the notification. A pay-gated item shows a toast. Otherwise, when a finished
     * local copy exists or the network is up, request 120 toggles playback; without either, a
     * no-network toast is shown.
     */
    private void handleNotificationPlay() {
        ProgramInfoData currentProgramInfo = getProgramAt(app.selectedIndex, app.pageIndex);
        if (currentProgramInfo != null) {
            if (currentProgramInfo.getFree() == 1 && currentProgramInfo.getIsListener() != 0) {
                toast.show(R.string.pay_listener);
            } else {
                if (audioDownloadDb == null) {
                    audioDownloadDb = new DownloadDatabase(this, "AudioDownloads");
                }

                ProgramInfoData programInfo = audioDownloadDb.getProgram(currentProgramInfo.getVideoId());
                if (programInfo != null
                        && programInfo.getIsFinish() == 1
                        && FileUtil.exists(programInfo.getFilePath())) {
                    if (serviceHandler != null) {
                        Message message = Message.obtain();
                        message.what = 120;
                        serviceHandler.sendMessage(message);
                    }
                } else {
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        Message message = Message.obtain();
                        message.what = 120;
                        serviceHandler.sendMessage(message);
                    } else {
                        toast.show(R.string.network_invalid);
                    }
                }
            }
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // onDestroy sets messageHandler to null, so results arriving after that are ignored.
            if (messageHandler == null) return true;

            switch (msg.what) {
                case 146:
                    handleProgramList((String) msg.obj);
                    notifyProgramsComplete();
                    break;
                case 147:
                    AudioPlayandLrcData audioPlayandLrcData = (AudioPlayandLrcData) msg.obj;
                    if (audioPlayandLrcData != null) {
                        localFilePlaying = true;
                        // A local file path, so no space encoding is applied.
                        preparePlayUrl(audioPlayandLrcData.getPlayUrl(), false);
                    }
                    break;
                case 149:
                    // A usable address is prepared with space encoding. Return code "202" starts
                    // the re-login flow, which retries later through 999, and any other failure
                    // skips to the next item.
                    if (parseTerminalInfo((String) msg.obj)) {
                        String playUrl = terminalInfo.getUrlobj().get(0).getPlayUrl().trim();
                        localFilePlaying = true;
                        preparePlayUrl(playUrl, true);
                    } else if (terminalInfo != null && "202".equals(terminalInfo.getReturnCode())) {
                        requestLoginCode();
                    } else {
                        Message msg1 = Message.obtain();
                        msg1.what = 123;
                        try {
                            serviceMessenger.send(msg1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 314:
                    // arg2 1 (playModel 1) means play as soon as the episodes are stored.
                    handleSeriesDetail((String) msg.obj, msg.arg1, msg.arg2 == 1);
                    break;
                case 555:
                    ProgramInfoData programInfo = (ProgramInfoData) msg.obj;
                    if (programInfo != null) {
                        loadComments(programInfo);
                    }
                    break;
                case 666:
                    handleComments((String) msg.obj);
                    break;
                case MSG_DELAYED_RESUME:
                    // Runs only while the main client is registered. The player restarts after
                    // focus is requested again, and 133 with obj false and arg1 100 tells the
                    // client buffering has ended.
                    if (mediaPlayer != null && activityMessenger != null) {
                        buffering = false;
                        requestAudioFocus();  //确保对焦，避免无焦播放
                        mediaPlayer.start();
                        notifyPlayState(false);

                        Message msg1 = Message.obtain();
                        msg1.obj = false;
                        msg1.arg1 = 100;
                        msg1.what = 133;
                        try {
                            activityMessenger.send(msg1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_SEEK_CHECK:
                    // Stall check: a player that claims to be playing but still reports position 0
                    // is moved to 500 ms and started again. The check is skipped after an error.
                    if (mediaPlayer != null && !playerError) {
                        if (mediaPlayer.isPlaying()) {
                            if (mediaPlayer.getCurrentPosition() == 0) {
                                // playback stuck at the start: nudge it forward
                                mediaPlayer.pause();
                                mediaPlayer.seekTo(500);
                                mediaPlayer.start();
                            }
                        }
                    }
                    break;
                case MSG_PLAY_NEXT:
                    startPlayingProgram(123);
                    break;
            }

            return false;
        }
    };

    /**
     * Reacts to focus changes. A permanent loss pauses and gives up focus, and a transient loss
     * pauses through request 134. Regaining focus or ducking changes nothing, so playback never
     * resumes on its own.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pausePlayback();
                    if (focusListener != null) {
                        audioManager.abandonAudioFocus(focusListener);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (serviceHandler != null) {
                        serviceHandler.sendEmptyMessage(134);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }

    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Pauses through request 134 when the "pausePlayBroadcast" local broadcast arrives; other
     * actions are ignored.
     */
    public BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            char c = 65535;
            // The hash switch only narrows the candidates and the equals check decides; for any
            // other action, c keeps its starting value.
            switch (action.hashCode()) {
                case -501104233:
                    if (action.equals("pausePlayBroadcast")) {
                        c = 0;
                        break;
                    }
            }
            switch (c) {
                case 0:
                    if (serviceHandler != null) {
                        serviceHandler.sendEmptyMessage(134);
                    }
                    break;
            }
        }
    };

    /**
     * Ignores the first callback, then acts on each change. On network types 0 or 1, the selected
     * item starts again from the beginning, unless an address was already given and a position
     * recorded. On other types, a toast is shown and playback pauses unless a finished local copy
     * exists.
     */
    @Override
    public final void onNetworkChanged(int networkType) {
        if (!firstNetworkCheck) {
            firstNetworkCheck = false;

            ProgramInfoData currentProgramInfo = getProgramAt(app.selectedIndex, app.pageIndex);
            if (currentProgramInfo == null) return;

            // Looked up before the branch, but only the offline path uses it.
            ProgramInfoData programInfo = audioDownloadDb.getProgram(currentProgramInfo.getVideoId());

            if (networkType == 1 || networkType == 0) {
                //wifi or mobile
                if (localFilePlaying) {
                    if (playPosition == 0) {
                        startPlayingProgram(1);
                    }
                } else {
                    startPlayingProgram(1);
                }
            } else {
                //no-vlid
                toast.show(R.string.no_net);
                if (programInfo != null && programInfo.getIsFinish() == 1
                        && FileUtil.exists(programInfo.getFilePath())) {
                } else {
                    if (serviceHandler != null) {
                        serviceHandler.sendEmptyMessage(134);
                    }
                }
            }
        } else {
            firstNetworkCheck = false;
        }
    }

    /**
     * Stores the outgoing track's position so it can resume later. Only positions above zero and
     * more than one second before the end are saved: for a 300000 ms track, 299500 is not saved
     * and 120000 is. app.selectedProgram is cleared either way, so the same position is never
     * saved twice.
     */
    private void savePlayTimeHistory() {
        ProgramInfoData currentProgramInfo = app.selectedProgram;
        if (currentProgramInfo != null) {
            if (currentProgramInfo.getHistoryTime() > 0
                    && currentProgramInfo.getHistoryTime() < currentProgramInfo.getTotalTime() - 1000) {
                ProgramInfoCache allPlayTimeHistoryDb = new ProgramInfoCache(this, "AllPlayTimeHistory" + userId);
                allPlayTimeHistoryDb.saveProgram(currentProgramInfo);
            }
            app.selectedProgram = null;
        }
    }

    /**
     * Saves the playlist the selected item belongs to as the user's last-played list. That is the
     * whole list for a standalone item and the compilation's episodes for an episode. When an
     * episode's compilation has no loaded episodes, the whole list is saved if the episode's id
     * appears in it.
     */
    private void saveLastPlayHistory() {
        int pageIndex = app.pageIndex;
        ProgramInfoData currentProgramInfo = getProgramAt(app.selectedIndex, pageIndex);
        if (currentProgramInfo == null) return;

        ProgramInfoCache lastPlayCache = new ProgramInfoCache(this, "LastPlayHistory" + userId);

        if (currentProgramInfo.getParentIsSeries() == 0) {
            lastPlayCache.replaceAll(app.getProgramList());
        } else {
            Map<Integer, List<ProgramInfoData>> listItemsMap = app.getProgramMap();
            if (listItemsMap != null && listItemsMap.containsKey(currentProgramInfo.getCompilationId())) {
                lastPlayCache.replaceAll(listItemsMap.get(currentProgramInfo.getCompilationId()));
            } else {
                List<ProgramInfoData> programList = app.getProgramList();
                if (programList != null && programList.size() > 0) {
                    boolean included = false;
                    for (int i = 0; i < programList.size(); i++) {
                        if (currentProgramInfo.getVideoId() == programList.get(i).getVideoId()) {
                            included = true;
                            break;
                        }
                    }
                    if (included) {
                        lastPlayCache.replaceAll(programList);
                    }
                }
            }
        }
    }

    /**
     * 取消更新进度的计时器。
     */
    private void cancelProgressTimer() {
        // Does nothing when there is no active subscriber, so repeated calls have no effect.
        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        // The history is saved first, while app state and the player still exist.
        savePlayTimeHistory();
        saveLastPlayHistory();

        if (musicNotification != null) {
            musicNotification.release();
        }
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
        }

        if (messageHandler != null) {
            // Setting the handler to null makes handlerCallback ignore any result that still
            // arrives.
            messageHandler.removeAllCallbacks();
            messageHandler = null;
        }
        if (mediaPlayer != null) {
            // Stop and release free the player, and the null checks elsewhere turn any later call
            // into a no-op.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (serviceHandler != null) {
            // Pending requests, such as delayed pauses or seeks, are dropped.
            serviceHandler.removeCallbacksAndMessages(null);
            serviceHandler = null;
        }

        cancelProgressTimer();
        if (networkType != null) {
            networkType.unregister();
        }

        activityMessenger = null;
        commentMessenger = null;
        detailMessenger = null;
        lrcMessenger = null;
        seriesMessenger = null;
        programMessenger = null;
        messageMessenger = null;
        historyMessenger = null;
        statusMessenger = null;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(pauseReceiver);

        // Cancels in-flight play-address, login, page and episode requests.
        RetrofitClient.getInstance().cancel(TAG);
        RetrofitClient.getInstance().cancel("programListTag");
        RetrofitClient.getInstance().cancel("seriesTag");

        super.onDestroy();
    }

    /**
     * Dispatches numbered client requests. The WeakReference lets the service be collected while
     * messages wait, and once it is gone each message is dropped.
     */
    static final class ServiceHandler extends Handler {
        private WeakReference<AudioPlayerService> serviceRef;

        public ServiceHandler(AudioPlayerService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final AudioPlayerService service = serviceRef.get();
            if (service == null) return;

            switch (msg.what) {
                case 110:
                    // obj must be a Boolean. True pauses at once and also pauses every later
                    // start.
                    service.pausedByBroadcast = (Boolean) msg.obj;
                    if (service.pausedByBroadcast && service.serviceHandler != null) {
                        service.serviceHandler.sendEmptyMessage(134);
                    }
                    break;
                case 111:
                    // Main client registration: stores its reply channel, applies the loop mode
                    // from arg1, and reads autoPlay from obj, which must be a Boolean.
                    service.activityMessenger = msg.replyTo;
                    service.setLoopMode(msg.arg1); // music-play-model ...
                    boolean autoPlay = (Boolean) msg.obj;

                    /**
                     * First Activity ... play
                     */
                    if (service.mediaPlayer != null) {
                        if (autoPlay) {
                            // A track has already started: report it if playing, otherwise resume
                            // it from the player's position. Either way, comments are reloaded
                            // through 141.
                            if (service.playPosition > 0) {
                                //if restart when playing ...
                                if (service.mediaPlayer.isPlaying()) {
                                    service.notifyPlayState(true);
                                } else if (service.playPosition > 0) {
                                    service.playPosition = 0;
                                    service.mediaPlayer.start();
                                    service.notifyPlayState(false);
                                }
                                service.serviceHandler.sendEmptyMessage(141);
                            } else {
                                if (service.app == null) {
                                    service.app = ProApplication.getInstance();
                                }
                                ProgramInfoData selectedProgramInfo = service.getProgramAt(service.app.selectedIndex, service.app.pageIndex);
                                // Nothing has started yet: a pay-gated episode shows the pay toast
                                // instead of starting, and anything else starts the selected item.
                                if (selectedProgramInfo != null && selectedProgramInfo.getParentIsSeries() == 1
                                        && selectedProgramInfo.getFree() == 1
                                        && selectedProgramInfo.getIsListener() != 0) {
                                    service.toast.show(R.string.pay_listener);
                                    service.notifyPlayState(false);
                                    service.serviceHandler.sendEmptyMessage(141);
                                } else {
                                    service.notifyPlayState(true);
                                    service.startPlayingProgram(1);
                                }
                            }
                        } else {
                            service.notifyPlayState(true);
                        }
                    }
                    break;
                case 112:
                    service.commentMessenger = msg.replyTo;
                    break;
                case 115:
                    // Restarts the selected item; a playing track is halted and its position saved
                    // first.
                    if (service.mediaPlayer != null && service.playPosition > 0) {
                        if (service.mediaPlayer.isPlaying()) {
                            service.playPosition = 0;
                            service.mediaPlayer.pause();
                            service.notifyPlayState(true);
                        }
                        service.savePlayTimeHistory();
                    }
                    service.startPlayingProgram(1);
                    break;
                case 116:
                    service.replayCurrentProgram();
                    break;
                case 119:
                    if (service.mediaPlayer != null) {
                        // Seeks to arg1 milliseconds and keeps or resumes playing; on a paused
                        // player a target of 0 only seeks.
                        service.playPosition = msg.arg1;
                        service.mediaPlayer.seekTo(service.playPosition);
                        if (service.mediaPlayer.isPlaying()) {
                            service.mediaPlayer.start();

                        } else {
                            if (service.playPosition > 0) {
                                service.mediaPlayer.start();
                                service.notifyPlayState(false);
                            }
                        }
                    }
                    break;
                case 120:
                    service.togglePlayPause();
                    break;
                case 121:
                    // Pause request: a started, playing track is paused. If nothing has started
                    // yet, every client is still told the state is paused.
                    if (service.mediaPlayer != null) {
                        if (service.playPosition > 0) {
                            if (service.mediaPlayer.isPlaying()) {
                                service.mediaPlayer.pause();
                                service.notifyPlayState(false);
                            }
                            break;
                        }
                        service.notifyPlayState(false);
                        service.notifyAllPaused();
                    }
                    break;
                case 122:
                    service.setLoopMode(msg.arg1);
                    break;
                case 123:
                    // Next request at the end of the list: secondary clients are told it is paused
                    // when nothing is playing, comments are loaded, and the pay-last or no-more
                    // toast is shown instead of moving on.
                    if (service.isLastProgram()) {
                        if (service.mediaPlayer == null || service.playPosition <= 0 || !service.mediaPlayer.isPlaying()) {
                            service.notifyAllPaused();
                        }

                        if (service.payListenerLast) {
                            service.notifyPlayState(false);
                            service.postCurrentProgramComments();
                            service.toast.show(R.string.pay_listener_last);
                            return;
                        }
                        service.postCurrentProgramComments();
                        service.toast.show(R.string.no_more_program);
                        return;
                    }
                    // A playing track is halted before switching.
                    if (service.mediaPlayer != null && service.playPosition > 0 && service.mediaPlayer.isPlaying()) {
                        //if restart when playing ...
                        service.playPosition = 0;
                        service.mediaPlayer.pause();
                    }
                    service.playNext();
                    break;
                case 124:
                    // Previous request at the start of the list: only the paused state and the
                    // no-more toast are shown.
                    if (service.isFirstProgram()) {
                        if (service.mediaPlayer == null || service.playPosition <= 0 || !service.mediaPlayer.isPlaying()) {
                            service.notifyAllPaused();
                        }
                        service.toast.show(R.string.no_more_program);
                        return;
                    }
                    if (service.mediaPlayer != null && service.playPosition > 0 && service.mediaPlayer.isPlaying()) {
                        //if restart when playing ...
                        service.playPosition = 0;
                        service.mediaPlayer.pause();
                    }
                    service.playPrevious();
                    break;
                case 125:
                    // Loads episodes without playing (playModel 2, autoPlay false), so errors and
                    // the final 126 reach the main client.
                    service.loadSeriesDetail((ProgramInfoData) msg.obj, false, 2);
                    break;
                case 127:
                    // History is saved for the given indexes only once a track has ticked.
                    if (service.mediaPlayer != null && service.playPosition > 0) {
                        service.saveHistory(msg.arg1, msg.arg2);
                    }
                    break;
                case 129:
                    // Each registration code (129, 130, 142, 144, 145, 150 and 151) stores the
                    // client's reply channel and sends it the current state.
                    service.programMessenger = msg.replyTo;
                    service.sendPlayStatusTo(129);
                    break;
                case 130:
                    service.statusMessenger = msg.replyTo;
                    service.sendPlayStatusTo(130);
                    break;
                case 132:
                    service.replayCurrentProgram();
                    break;
                case 134:
                    // Pause request used by focus loss, broadcasts and delayed pauses; it acts
                    // only on a started, playing track.
                    if (service.mediaPlayer != null && service.playPosition > 0 && service.mediaPlayer.isPlaying()) {
                        service.mediaPlayer.pause();
                        service.notifyPlayState(false);
                    }
                    break;
                case 135:
                    // Paging state for loadNextPrograms: obj is the category, arg1 the count
                    // already loaded and arg2 the total.
                    service.categoryDatas = (CategoryDatas) msg.obj;
                    service.loadedCount = msg.arg1;
                    service.totalCount = msg.arg2;
                    List<ProgramInfoData> programList = service.app.getProgramList();
                    if (programList != null && programList.size() > 0) {
                        service.parentId = programList.get(0).getParentId();
                        service.parentName = programList.get(0).getParentName();
                    }
                    break;
                case 137:
                    // obj must be a Boolean; the next page is requested whatever its value.
                    service.programsComplete = (Boolean) msg.obj;
                    service.loadNextPrograms();
                    break;
                case 141:
                    ProgramInfoData selectedProgramInfo = service.getProgramAt(service.app.selectedIndex, service.app.pageIndex);
                    if (selectedProgramInfo != null) {
                        service.loadComments(selectedProgramInfo);
                    }
                    break;
                case 142:
                    service.seriesMessenger = msg.replyTo;
                    service.sendPlayStatusTo(142);
                    break;
                case 144:
                    service.detailMessenger = msg.replyTo;
                    service.sendPlayStatusTo(144);
                    break;
                case 145:
                    service.historyMessenger = msg.replyTo;
                    service.sendPlayStatusTo(145);
                    break;
                case 150:
                    service.messageMessenger = msg.replyTo;
                    service.sendPlayStatusTo(150);
                    break;
                case 151:
                    service.lrcMessenger = msg.replyTo;
                    service.sendPlayStatusTo(151);
                    break;
                case 152:
                    service.unregisterMessenger(msg.arg1);
                    break;
                case 153:
                    service.saveLastPlayHistory();
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Handles the notification buttons by the int extra "notificationType": 30001 toggles play,
     * 30002 does nothing, and 30003 pauses and removes the notification. A missing extra reads as
     * -1 and is ignored, like any value not above zero.
     */
    static final class NotificationReceiver extends BroadcastReceiver {
        private int lastNotificationType = 0;
        private WeakReference<AudioPlayerService> serviceRef = null;

        public NotificationReceiver(AudioPlayerService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.lastNotificationType = intent.getIntExtra("notificationType", -1);
            if (this.lastNotificationType > 0) {
                int type = this.lastNotificationType;
                AudioPlayerService service = serviceRef.get();
                if (service == null) return;

                switch (type) {
                    case 30001:
                        service.handleNotificationPlay();
                        break;
                    case 30002:
                        break;
                    case 30003:
                        service.pausePlayback();
                        service.musicNotification.release();
                        break;
                }
            }
        }
    }
}
