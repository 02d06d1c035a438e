/*
 * Bridges Android Bluetooth broadcasts to a Flutter event channel. startListening binds this
 * handler to the channel. When Dart subscribes, onListen gives the sink to the shared UKeySyncer
 * and registers a receiver on the syncer's context for bond-state and ACL-disconnect broadcasts.
 * onCancel clears the sink and unregisters that receiver. Disconnects are reported through
 * uKeySyncer.sendMessage rather than written to the sink here, so the syncer decides what reaches
 * Dart.
 */
package com.bririvo.plugins.ukey;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public class EventStreamHandlerImpl  implements EventChannel.StreamHandler {
    private static final String TAG = "EventStreamHandlerImpl";
    static String eventChannelName = "com.bririvo.plugins/ukey-event";
    /**
     * Created and registered in onListen, then unregistered and nulled in onCancel, so each
     * subscription gets a fresh receiver.
     */
    private BroadcastReceiver bluetoothStateChangeReceiver;
    @Nullable private EventChannel channel;
    private final UKeySyncer uKeySyncer;


    EventStreamHandlerImpl(UKeySyncer uKeySyncer) {
        this.uKeySyncer = uKeySyncer;
    }


    private BroadcastReceiver createBluetoothStateChangeReceiver(final EventChannel.EventSink events){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action= intent.getAction();
                if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){//绑定状态
                    BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                }
                else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){//连接状态
                    // On an ACL disconnect the syncer is asked to send a message tagged
                    // "onDisConnected".
                    uKeySyncer.sendMessage("蓝牙连接已断开","onDisConnected");
                }
            }
        };
    }
    @Override
    public void onCancel(Object arguments) {
        // Undoes onListen: the syncer drops its sink, and the receiver registered in onListen is
        // removed from the same context.
        uKeySyncer.cleanEventSink();
        uKeySyncer.getContext().unregisterReceiver(bluetoothStateChangeReceiver);
        bluetoothStateChangeReceiver = null;
    }
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG,"开始监听事件");
        this.uKeySyncer.setEventSink(events);
        bluetoothStateChangeReceiver = createBluetoothStateChangeReceiver(events);
        // The filter lists only the two actions the receiver handles, so no other broadcast
        // reaches it.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        uKeySyncer.getContext().registerReceiver(bluetoothStateChangeReceiver
                , filter);
    }

    /**
     * If a channel from an earlier call is still held, it is released first, so only one stream
     * handler stays bound.
     */
    void startListening(BinaryMessenger messenger) {
        if (this.channel != null) {
            Log.wtf(TAG, "Setting a method call handler before the last was disposed.");
            this.stopListening();
        }

        this.channel = new EventChannel(messenger, eventChannelName);
        this.channel.setStreamHandler(this);
    }

    /**
     * Detaches the handler and drops the channel; calling it again only logs.
     */
    void stopListening() {
        if (this.channel == null) {
            Log.d(TAG, "Tried to stop listening when no MethodChannel had been initialized.");
        } else {
            this.channel.setStreamHandler(null);
            this.channel = null;

        }
    }

}
