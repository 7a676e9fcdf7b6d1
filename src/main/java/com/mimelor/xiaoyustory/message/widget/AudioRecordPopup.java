/*
 * Shows a bottom popup with a hold-to-talk button that records microphone audio into a WAV file in
 * the external cache directory and, on release, encodes it to MP3 in a background task. The
 * button's touch listener drives the flow: a press schedules recorder setup on timerHandler 150 ms
 * later. The timer callback then ticks about once a second to update the seconds label and stops
 * the recorder at 60 seconds. Release or cancel decides between discarding and finishing. Recorder
 * state lives in the shared AudioRecordManager singleton, which this class configures field by
 * field, and progress goes out through RecordListener status codes, with the MP3 delivered by
 * onRecordFinished.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.TimeUtil;
import com.common.lamejava.mp3.Mp3Encoder;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.message.AudioRecordManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录音Popup
 */
public class AudioRecordPopup extends PopupWindow {
    private View rootView = null;
    private ImageView switchInputIcon = null;
    private ImageButton recordButton = null;
    TextView tipText = null;
    RelativeLayout waveLayout = null;
    private SimpleDraweeView waveGif = null;
    private TextView timeText = null;
    private View anchorView = null;
    Context context = null;
    /**
     * Set while the finger is more than 150 px above the press point, and on a system cancel.
     * Cleared on each new press.
     */
    boolean cancelled = false;
    /**
     * Set on release or cancel. The delayed setup runnable and the timer both check it, so they do
     * nothing once the finger is up.
     */
    boolean released = false;
    private int slideMode = 0;
    private float touchStartY = 0;
    /**
     * Holds the press time plus 150 ms, so elapsed time counts from when setup actually runs
     * rather than from the touch.
     */
    private long startTime = 0;
    /**
     * Whole seconds shown in the label, rounded up and capped at 60. On a normal release it is
     * copied into the manager and into the conversion task.
     */
    private long durationSeconds = 0;
    AudioRecordManager recordManager = null;
    public RecordListener listener = null;
    /**
     * Null until Fresco has loaded the wave animation. Every use checks for null, so nothing
     * animates before then.
     */
    Animatable gifAnimation = null;

    /**
     * Carries both the delayed setup runnable and the what-1 ticks. This is why removeMessages(1)
     * stops ticking without dropping a pending setup.
     */
    SafeHandler timerHandler = null;
    private Handler.Callback timerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (timerHandler == null) {
                return true;
            }

