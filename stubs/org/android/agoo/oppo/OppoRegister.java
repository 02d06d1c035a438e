// Stand-in for the OPPO push channel of the push SDK, which no registry serves: it only logs.
package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "register: " + context.getPackageName() + " " + appKey + " " + appSecret);
    }
}
