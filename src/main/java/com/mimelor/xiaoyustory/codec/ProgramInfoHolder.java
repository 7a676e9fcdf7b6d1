/*
 * Pairs an event type string with an optional program record; the record stays null when the
 * one-argument constructor is used.
 */
package com.mimelor.xiaoyustory.codec;

import com.mimelor.xiaoyustory.datas.ProgramInfoData;

/**
 * 名称与故事详情的封装
 */

public final class ProgramInfoHolder {
    public String eventType = null;
    public ProgramInfoData programInfo = null;

    public ProgramInfoHolder(String name) {
        this.eventType = name;
    }

    public ProgramInfoHolder(String name, ProgramInfoData infoData) {
        this.eventType = name;
        this.programInfo = infoData;
    }
}
