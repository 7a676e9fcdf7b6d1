/*
 * Holds the fields of an EPG heartbeat response: an account block status, the last timed boot and
 * shutdown times as strings, and a set-top box state. It is a plain getter/setter bean with no
 * checks or conversion.
 */
package com.mimelor.xiaoyustory.datas.login;

/**
 * epg心跳数据
 */
public class EpgHeartData {
    /** 账号封禁状态 */
    private int status = 0;

    /** 定时开机时间 */
    private String timingBootLastTime = null;

    /** 定时关机时间 */
    private String timingShutdownLastTime = null;

    /** 机顶盒状态 */
    private int stbState = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTimingBootLastTime() {
        return timingBootLastTime;
    }

    public void setTimingBootLastTime(String timingBootLastTime) {
        this.timingBootLastTime = timingBootLastTime;
    }

    public String getTimingShutdownLastTime() {
        return timingShutdownLastTime;
    }

    public void setTimingShutdownLastTime(String timingShutdownLastTime) {
        this.timingShutdownLastTime = timingShutdownLastTime;
    }

    public int getStbState() {
        return stbState;
    }

    public void setStbState(int stbState) {
        this.stbState = stbState;
    }
}
