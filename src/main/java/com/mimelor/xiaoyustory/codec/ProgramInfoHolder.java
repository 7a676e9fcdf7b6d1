package com.mimelor.xiaoyustory.codec;

import com.mimelor.xiaoyustory.datas.ProgramInfoData;

/**
 * 名称与故事详情的封装
 */

public final class ProgramInfoHolder {
    public String name = null;
    public ProgramInfoData info = null;

    public ProgramInfoHolder(String name) {
        this.name = name;
    }

    public ProgramInfoHolder(String name, ProgramInfoData infoData) {
        this.name = name;
        this.info = infoData;
    }
}
