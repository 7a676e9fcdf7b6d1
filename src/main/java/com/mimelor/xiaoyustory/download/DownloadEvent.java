package com.mimelor.xiaoyustory.download;

import com.mimelor.xiaoyustory.datas.ProgramInfoData;

/**
 * DownloadService 经 EventBus 发给 DownloadActivity 的下载事件
 */
public class DownloadEvent {

    /**
     * DownloadService's codes (0 started, 1 paused, 2 finished, 4 failed) as the states
     * DownloadActivity handles (4 started, 3 paused, 2 finished, 5 failed; 1 is progress).
     */
    private static final int[] STATES = {4, 3, 2, 0, 5};

    public int state;
    public ProgramInfoData program;
    public float progress;
    /** 1 on a finished download: DownloadActivity then marks it finished and reloads its list. */
    public int errorType;

    public DownloadEvent(int code, ProgramInfoData program) {
        this.state = STATES[code];
        this.errorType = code == 2 ? 1 : 0;
        this.program = program;
    }

    public DownloadEvent(float progress, ProgramInfoData program) {
        this.state = 1;
        this.progress = progress;
        this.program = program;
    }
}
