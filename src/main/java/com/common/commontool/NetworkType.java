/*
 * Registers a broadcast receiver at construction for Wi-Fi state, network state and connectivity
 * broadcasts, and reports connectivity changes to an optional listener. Only the connectivity
 * action reaches the listener; the two Wi-Fi actions are received and ignored. On each
 * connectivity broadcast the receiver asks ConnectivityManager for the active network and passes
 * its type, or -1 when there is none. Callers assign the public listener field after construction
 * and call unregister on the same instance to stop receiving.
 */
package com.common.commontool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * @Description: 获取网络状态类型
 *
 */

public class NetworkType {

    Context context = null;

    public interface NetworkChangeListener {
        void onNetworkChanged(int type);
    }

    /**
     * Read on every connectivity broadcast, so it can be assigned or cleared at any time after
     * construction; while null, broadcasts are dropped.
     */
    public NetworkChangeListener listener = null;

    public NetworkType(Context ctx){
        this.context = ctx;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(1000);
        // receiver is already set here because field initializers run before the constructor body;
        // the receiver stays registered on this context until unregister is called.
        this.context.registerReceiver(receiver, intentFilter);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)){

                if (listener != null){

                    // A local copy keeps the call below on the listener that passed the null
                    // check, even if the field is cleared in between.
                    NetworkChangeListener currentListener = listener;
                    // 无可用网络时为-1，否则为ConnectivityManager的网络类型
                    int netType = -1;
                    ConnectivityManager connMgr = (ConnectivityManager) NetworkType.this.context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connMgr != null) {
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            netType = networkInfo.getType();
                        }
                    }
                    // Called on each connectivity broadcast, including repeats with an unchanged
                    // type, so listeners must tolerate duplicates.
                    currentListener.onNetworkChanged(netType);

                }

            }
        }
    };

    /**
     * Must pair with the registration in the constructor; Context.unregisterReceiver throws
     * IllegalArgumentException if called a second time.
     */
    public final void unregister(){
        this.context.unregisterReceiver(this.receiver);
    }

}
