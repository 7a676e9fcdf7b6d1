/*
 * Stand-in for com.upgrade.api (not served): small working replacement written from the app's
 * calls. One entry of the server's upgrade list, read by Gson from JSON such as
 * {"fileType":"apk","packageName":"com.mimelor.xiaoyustory","versionCode":2,"versionName":"1.1",
 * "name":"xiaoyustory.apk","description":"line 1|line 2","updateMode":0,"downloadUrl":"http://..."}
 * (updateMode 1: the update is required).
 */
package com.upgrade.api;

public class UpgradePackageInfo {
    private String fileType;
    private String packageName;
    private int versionCode;
    private String versionName;
    private String name;
    private String description;
    private int updateMode;
    private String downloadUrl;

    public String getFileType() {
        return fileType;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
