/*
 * Mutable bean that carries share content as plain strings, each set by its own setter and read
 * back through the matching getter, with nothing checked or derived. The fields do not depend on
 * each other, so a caller may fill any subset before handing the object on.
 */
package cn.sharesdk.onekeyshare;

/**
 * What ShareUtil hands to the share panel: title, links, text, site, image and comment.
 */
public class ShareDatas {
    /**
     * All nine fields start as null, and a getter returns exactly what the last setter stored,
     * null included, with no fallback value.
     */
    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mUrl;
    private String mSite;
    private String mSiteUrl;
    private String mImagePath;
    private String mImageUrl;
    private String mComment;

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmTitleUrl() {
        return mTitleUrl;
    }

    public void setmTitleUrl(String mTitleUrl) {
        this.mTitleUrl = mTitleUrl;
    }

    public String getmText() {
        return mText;
    }

    public void setmText(String mText) {
        this.mText = mText;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmSite() {
        return mSite;
    }

    public void setmSite(String mSite) {
        this.mSite = mSite;
    }

    public String getmSiteUrl() {
        return mSiteUrl;
    }

    public void setmSiteUrl(String mSiteUrl) {
        this.mSiteUrl = mSiteUrl;
    }

    public void setmImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    public void setmImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getmComment() {
        return mComment;
    }

    public void setmComment(String mComment) {
        this.mComment = mComment;
    }
}
