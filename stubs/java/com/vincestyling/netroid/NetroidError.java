/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid;

public class NetroidError extends Exception {
    public NetroidError(Throwable cause) {
        super(cause);
    }
}
