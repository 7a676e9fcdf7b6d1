/*
 * Read-only entry of the push history: an integer type code, title, description, link URL, image
 * URL and a time string, all set by reflection-based parsing.
 */
package com.mimelor.xiaoyustory.push.data;

public class CustomPushInfo {
    private int type;
    private String title;
    private String description;
    private String pushUrl;
    private String pushImageUrl;
    private String time;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String getPushImageUrl() {
        return pushImageUrl;
    }

    public String getTime() {
        return time;
    }
}
