/*
 * Holds one share item's type, title, description, link, data and image addresses and an image
 * resource id. It has getters only, so a fresh instance gives null for every string and 0 for
 * imgResId.
 */
package cn.sharesdk.onekeyshare;

public class WxShareData {
    private String type;
    private String title;
    private String desc;
    private String link;
    private String dataUrl;
    private String imgUrl;
    private int imgResId;

    public String getType() {
        return type;
    }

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

    public int getImgResId() {
        return imgResId;
    }
}
