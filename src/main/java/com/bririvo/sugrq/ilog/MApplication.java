/*
 * Starts Flutter loading and push setup when the app process is created. onCreate starts the
 * Flutter loader, runs PushHelper.preInit, then initPushSDK. initPushSDK reads the stored
 * privacy-agreement flag from MyPreferences. Only when the flag is set and this is the main
 * process does it call PushHelper.init, on a new background thread with the application context.
 */
package com.bririvo.sugrq.ilog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bririvo.plugins.umeng.PushHelper;

import io.flutter.FlutterInjector;

import com.bririvo.sugrq.MyPreferences;

public class MApplication extends Application {

    private String logTag = "MApplication";
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    private Activity currentActivity = null;

    private void initPushSDK() {
        // This runs only from onCreate, so if the flag is unset at launch, full push init is
        // skipped until the next process start.
        boolean isAgreeProtocol = MyPreferences.getInstance(this).hasAgreePrivacyAgreement();
        Log.e(logTag, "initPushSDK: "+isAgreeProtocol );
        if (isAgreeProtocol) {
            //保证初始化只执行一次
            if (PushHelper.isMainProcess(this)) {
                //防止阻塞主线程
                new Thread(this::initPushHelper).start();
            }
        }
    }

    private void initPushHelper() {
        PushHelper.init(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flutter loading starts before any push work, so the push steps below do not delay it.
        FlutterInjector.instance().flutterLoader().startInitialization(this);

        //预初始化消息推送
        PushHelper.preInit(this);
        initPushSDK();
    }
}
