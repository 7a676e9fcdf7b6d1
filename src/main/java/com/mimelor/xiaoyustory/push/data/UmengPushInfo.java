/*
 * Holds only the extra part of a push message, as an ExtraBean.
 */
package com.mimelor.xiaoyustory.push.data;

public class UmengPushInfo {
    private ExtraBean extra;

    public ExtraBean getExtra() {
        return extra;
    }
}
