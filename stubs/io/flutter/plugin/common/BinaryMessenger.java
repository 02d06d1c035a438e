// Stand-in for the Flutter engine's BinaryMessenger: the project's code runs without the engine.
package io.flutter.plugin.common;

/**
 * Carries the channels between platform code and the Dart side. In the stand-in no bytes are
 * encoded: the values are handed over as they are (DartExecutor checks that the standard codec
 * could carry them).
 */
public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of calls from Dart on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or, with null, clears) the handler of listen/cancel from Dart on the channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A method call from platform code to the Dart side. */
    void send(String channel, MethodCall call);
}