            switch (msg.what) {
                case 1:
                    // Elapsed milliseconds are rounded up to whole seconds: 2300 ms gives 2 plus 1
                    // for the remainder, so 3 s, while exactly 2000 ms stays 2.
                    long milsDuration = System.currentTimeMillis() - startTime;
                    durationSeconds = milsDuration / 1000;
                    if (milsDuration % 1000 > 0) {
                        durationSeconds += 1;
                    }
                    // Caps the label at 60 even when a tick lands slightly past the limit.
                    if (durationSeconds > 60) {
                        durationSeconds = 60;
                    }
                    timeText.setText(durationSeconds + "秒");

                    // Once more than 60 000 ms have passed, the recorder is stopped and ticking
                    // ends. Status 5 goes out only if the finger is not in the slide-up cancel
                    // zone. The button release that follows still runs the ACTION_UP branch.
                    if (System.currentTimeMillis() - startTime > 60 * 1000) {
                        recordManager.stopSafely();
                        if (gifAnimation != null) {
                            gifAnimation.stop();
                        }

                        if (listener != null && !cancelled) {
                            // 5: recording reached the 60 second limit
                            listener.onRecordStatus(5);
                        }
                        timerHandler.removeMessages(1);
                    } else {
                        // Each tick schedules the next one 950 ms later. The chain ends when the
                        // finger is up, and removeMessages(1) on release drops a tick that is
                        // already queued.
                        if (!released && timerHandler != null) {
                            timerHandler.sendEmptyMessageDelayed(1, 950);
                        }
                    }
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, as Handler.Callback
            // specifies.
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Resets the per-gesture flags and stores the start height for slide-up
                    // detection.
                    touchStartY = event.getY();
                    cancelled = false;
                    released = false;
                    // The broadcast goes out on every press, even one released before recording is
                    // set up.
                    Intent intent = new Intent();
                    intent.setAction("pausePlayBroadcast");
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                    startTime = System.currentTimeMillis() + 150;
                    // Setup waits 150 ms and is skipped if the finger has lifted or slid into the
                    // cancel zone by then, so a quick tap never opens the recorder.
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled && !released) {
                                waveLayout.setVisibility(View.VISIBLE);

                                if (gifAnimation != null) {
                                    gifAnimation.start();
                                }

                                tipText.setText(context.getString(R.string.record_tip2));

                                // 准备wav文件并开始录音
                                AudioRecordManager manager = recordManager;
                                // The file is named by timestamp in the external cache directory.
                                // When that directory is unavailable, the path becomes an empty
                                // string.
                                File cacheDir = context.getExternalCacheDir();
                                String cachePath = cacheDir != null ? cacheDir.getAbsolutePath() : null;
                                manager.filePath = !TextUtils.isEmpty(cachePath)
                                        ? cachePath + File.separator + TimeUtil.getTimeStamp() + ".wav" : "";
                                // Clears the singleton's leftover state and drops the previous
                                // AudioRecord reference before a new one is built.
                                manager.reset();
                                manager.audioRecord = null;
                                try {
                                    manager.bitsPerSample = 16;
                                    manager.channels = 2;
                                    manager.sampleRate = 16000;
                                    manager.framePeriod = 1920;
                                    // Buffer size in bytes is framePeriod × 2 × bytes per sample ×
                                    // channels: 1920 × 2 × 2 × 2 = 15360. If the platform minimum
                                    // is larger, that minimum is used and framePeriod is
                                    // recomputed as bufferSize / 8, so the manager's read buffer
                                    // stays half the recorder buffer.
                                    int bufferSize = manager.framePeriod * 2 * manager.bitsPerSample * manager.channels / 8;
                                    if (bufferSize < AudioRecord.getMinBufferSize(16000, 3, 2)) {
                                        bufferSize = AudioRecord.getMinBufferSize(16000, 3, 2);
                                        manager.framePeriod = bufferSize / (2 * manager.bitsPerSample * manager.channels / 8);
                                    }
                                    // Uses the same 16000 Hz rate and the same two configuration
                                    // arguments passed to getMinBufferSize, so the minimum checked
                                    // above matches this recorder.
                                    manager.audioRecord = new AudioRecord(1, 16000, 3, 2, bufferSize);
                                    // A recorder that fails to initialize is turned into an
                                    // exception. The catch then marks the manager STOPPED, and the
                                    // effects and header steps below are skipped.
                                    if (manager.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                        throw new Exception("AudioRecord initialization failed");
                                    }
                                    // The manager's listener is notified each time framePeriod
                                    // frames have been recorded.
                                    manager.audioRecord.setRecordPositionUpdateListener(manager.positionUpdateListener);
                                    manager.audioRecord.setPositionNotificationPeriod(manager.framePeriod);
                                    manager.audioSessionId = manager.audioRecord.getAudioSessionId();
                                    manager.payloadSize = 0;
                                    manager.state = AudioRecordManager.State.INITIALIZING;
                                } catch (Exception e) {
                                    manager.state = AudioRecordManager.State.STOPPED;
                                }
                                // Effects and the WAV header are set up only when the recorder
                                // reached INITIALIZING. Even when setup fails, the timer start and
                                // status 1 below still run.
                                if (manager.filePath != null && manager.state == AudioRecordManager.State.INITIALIZING) {
                                    // 开启降噪、回声消除和自动增益
                                    if (manager.audioSessionId != 0 && Build.VERSION.SDK_INT >= 16) {
                                        if (NoiseSuppressor.isAvailable()) {
                                            // An effect left over from the previous recording is
                                            // released before a new one is bound to the current
                                            // session. create may return null, and the field then
                                            // stays null.
                                            if (manager.noiseSuppressor != null) {
                                                manager.noiseSuppressor.release();
                                                manager.noiseSuppressor = null;
                                            }
                                            manager.noiseSuppressor = NoiseSuppressor.create(manager.audioSessionId);
                                            if (manager.noiseSuppressor != null) {
                                                manager.noiseSuppressor.setEnabled(true);
                                            }
                                        }
                                        if (AcousticEchoCanceler.isAvailable()) {
                                            if (manager.echoCanceler != null) {
                                                manager.echoCanceler.release();
                                                manager.echoCanceler = null;
                                            }
                                            manager.echoCanceler = AcousticEchoCanceler.create(manager.audioSessionId);
                                            if (manager.echoCanceler != null) {
                                                manager.echoCanceler.setEnabled(true);
                                            } else {
                                                manager.echoCanceler = null;
                                            }
                                        }
                                        if (AutomaticGainControl.isAvailable()) {
                                            if (manager.gainControl != null) {
                                                manager.gainControl.release();
                                                manager.gainControl = null;
                                            }
                                            manager.gainControl = AutomaticGainControl.create(manager.audioSessionId);
                                            if (manager.gainControl != null) {
                                                manager.gainControl.setEnabled(true);
                                            }
                                        }
                                    }
                                    // 写入wav文件头
                                    try {
                                        if (manager.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                            // Writes a 44-byte WAV header. RandomAccessFile writes
                                            // big-endian, so multi-byte numbers are byte-reversed
                                            // into the little-endian order WAV uses. The RIFF size
                                            // and data size fields are written as zero here.
                                            manager.randomAccessWriter = new RandomAccessFile(manager.filePath, "rw");
                                            manager.randomAccessWriter.setLength(0L);
                                            manager.randomAccessWriter.writeBytes("RIFF");
                                            manager.randomAccessWriter.writeInt(0);
                                            manager.randomAccessWriter.writeBytes("WAVE");
                                            manager.randomAccessWriter.writeBytes("fmt ");
                                            // 16 is the length of the fmt chunk, and the format
                                            // value 1 marks PCM.
                                            manager.randomAccessWriter.writeInt(Integer.reverseBytes(16));
                                            manager.randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
                                            manager.randomAccessWriter.writeShort(Short.reverseBytes(manager.channels));
                                            manager.randomAccessWriter.writeInt(Integer.reverseBytes(manager.sampleRate));
                                            // Byte rate is 16000 × 16 × 2 / 8 = 64000 per second.
                                            // The block align on the next line is 2 × 16 / 8 = 4
                                            // bytes per stereo frame.
                                            manager.randomAccessWriter.writeInt(Integer.reverseBytes(manager.sampleRate * manager.bitsPerSample * manager.channels / 8));
                                            manager.randomAccessWriter.writeShort(Short.reverseBytes((short) (manager.channels * manager.bitsPerSample / 8)));
                                            manager.randomAccessWriter.writeShort(Short.reverseBytes(manager.bitsPerSample));
                                            manager.randomAccessWriter.writeBytes("data");
                                            manager.randomAccessWriter.writeInt(0);
                                            // The read buffer holds one framePeriod: 1920 frames ×
                                            // 2 bytes × 2 channels = 7680 bytes.
                                            manager.buffer = new byte[manager.framePeriod * manager.bitsPerSample / 8 * manager.channels];
                                            manager.state = AudioRecordManager.State.READY;
                                        } else {
                                            manager.state = AudioRecordManager.State.STOPPED;
                                        }
                                    } catch (Exception e) {
                                        manager.state = AudioRecordManager.State.STOPPED;
                                    }
                                    // Only a READY manager starts capture. One buffer is read
                                    // right after startRecording and is not written to the file
                                    // here. The state then moves to RECORDING.
                                    if (manager.state == AudioRecordManager.State.READY) {
                                        manager.frameCount = 0;
                                        manager.audioRecord.startRecording();
                                        manager.audioRecord.read(manager.buffer, 0, manager.buffer.length);
                                        manager.state = AudioRecordManager.State.RECORDING;
                                    } else {
                                        manager.state = AudioRecordManager.State.STOPPED;
                                    }
                                    manager.threshold = 220;
                                }

                                // The first tick comes 475 ms after setup, so the round-up shows
                                // 1秒 at once. Later ticks follow every 950 ms.
                                timerHandler.sendEmptyMessageDelayed(1, 475);

                                if (listener != null) {
                                    // 1: recording started
                                    listener.onRecordStatus(1);
                                }
                            }
                        }
                    }, 150);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A gesture cancelled by the system is discarded like a slide-up cancel.
                    cancelled = true;
                case MotionEvent.ACTION_UP:
                    // Release and cancel share this path: ticks stop and the views reset. The
                    // outcome is then chosen by elapsed time first and slide-up second, so a
                    // cancel under 1200 ms reports status 4, not 3.
                    released = true;
                    tipText.setText(context.getString(R.string.record_tip1));
                    timerHandler.removeMessages(1);
                    resetViews();
                    // startTime already includes the 150 ms setup delay, so a press must be held
                    // about 1350 ms in total to count. A tap released before setup ran gives a
                    // negative value and also lands here.
                    if (System.currentTimeMillis() - startTime < 1200) {
                        if (listener != null) {
                            // 4: released too soon
                            listener.onRecordStatus(4);
                        }

                        recordManager.discard();
                    } else {
                        if (cancelled) {
                            if (listener != null) {
                                // 3: cancelled by sliding up
                                listener.onRecordStatus(3);
                            }

                            recordManager.discard();
                        } else {
                            // Copies the last displayed seconds into the manager before stopping,
                            // so the stored duration matches the label.
                            recordManager.duration = durationSeconds;
                            recordManager.stopSafely();
                            if (listener != null) {
                                // 2: recording finished
                                listener.onRecordStatus(2);
                            }

                            // Encoding runs off the main thread. The task captures durationSeconds
                            // when it is created, and its result comes back through
                            // onRecordFinished.
                            new ConvertToMp3Task().execute(
                                    recordManager.filePath);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentY = event.getY();
                    // offset is positive when the finger has moved up. Above 150 px the gesture
                    // counts as cancelled, and moving back down clears it, so only the position at
                    // release matters. onCancelHint fires on every move event while above the
                    // threshold.
                    float offset = touchStartY - currentY;
                    if (offset > 150) {
                        slideMode = 1;
                    }

                    cancelled = offset > 150;
                    if (cancelled) {
                        if (listener != null) {
                            listener.onCancelHint();
                        }
                    }
                    break;
            }
            // Consuming every event keeps MOVE and UP for this gesture coming to the button.
            return true;
        }
    };

    /**
     * Returns the popup to its idle look: hides the wave, stops the animation and shows 0秒. The
     * recorder is left untouched.
     */
    private void resetViews() {
        waveLayout.setVisibility(View.GONE);
        if (gifAnimation != null) {
            gifAnimation.stop();
        }

        timeText.setText("0秒");
    }

    /**
     * 构造函数
     */
    @SuppressWarnings("deprecation")
    public AudioRecordPopup(Context context, View anchorView) {
        // Builds the views, wires the wave animation and listeners, and takes the shared
        // AudioRecordManager. The timer handler is created last.
        super();
        this.context = context;
        this.anchorView = anchorView;

        setAnimationStyle(R.style.enterBottom);

        // 设置可触
        this.setOutsideTouchable(false);

        // 设置宽高
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The width fills the screen and the height is fixed at 230 dp.
        this.setHeight(DensityUtils.dp2px(this.context, 230.0F));

        // 获取根View
        rootView = LayoutInflater.from(this.context).inflate(R.layout.audio_record, null, false);

        switchInputIcon = (ImageView) rootView.findViewById(R.id.iv_switch_input);
        recordButton = (ImageButton) rootView.findViewById(R.id.btn_record);
        tipText = (TextView) rootView.findViewById(R.id.tv_record_tip);
        waveLayout = (RelativeLayout) rootView.findViewById(R.id.layout_audio_wave);
        timeText = (TextView) rootView.findViewById(R.id.tv_record_time);

        waveGif = (SimpleDraweeView) rootView.findViewById(R.id.view_record_wave_gif);
        // Fresco autoplay is off, so this listener starts the animation itself once the final
        // image is set. It keeps the handle in gifAnimation so touch handling can start and stop
        // it.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id,
                                        @Nullable Object imageInfo,
                                        @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (animatable != null) {
                    // Here, start gif animation
                    animatable.start();
                    gifAnimation = animatable;
                }
            }
        };

        PipelineDraweeControllerBuilder controllerBuilder;
        controllerBuilder = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(false);
        DraweeController controller = controllerBuilder
                .setControllerListener(controllerListener)
                // wave animation drawable resource
                .setUri(Uri.parse("res://" + this.context.getPackageName() + "/" + R.drawable.record_wave))
                .build();

        waveGif.setController(controller);

        // 设置Popup视图
        this.setContentView(rootView);

        // 事件
        recordButton.setOnTouchListener(touchListener);

        // Switching input hides the popup before notifying the listener.
        switchInputIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onInputSwitched();
                }
            }
        });

        recordManager = AudioRecordManager.getInstance();
        timerHandler = new SafeHandler(timerCallback);
    }

    /**
     * 显示
     */
    public void show() {
        // Shows at the bottom of the anchor's window only if not already showing. On API 23 and
        // above, each call then requests microphone and storage permission, ignores success and
        // shows a toast on denial. The popup stays visible in both cases.
        if (!this.isShowing()) {
            this.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PermissionRequest.create(context)
                    .addPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new PermissionResultCallback() {
                        @Override
                        public void onSuccess() {
                            // do nothing
                        }

                        @Override
                        public void onFailure() {
                            android.widget.Toast.makeText(context, R.string.open_permission_failed, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * 隐藏
     */
    public void hide() {
        // Dismisses and resets the wave views only when showing. The recorder is left as it is.
        if (this.isShowing()) {
            this.dismiss();
            resetViews();
        }
    }


    /**
     * 异步转换Mp3任务
     */
    final class ConvertToMp3Task extends AsyncTask<String, Void, File> {
        /**
         * Read once when the task is built at release, so the value passed back stays the same
         * even if durationSeconds changes later.
         */
        private final long duration = durationSeconds;

        @Override
        protected File doInBackground(String... params) {
            // Runs on the AsyncTask worker thread. onPostExecute is then delivered on the main
            // thread.
            File mp3File = convertWavToMp3(params);
            return mp3File;
        }

        @Override
        protected void onPostExecute(File mp3File) {
            // The duration is the value captured when the task was created. A null file means
            // no callback.
            if (mp3File != null && listener != null) {
                listener.onRecordFinished(mp3File, duration);
            }
        }

        private File convertWavToMp3(String... params) {
            // A missing, empty or nonexistent path gives null, which suppresses the
            // onRecordFinished callback.
            if (params == null || params.length <= 0) {
                return null;
            }

            String wavFilePath = params[0];
            if (wavFilePath == null || TextUtils.isEmpty(wavFilePath)) {
                return null;
            }

            boolean result = FileUtil.exists(wavFilePath);
            if (!result) {
                return null;
            }

            // 转换mp3
            String mp3FilePath = wavFilePath.replace(".wav", ".mp3");
            // The mp3 sits beside the wav with the extension swapped. Null is returned if encoding
            // threw.
            try {
                Mp3Encoder encoder = new Mp3Encoder();
                encoder.encode(wavFilePath, mp3FilePath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return new File(mp3FilePath);
        }
    }

    /**
     * onRecordStatus reports the numbered phases, and onRecordFinished delivers the encoded file
     * with its seconds. onCancelHint repeats while the finger is in the slide-up zone, and
     * onInputSwitched follows a tap on the switch icon.
     */
    public interface RecordListener {
        /**
         * status: 1 started, 2 finished, 3 cancelled, 4 released too soon, 5 reached the 60 second limit
         */
        void onRecordStatus(int status);

        void onRecordFinished(File mp3File, long duration);

        void onCancelHint();

        void onInputSwitched();
    }
}
