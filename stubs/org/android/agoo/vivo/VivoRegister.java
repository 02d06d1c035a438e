// Stand-in for the vivo push channel of the push SDK, which no registry serves: it only logs.
package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    public static void register(Context context) {
        Log.i("VivoRegister", "register: " + context.getPackageName());
    }
}
