/*
 * At process start, begins Flutter initialization and push SDK pre-initialization. Full push
 * initialization then runs on a background thread, but only if the privacy flag read through
 * MyPreferences is true and this is the main process. The class also keeps a current-activity
 * reference through its get and set overrides.
 */
package com.bririvo.sugrq;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bririvo.plugins.umeng.PushHelper;

import io.flutter.app.FlutterApplication;
import io.flutter.view.FlutterMain;

public class SugrQApplication extends FlutterApplication {
    private String TAG = "SugrQApplication";

    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        FlutterMain.startInitialization(this);
        // 预初始化
        PushHelper.preInit(this);
        // 完成推送 SDK 初始化
        initPushSDK();

    }
    private void initPushSDK() {
        //判断用户是否同意隐私政策协议
        boolean hasAgreePrivacyAgreement = MyPreferences.getInstance(this).hasAgreePrivacyAgreement();
        Log.e(TAG, "initPushSDK: " + hasAgreePrivacyAgreement);
        if (hasAgreePrivacyAgreement) {
            // Every process of the app runs Application.onCreate, and this check limits full push
            // initialization to the main process.
            if (PushHelper.isMainProcess(this)) {
                //完成友盟 sdk 的初始化
                new Thread(() -> PushHelper.init(getApplicationContext())).start();
            }
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
