// Stand-in for ShareSDK (a sign-in / share service, not served).
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
