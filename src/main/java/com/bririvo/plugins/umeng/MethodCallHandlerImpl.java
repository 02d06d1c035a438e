/*
 * Connects the Dart method channel to the push and analytics SDKs. onMethodCall stores each call
 * on the shared UmengPusher and dispatches it by name to a private method, which calls PushAgent
 * or MobclickAgent and answers the Result, either at once or from an SDK callback. register
 * installs the message and click handlers held in fields, and those handlers forward payloads to
 * Dart over the same channel. Replies and Dart-bound invokeMethod calls are posted to the main
 * looper, because Flutter channel traffic must run on the platform thread. startListening must
 * create the channel before any of these callbacks run.
 */
package com.bririvo.plugins.umeng;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {

    /**
     * The Dart side must open a MethodChannel with exactly this name, or calls never reach this
     * handler.
     */
    static String methodChannelName = "com.bririvo.plugins/umeng_method";
    /**
     * Null until startListening and again after stopListening; each posted runnable reads it only
     * when it runs on the main thread, not when it is posted.
     */
    @Nullable
    private MethodChannel channel;
    private final UmengPusher umengPusher;
    /**
     * Bound to the main looper, so a runnable posted from any SDK callback thread runs where
     * Flutter accepts channel calls and replies.
     */
    private final Handler handler;
    private final String TAG = "UmengMethodCallHandlerImpl";

    MethodCallHandlerImpl(UmengPusher umengPusher) {
        this.umengPusher = umengPusher;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replies only when the SDK callback fires: true on success, false on failure, with both
     * failure strings dropped; the methodCall argument is not read.
     */
    private void disable(MethodCall methodCall, MethodChannel.Result result) {
        PushAgent mPushAgent = PushAgent.getInstance(umengPusher.getContext());


        mPushAgent.disable(new IUmengCallback() {
            @Override
            public void onFailure(String s, String s1) {
                handler.post(() -> result.success(false));
            }

            @Override
            public void onSuccess() {
                handler.post(() -> result.success(true));
            }
        });
    }

    /**
     * Works like disable, answering true or false once the SDK reports whether push was turned
     * back on.
     */
    private void enable(MethodCall methodCall, MethodChannel.Result result) {
        PushAgent mPushAgent = PushAgent.getInstance(umengPusher.getContext());

        mPushAgent.enable(new IUmengCallback() {
            @Override
            public void onFailure(String s, String s1) {
                handler.post(() -> result.success(false));
            }

            @Override
            public void onSuccess() {
                handler.post(() -> result.success(true));
            }
        });
    }

    /**
     * A missing eventId or label is passed on as null; the reply is always true and does not wait
     * for the SDK.
     */
    private void event(MethodCall methodCall, MethodChannel.Result result) {
        String id = methodCall.argument("eventId");
        String label = methodCall.argument("label");

        MobclickAgent.onEvent(umengPusher.getContext(), id, label);
        result.success(true);
    }

    /**
     * Applies analytics settings, using a default for each absent key, and then hands the Result
     * to register, which answers it; this method sends no reply itself.
     */
    private void init(MethodCall methodCall, MethodChannel.Result result) {
        umengPusher.setMethodCall(methodCall);
        Boolean logEnabled = methodCall.argument("logEnabled");
        if (logEnabled == null) logEnabled = false;
        UMConfigure.setLogEnabled(logEnabled);

        Boolean encryptEnabled = methodCall.argument("encryptEnabled");
        if (encryptEnabled == null) encryptEnabled = false;
        UMConfigure.setEncryptEnabled(encryptEnabled);

        Integer sessionMillis = methodCall.argument("sessionContinueMillis");
        // With no sessionContinueMillis argument, 30000 ms (30 s) is used.
        if (sessionMillis == null) sessionMillis = 30000;
        MobclickAgent.setSessionContinueMillis(sessionMillis);

        Boolean catchExpSwitch = methodCall.argument("catchUncaughtExceptions");
        // Unlike the log and encryption flags, uncaught-exception capture defaults to on.
        if (catchExpSwitch == null) catchExpSwitch = true;
        MobclickAgent.setCatchUncaughtExceptions(catchExpSwitch);

        Object pageColMode = methodCall.argument("pageCollectionMode");
        // Only the exact string MANUAL selects manual mode; null, a missing key or a lowercase
        // "manual" all fall through to AUTO.
        if ("MANUAL".equals(pageColMode)) {
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
        } else {
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
        // Registration only starts here, so init replies true before it is known whether
        // registration succeeds.
        register(result);
    }

    /**
     * Ends tracking for the page named viewName, which should match the name passed to pageStart;
     * the reply is always true.
     */
    private void pageEnd(MethodCall methodCall, MethodChannel.Result result) {
        String name = methodCall.argument("viewName");
        MobclickAgent.onPageEnd(name);
        result.success(true);
    }

    private void pageStart(MethodCall methodCall, MethodChannel.Result result) {
        String name = methodCall.argument("viewName");
        MobclickAgent.onPageStart(name);
        result.success(true);
    }

    /**
     * Initialises the SDK through PushHelper, installs this class's forwarding handlers and starts
     * registration. The Result gets true at once. The outcome reaches Dart later as
     * onRegisterSuccess with a deviceToken entry, or as onRegisterFailure with no arguments.
     */
    private void register(MethodChannel.Result result) {
        PushHelper.init(umengPusher.getContext());
        PushAgent mPushAgent = PushAgent.getInstance(umengPusher.getContext());
        mPushAgent.setResourcePackageName("com.bririvo.plugins.umeng");
        mPushAgent.setPushCheck(true);
        // PushHelper.init has just set its own logging handlers on the same PushAgent instance;
        // setting these afterwards puts them in effect, so messages and clicks are forwarded to
        // Dart.
        mPushAgent.setMessageHandler(messageHandler);
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                // The map is built inside the runnable, on the main thread, from the deviceToken
                // that the lambda captures.
                handler.post(() -> {
                    Map<String, Object> arguments = new HashMap<>();
                    arguments.put("deviceToken", deviceToken);
                    channel.invokeMethod("onRegisterSuccess", arguments);

                });
                // This log runs on the callback thread and may appear before the posted
                // invokeMethod has run.
                Log.i(TAG, "注册成功：deviceToken：-------->  " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                handler.post(() -> channel.invokeMethod("onRegisterFailure", null));
                Log.e(TAG, "注册失败：-------->  " + "s:" + s + ",s1:" + s1);
            }
        });

        result.success(true);
    }

    /**
     * Passes the phone argument as the SDK's alias and the alias argument as its alias type, in
     * that order, and replies with the first value the SDK callback gives.
     */
    private void setAlias(MethodCall methodCall, MethodChannel.Result result) {
        PushAgent mPushAgent = PushAgent.getInstance(umengPusher.getContext());
        mPushAgent.setResourcePackageName("com.bririvo.plugins.umeng");

        String userId = methodCall.argument("phone").toString();
        String alias = methodCall.argument("alias").toString();

        // The reply is the SDK's outcome; the second callback string is logged.
        mPushAgent.setAlias(userId, alias, (s, s1) -> {
            Log.d(TAG, s1);
            handler.post(() -> result.success(s));
        });
    }

    /**
     * Stores the call on UmengPusher before dispatching. register and openActivity both start
     * registration, configure only answers true, and unknown names get notImplemented. Every
     * branch returns after its call, so only the chosen method is responsible for answering.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {

        umengPusher.setMethodCall(methodCall);
        switch (methodCall.method) {
            case "enable":
                enable(methodCall, result);
                return;
            case "event":
                event(methodCall, result);
                return;
            case "disable":
                disable(methodCall, result);
                return;
            case "pageEnd":
                pageEnd(methodCall, result);
                return;
            case "pageStart":
                pageStart(methodCall, result);
                return;
            case "setAlias":
                setAlias(methodCall, result);
                return;
            case "register":
            case "openActivity":
                register(result);
                return;
            case "init":
                init(methodCall, result);
                return;
            case "configure":
                result.success(true);
                return;

            default:
                result.notImplemented();
        }
    }

    /**
     * Each override calls super first, so the SDK's default click action still runs. Each sends the
     * raw payload as a string, which Flutter's codec carries.
     */
    UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
        // The try covers only handler.post. invokeMethod runs later on the main thread, outside
        // it, and Dart receives onDealWithCustomAction.
        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            super.dealWithCustomAction(context, msg);
            try {
                handler.post(() -> channel.invokeMethod("onDealWithCustomAction", msg.getRaw().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "dealWithCustomAction:" + msg.getRaw().toString());
        }

        // Dart receives this click as onLaunchApp, with the raw payload as a string.
        @Override
        public void launchApp(Context context, UMessage msg) {
            super.launchApp(context, msg);
            try {
                handler.post(() -> channel.invokeMethod("onLaunchApp", msg.getRaw().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "launchApp:" + msg.getRaw().toString());
        }

        // Sent to Dart as openActivity, the same name Dart can call to start registration, but
        // here it travels from native code to Dart.
        @Override
        public void openActivity(Context context, UMessage msg) {
            super.openActivity(context, msg);
            try {
                handler.post(() -> channel.invokeMethod("openActivity", msg.getRaw().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "openActivity:" + msg.getRaw().toString());
        }
    };
    /**
     * Assigned by the instance initializer below, which runs before the constructor body, so it is
     * set before register can install it.
     */
    UmengMessageHandler messageHandler;

    {
        messageHandler = new UmengMessageHandler() {

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // Sends onReceiveNotification with the title under message and the SDK's extra map
                // under extras; no other part of the message is forwarded.
                super.dealWithNotificationMessage(context, msg);

                Map<String, Object> map = new HashMap<>();
                map.put("message", msg.title);
                map.put("extras", msg.extra);
                try {
                    handler.post(() -> channel.invokeMethod("onReceiveNotification", map));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.w(TAG, "dealWithNotificationMessage:" + msg.getRaw().toString());
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // The SDK calls this from dealWithNotificationMessage, which has already sent
                // onReceiveNotification, so nothing is sent to Dart here.
                Log.d(TAG, "android getNotification:" + msg.getRaw().toString());
                return super.getNotification(context, msg);
            }

            @Override
            public void handleMessage(Context context, UMessage uMessage) {
                // After the SDK's own handling, Dart receives a handleMessage call with the same
                // title and extras map as onReceiveNotification.
                super.handleMessage(context, uMessage);
                Map<String, Object> map = new HashMap<>();
                map.put("message", uMessage.title);
                map.put("extras", uMessage.extra);
                try {
                    handler.post(() -> channel.invokeMethod("handleMessage", map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "handleMessage:" + uMessage.getRaw().toString());
            }
        };
    }

    /**
     * If a channel is still attached, it is detached first, so this instance serves only one
     * channel at a time.
     */
    void startListening(BinaryMessenger messenger) {
        if (channel != null) {
            android.util.Log.wtf(TAG, "Setting a method call handler before the last was disposed.");
            stopListening();
        }

        channel = new MethodChannel(messenger, methodChannelName);
        channel.setMethodCallHandler(this);
    }

    /**
     * Calling this when nothing is attached only logs, so a repeated stop does nothing.
     */
    @SuppressLint("LongLogTag")
    void stopListening() {
        if (channel == null) {
            android.util.Log.d(TAG, "Tried to stop listening when no MethodChannel had been initialized.");
            return;
        }

        // The handler is unregistered before the reference is dropped, so the engine stops routing
        // calls here.
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
