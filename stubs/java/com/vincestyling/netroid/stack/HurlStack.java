/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid.stack;

/** The same OkHttp stack under the name the caller picks. */
public class HurlStack extends HttpStack {
    public HurlStack(String userAgent) {
        super(userAgent);
    }
}
