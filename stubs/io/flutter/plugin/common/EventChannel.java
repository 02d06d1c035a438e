// Stand-in for the Flutter engine's EventChannel: the project's code runs without the engine.
package io.flutter.plugin.common;

/** A named channel of events from platform code to a Dart stream. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles Dart's listen and cancel on this channel; null stops handling them. */
    public void setStreamHandler(StreamHandler handler) {
        // Registers the handler itself by channel name, whereas Flutter's EventChannel wraps it in
        // a message handler that decodes with a codec.
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where events go while Dart listens. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
