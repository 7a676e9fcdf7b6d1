/*
 * Stand-in for com.upgrade.api (not served): small working replacement written from the app's
 * calls. Reads the server's upgrade list: a JSON array of UpgradePackageInfo objects, and hands
 * it to the listener on the main thread.
 */
package com.upgrade.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UpgradeCallback implements Callback {
    private final UpgradeManager.OnUpgradeListener listener;

    public UpgradeCallback(UpgradeManager.OnUpgradeListener listener) {
        this.listener = listener;
        synchronized (UpgradeManager.pending) {
            UpgradeManager.pending.add(this);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        deliver(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        List<UpgradePackageInfo> list = null;
        try {
            String text = response.body().string();
            if (response.isSuccessful()) {
                list = new Gson().fromJson(text, new TypeToken<List<UpgradePackageInfo>>() {}.getType());
            }
        } catch (IOException | RuntimeException e) { // unreadable answer: no list
        }
        deliver(list);
    }

    private void deliver(final List<UpgradePackageInfo> list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean wasPending;
                synchronized (UpgradeManager.pending) {
                    wasPending = UpgradeManager.pending.remove(UpgradeCallback.this);
                }
                if (wasPending) {
                    listener.onUpgradeInfo(list);
                }
            }
        });
    }
}
