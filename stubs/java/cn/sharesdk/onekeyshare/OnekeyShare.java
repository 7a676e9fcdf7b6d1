// Stand-in for ShareSDK's one-key share (a service, not served): show puts the panel on screen for
// the host to tap; no platform is ever authorised, so picking one ends in the callback's onError
// without sharing, and a custom entry runs its listener.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
    /** The panel on screen, if any. */
    public static OnekeyShare shown;
    private PlatformActionListener callback;
    private String customerLabel;
    private View.OnClickListener customerListener;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setUrl(String url) {
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setImageData(Bitmap image) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customerLabel = label;
        customerListener = listener;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
    }

    public void show(Context context) {
        shown = this;
    }

    /** Host hook: the user picks a platform in the panel. */
    public void share(String platform) {
        shown = null;
        if (callback != null) {
            callback.onError(ShareSDK.getPlatform(platform), Platform.SHARE, new IllegalStateException(platform + " is not authorised"));
        }
    }

    /** Host hook: the user taps the custom entry with this label. */
    public void clickCustomerLogo(String label) {
        shown = null;
        if (label.equals(customerLabel)) {
            customerListener.onClick(null);
        }
    }
}
