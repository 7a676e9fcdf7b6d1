/*
 * Three connection checks share one helper that fetches the active network from the application
 * context's connectivity service; a null at any step reads as not connected. The address methods
 * walk the device's network interfaces instead and catch any exception. The MAC lookup falls back
 * to the address the Wi-Fi service reports.
 */
package com.common.commontool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Network state and addresses of this device. */
public final class NetworkUtils {

    private static NetworkInfo activeInfo(Context context) {
        // The application context is used whatever context is passed in. A missing service and a
        // missing active network both give null.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeInfo(context);
        // The network must also be connected, so an active Wi-Fi network that is still connecting
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The Wi-Fi MAC address, or null when there is none. */
    public static String getWifiMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** The MAC address of the first network interface that has one, else the Wi-Fi one. */
    public static String getMacAddress(Context context) {
        try {
            // Interfaces that report a null or empty hardware address are skipped, and the first
            // one that reports an address is used.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // A colon goes before every byte except the first. %02x prints a Byte as
                    // unsigned lowercase hex, so {2, 0, -85} becomes "02:00:ab".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface had an address or when the enumeration threw.
        return getWifiMac(context);
    }

    /** The first non-loopback IPv4 address, or null. */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
