package com.mimelor.xiaoyustory.core;

import android.os.Environment;

/**
 * 常量配置文件
 */

public interface ApkConfig
{
    /**
     * apk 下载存储目录
     */
    String apkDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XiaoyuStoryApp/Apk/";
}
