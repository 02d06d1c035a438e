// Stand-in for the Flutter engine's MethodChannel: the project's code runs without the engine.
package io.flutter.plugin.common;

/** A named channel of method calls between platform code and Dart. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles the calls Dart makes on this channel; null stops handling them. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Calls a method on the Dart side; no reply comes back. */
    public void invokeMethod(String method, Object arguments) {
        // Hands the MethodCall object itself to the messenger, whereas Flutter's MethodChannel
        // first encodes it into bytes with the channel's codec.
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call: exactly one of these, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
