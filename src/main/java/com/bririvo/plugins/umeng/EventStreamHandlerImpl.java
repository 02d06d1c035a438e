/*
 * Lets Dart subscribe to UmengPusher events. onListen hands the event sink to the pusher and
 * onCancel tells it to clear the sink. startListening binds this handler to the channel and
 * stopListening releases it.
 */
package com.bririvo.plugins.umeng;

import android.util.Log;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public class EventStreamHandlerImpl  implements EventChannel.StreamHandler {
    private static final String TAG = "EventStreamHandlerImpl";
    static String eventChannelName = "com.bririvo.plugins/umeng_event";
    @Nullable private EventChannel channel;
    private final UmengPusher umengPusher;

    EventStreamHandlerImpl(UmengPusher umengPusher) {
        this.umengPusher = umengPusher;
    }

    @Override
    public void onCancel(Object arguments) {
        umengPusher.cleanEventSink();
    }
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG,"开始监听事件");
        this.umengPusher.setEventSink(events);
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
     * Detaches the handler and drops the channel; with no channel it only logs.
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
