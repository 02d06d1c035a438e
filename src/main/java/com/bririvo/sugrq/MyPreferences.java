/*
 * Wraps the FlutterSharedPreferences file as a lazily created, process-wide singleton. It reads
 * and writes the privacy-agreement flag there, using the flutter. key prefix so the Flutter side
 * sees the same value.
 */
package com.bririvo.sugrq;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
    private static final String NAME = "FlutterSharedPreferences";
    private static final String KEY_PRIVACY_AGREEMENT = "flutter.privacy_agreement";

    /**
     * volatile makes the double-checked locking in getInstance hand a fully built instance to
     * other threads.
     */
    private static volatile MyPreferences instance;

    private final SharedPreferences preferences;

    private MyPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; contexts passed by later callers are ignored.
     */
    public static MyPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (MyPreferences.class) {
                if (instance == null) {
                    instance = new MyPreferences(context);
                }
            }
        }
        return instance;
    }

    public void setAgreePrivacyAgreement(boolean agreed) {
        preferences.edit().putBoolean(KEY_PRIVACY_AGREEMENT, agreed).apply();
    }

    public boolean hasAgreePrivacyAgreement() {
        return preferences.getBoolean(KEY_PRIVACY_AGREEMENT, false);
    }
}
