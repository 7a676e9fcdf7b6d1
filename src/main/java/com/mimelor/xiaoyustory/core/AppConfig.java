/*
 * Holds one process-wide mutable set of session values: server address, account and login method,
 * the token and URLs from the login reply, profile, cached content and upgrade data. Every field
 * is public and starts null or 0, except loginWay, which starts at 1. Callers read and write the
 * fields directly; the class has no locking or change notification.
 */
package com.mimelor.xiaoyustory.core;

import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.upgrade.api.UpgradePackageInfo;

import java.util.List;

/** The session: server address, login, token and profile, shared by every screen and service. */
public final class AppConfig {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    // Server (WelcomeActivity.initServerConfig)
    public String host = null;
    public String port = null;
    public String dataVersion = null;
    public String contributeCategoryCode = null;
    public String functionCategoryCode = null;

    // Account: loginWay 0 phone, 1 guest, 5 third party
    public String userId = null;
    public String password = null;
    public String registerPassword = null;
    /**
     * Starts at 1, the guest way in the comment above, until something assigns it.
     */
    public int loginWay = 1;
    public String accountSource = null;
    public String thirdPartAccount = null;
    public int exitMode = 0;

    // AAA login reply
    public String usertoken = null;
    public String aaaUserId = null;
    public String cpspId = null;
    public String epgHeartTime = null;
    public String epgHeartUrl = null;
    public String epgOfflineUrl = null;
    public String tokenExpireTime = null;
    public String tokenUpdateUrl = null;
    public String upgradeDomain = null;
    public String programListUrl = null;

    // Profile
    public CustomerInfoData customerInfo = null;
    public String avatarUrl = null;
    public String photoPath = null;

    // Content
    public List<HomeMenuDatas> homeMenus = null;
    public String[] hotWords = null;
    public List<ProgramList> playProgramList = null;
    public int downloadMode = 0;

    // Upgrade
    public int upgradeVersionCode = 0;
    public UpgradePackageInfo upgradeInfo = null;
}
