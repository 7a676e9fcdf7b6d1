package cn.sharesdk.onekeyshare;

/**
 * 微信分享内容
 */
public class WxShareData {
    private String title;
    private String desc;
    private String link;
    private String dataUrl;
    private String imgUrl;
    private String type;
    private int imgResId;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getType() {
        return type;
    }

    public int getImgResId() {
        return imgResId;
    }
}
