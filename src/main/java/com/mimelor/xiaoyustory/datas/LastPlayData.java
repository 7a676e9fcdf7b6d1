/*
 * Holds two ids, a series and the program played last in it, as a Serializable bean; both stay 0
 * until set.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class LastPlayData implements Serializable {
    private int seriesId = 0;
    private int lastProgramPlayId = 0;

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public int getLastProgramPlayId() {
        return lastProgramPlayId;
    }

    public void setLastProgramPlayId(int lastProgramPlayId) {
        this.lastProgramPlayId = lastProgramPlayId;
    }
}
