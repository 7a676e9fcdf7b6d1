// Stand-in for the Huawei push channel registrar (a service, not served): does nothing.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}
