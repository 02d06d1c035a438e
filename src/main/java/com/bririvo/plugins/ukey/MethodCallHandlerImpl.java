/*
 * Receives Dart method calls on one channel and turns each into calls on the shared UKeySyncer or
 * its BLE manager. onMethodCall first hands the call to the syncer, then dispatches on the method
 * name and replies once. The reply is true after the action, false from startSync when BLE is
 * unsupported, and notImplemented for unknown names. startListening and stopListening bind this
 * handler to the channel and release it.
 */
package com.bririvo.plugins.ukey;

import android.util.Log;

import androidx.annotation.Nullable;

import com.clj.fastble.data.BleDevice;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallHandlerImpl  implements MethodChannel.MethodCallHandler {
    BleDevice connectDevice;
    private static final String TAG = "MethodCallHandlerImpl";
    static String methodChannelName = "com.bririvo.plugins/ukey-method";
    @Nullable private MethodChannel channel;
    private final UKeySyncer uKeySyncer;

    MethodCallHandlerImpl(UKeySyncer uKeySyncer) {
        this.uKeySyncer = uKeySyncer;
    }

    /**
     * --startDiscovery:开始扫描
     * --retryDiscovery:重试扫描
     * --destory:断开并销毁
     * --close:结束
     * --startSync:开始同步 eg：{identifer:"标识符"}
     *
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Runs before any branch, so the syncer holds the current call even when the method name
        // is unknown.
        uKeySyncer.setMethodCall(call);
        if(call.method.equals("startDiscovery")){
            uKeySyncer.initBluetooth();
            result.success(true);
        }
        else if(call.method.equals("retryDiscovery")){
            // Calls cancelScan() before initBluetooth(), so the retry runs the same setup as
            // startDiscovery.
            uKeySyncer.getBleManagerInstance().cancelScan();
            uKeySyncer.initBluetooth();
            result.success(true);
        }else if(call.method.equals("destory")){
            // Every device is disconnected before the manager is destroyed; the method name is
            // matched as spelled, "destory".
            uKeySyncer.getBleManagerInstance().disconnectAllDevice();
            uKeySyncer.getBleManagerInstance().destroy();
            result.success(true);
        }else if(call.method.equals("close")){
            // close delegates to uKeySyncer.end() and then replies true.
            uKeySyncer.end();
            result.success(true);
        }
        else if(call.method.equals("startSync")){
            // openBluetooth() runs before the isSupportBle() check on every startSync call.
            uKeySyncer.openBluetooth();
            if(uKeySyncer.getBleManagerInstance().isSupportBle()){
                // The assignment throws ClassCastException if the argument is present but not a String.
                // If it is missing, startSync receives null.
                String identifer = call.argument("identifer");
                uKeySyncer.startSync(identifer);
                result.success(true);
            }
            else {
                // Without BLE support the reply is false.
                Log.d(TAG,"该设备不支持蓝牙");
                result.success(false);
            }
        }
        else{
            // Any name other than the five handled above gets notImplemented, which Dart sees as a
            // missing-method error.
            result.notImplemented();
        }
    }

    /**
     * If a channel from an earlier call is still held, it is released first, so only one handler
     * stays bound.
     */
    void startListening(BinaryMessenger messenger) {
        if (this.channel != null) {
            Log.wtf(TAG, "Setting a method call handler before the last was disposed.");
            this.stopListening();
        }

        this.channel = new MethodChannel(messenger, methodChannelName);
        this.channel.setMethodCallHandler(this);
    }

    void stopListening() {
        if (this.channel == null) {
            Log.d(TAG, "Tried to stop listening when no MethodChannel had been initialized.");
        } else {
            this.channel.setMethodCallHandler(null);
            this.channel = null;
        }
    }

}
