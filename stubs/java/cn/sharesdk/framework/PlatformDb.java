// Stand-in for ShareSDK (a sign-in / share service, not served): a platform's stored account,
// always empty since no platform is ever authorised.
package cn.sharesdk.framework;

public class PlatformDb {

    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getUserGender() {
        return null;
    }

    public String get(String key) {
        return null;
    }
}
