// Stand-in for the Huawei push channel of the push SDK, which no registry serves: it only logs.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("HuaWeiRegister", "register: " + application.getPackageName());
    }
}
