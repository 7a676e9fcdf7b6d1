/*
 * Stand-in for com.upgrade.api (not served): small working replacement written from the app's
 * calls.
 */
package com.upgrade.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpgradeManager {
    /** Upgrade checks whose answer has not been handed over yet. */
    static final Set<UpgradeCallback> pending = new HashSet<>();

    public interface OnUpgradeListener {
        /** The server's upgrade list, or null when the check failed. */
        void onUpgradeInfo(List<UpgradePackageInfo> upgradePackageInfos);
    }

    /** Drops the pending checks: their listeners hear nothing. */
    public static void release() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
