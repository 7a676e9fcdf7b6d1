// Stand-in for ShareSDK's Weibo platform (a service, not served): its name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
