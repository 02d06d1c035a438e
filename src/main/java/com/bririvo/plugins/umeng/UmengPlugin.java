/*
 * Wires the plugin into the Flutter engine. On engine attach it builds one UmengPusher, shares it
 * between a method handler and an event stream handler, and starts both on the engine's Dart
 * executor. On detach it stops both and drops all three. Activity callbacks only update the
 * pusher's activity and return early when no engine attach has happened. registerWith does the
 * same wiring for the older registrar API, taking the activity directly from the registrar.
 */
package com.bririvo.plugins.umeng;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

/**
 * UmengPlugin
 */
public class UmengPlugin implements FlutterPlugin, ActivityAware {

    String TAG = "UmengPlugin";

    static public void registerWith(PluginRegistry.Registrar registrar) {

        UmengPusher umengPusher = new UmengPusher(registrar.context(), registrar.activity());

        MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl(umengPusher);
        methodCallHandler.startListening(registrar.messenger());

        EventStreamHandlerImpl eventStreamHandler = new EventStreamHandlerImpl(umengPusher);
        eventStreamHandler.startListening(registrar.messenger());
    }

    @Nullable
    private MethodCallHandlerImpl methodCallHandler;

    @Nullable
    private UmengPusher umengPusher;

    @Nullable
    private EventStreamHandlerImpl eventStreamHandler;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        // methodCallHandler is non-null only between engine attach and detach, the same span in
        // which umengPusher is set.
        if (methodCallHandler == null) {
            Log.wtf(TAG, "urlLauncher was never set.");
            return;
        }
        umengPusher.setActivity(activityPluginBinding.getActivity());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // No activity exists at engine attach; onAttachedToActivity supplies it later.
        umengPusher = new UmengPusher(flutterPluginBinding.getApplicationContext(), null);
        methodCallHandler = new MethodCallHandlerImpl(umengPusher);
        methodCallHandler.startListening(flutterPluginBinding.getFlutterEngine().getDartExecutor());
        eventStreamHandler = new EventStreamHandlerImpl(umengPusher);
        eventStreamHandler.startListening(flutterPluginBinding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromActivity() {
        if (methodCallHandler == null) {
            Log.wtf(TAG, "urlLauncher was never set.");
            return;
        }
        umengPusher.setActivity(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A detach for a config change clears the activity like a full detach;
        // onReattachedToActivityForConfigChanges sets the new one.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (methodCallHandler == null) {
            Log.wtf(TAG, "Already detached from the engine.");
            return;
        }
        // Both handlers unregister from their channels before the fields are cleared; the null
        // methodCallHandler then makes later lifecycle calls return early.
        methodCallHandler.stopListening();
        eventStreamHandler.stopListening();
        methodCallHandler = null;
        eventStreamHandler = null;
        umengPusher = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }



}
