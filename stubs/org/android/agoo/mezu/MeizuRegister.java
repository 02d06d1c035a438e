// Stand-in for the Meizu push channel of the push SDK, which no registry serves: it only logs.
package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

public class MeizuRegister {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MeizuRegister", "register: " + context.getPackageName() + " " + appId + " " + appKey);
    }
}
