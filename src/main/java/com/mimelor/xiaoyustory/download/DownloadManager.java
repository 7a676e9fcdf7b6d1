/*
 * Static entry points that turn start, pause, resume and delete requests for a program into
 * startService calls on DownloadService. A running service receives each call as a new command
 * rather than being restarted.
 */
package com.mimelor.xiaoyustory.download;

import android.content.Context;
import android.content.Intent;

import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.service.DownloadService;

/**
 * 向 DownloadService 发送下载命令：命令放在 Intent 的 flags 中，节目放在 "download_data"
 */
public final class DownloadManager {

    public static void startDownload(Context context, ProgramInfoData program) {
        send(context, program, 150);
    }

    public static void pause(Context context, ProgramInfoData program) {
        send(context, program, 151);
    }

    public static void resume(Context context, ProgramInfoData program) {
        send(context, program, 152);
    }

    public static void delete(Context context, ProgramInfoData program) {
        send(context, program, 153);
    }

    /**
     * A fresh Intent is built for each call, so no command or program leaks from one request into
     * the next.
     */
    private static void send(Context context, ProgramInfoData program, int command) {
        Intent intent = new Intent(context, DownloadService.class);
        // setFlags replaces every flag bit, so the Intent carries exactly the command value, 150
        // to 153, for the service to read back.
        intent.setFlags(command);
        intent.putExtra("download_data", program);
        context.startService(intent);
    }
}
