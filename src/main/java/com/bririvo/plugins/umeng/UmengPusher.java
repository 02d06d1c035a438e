/*
 * Holds state shared by the plugin's handlers: the application context passed to the SDK calls,
 * the current activity, which the plugin updates on attach and detach, an event sink and the
 * latest method call. Construction also turns SDK logging on.
 */
package com.bririvo.plugins.umeng;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

public class UmengPusher {

    boolean writeSuccess = false;

    private final Context applicationContext;
    @Nullable
    private Activity activity;
    private EventChannel.EventSink eventSink;
    Handler handler;
    private MethodCall methodCall;

    UmengPusher(Context applicationContext, @Nullable Activity activity) {
        this.applicationContext = applicationContext;
        this.activity = activity;
        // The no-argument Handler binds to the constructing thread's looper, so it must be built
        // on a thread that has one.
        this.handler = new Handler();
        // init later sets logging again from its logEnabled argument, which defaults to false.
        UMConfigure.setLogEnabled(true);
    }

    private boolean isNullEventSink() {
        return eventSink == null;
    }

    public void cleanEventSink() {
        eventSink = null;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return applicationContext;
    }

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    public void sendMessage(String data, String key) {

    }

    void setActivity(@Nullable Activity activity) {
        this.activity = activity;
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * Overwritten on each incoming call by onMethodCall.
     */
    public void setMethodCall(MethodCall methodCall) {
        this.methodCall = methodCall;
    }

}
