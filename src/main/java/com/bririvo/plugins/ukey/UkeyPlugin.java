/*
 * Wires one UKeySyncer to a method-channel handler and an event-channel handler. Under the engine
 * binding, onAttachedToEngine creates all three with no activity. The activity callbacks later set
 * or clear the syncer's activity, and onDetachedFromEngine unbinds both channels and drops every
 * reference. registerWith does the same wiring through the registrar and passes its activity at
 * once. A null methodCallHandler means the plugin is not attached.
 */
package com.bririvo.plugins.ukey;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

/** UkeyPlugin */
public class UkeyPlugin implements FlutterPlugin,ActivityAware {
  String TAG = "UkeyPlugin";

  public static void registerWith(PluginRegistry.Registrar registrar) {
    // Here the activity comes from the registrar at construction; the engine path passes null and
    // sets it in onAttachedToActivity.
    UKeySyncer uKeySyncer = new UKeySyncer(registrar.context(),registrar.activity());
    MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl(uKeySyncer);
    methodCallHandler.startListening(registrar.messenger());
    //事件管理（蓝牙连接状态等
    EventStreamHandlerImpl eventStreamHandler = new EventStreamHandlerImpl(uKeySyncer);
    eventStreamHandler.startListening(registrar.messenger());
  }

  @Nullable
  private MethodCallHandlerImpl methodCallHandler;
  @Nullable
  private UKeySyncer uKeySyncer;
  @Nullable
  private EventStreamHandlerImpl eventStreamHandler;


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    Log.e(TAG,"onAttachedToEngine: "+binding);
    uKeySyncer = new UKeySyncer(binding.getApplicationContext(), null);
    methodCallHandler = new MethodCallHandlerImpl(uKeySyncer);
    //监听回传flutter数据对象
    methodCallHandler.startListening(binding.getFlutterEngine().getDartExecutor());

    //事件管理（蓝牙连接状态等
    eventStreamHandler = new EventStreamHandlerImpl(uKeySyncer);
    eventStreamHandler.startListening(binding.getFlutterEngine().getDartExecutor());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // methodCallHandler, eventStreamHandler and uKeySyncer are set together in onAttachedToEngine
    // and cleared together below, so this one null check covers all three.
    if (this.methodCallHandler == null) {
      Log.wtf(TAG, "Already detached from the engine.");
    } else {
      this.methodCallHandler.stopListening();
      this.eventStreamHandler.stopListening();
      this.methodCallHandler = null;
      this.eventStreamHandler = null;
      this.uKeySyncer = null;
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // A non-null methodCallHandler means onAttachedToEngine created uKeySyncer alongside it.
    if (this.methodCallHandler == null) {
      Log.wtf(TAG, "urlLauncher was never set.");
    } else {
      this.uKeySyncer.setActivity(binding.getActivity());
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A config change is treated as a full detach and reattach, clearing the syncer's activity and
    // then setting the new one.
    this.onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    this.onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    if (this.methodCallHandler == null) {
      Log.wtf(TAG, "urlLauncher was never set.");
    } else {
      this.uKeySyncer.setActivity(null);
    }
  }
}
