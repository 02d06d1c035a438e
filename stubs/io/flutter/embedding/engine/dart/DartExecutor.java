// Stand-in for the Flutter engine's DartExecutor: the project's code runs without the engine.
// It also plays the Dart side (callMethod, listen, cancel, invokedMethods) for the start example and the tests.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The channels' end on the Dart side. Every value that crosses a channel must be one that
 * Flutter's standard codec carries (null, Boolean, Number, CharSequence, byte[], int[], long[],
 * float[], double[], and Lists and Maps of these); any other value is refused with
 * IllegalArgumentException where it is handed over. Exceptions thrown by handlers reach the
 * caller of callMethod, listen or cancel.
 */
public class DartExecutor implements BinaryMessenger {
    /** Appended to a listen() list when the platform code ends the stream. */
    public static final Object END_OF_STREAM = new Object() {
        @Override
        public String toString() {
            return "endOfStream";
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, ListSink> activeSinks = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> invoked = new ConcurrentHashMap<>();

    // ---- BinaryMessenger: what the channels of the platform code use ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        checkCodec(call.arguments);
        invokedMethods(channel).add(call);
    }

    // ---- The Dart side ----

    /**
     * Calls a method as Dart would. The returned Reply is filled when the handler replies, which
     * may be later (from another thread or a posted Runnable). No handler: notImplemented.
     */
    public Reply callMethod(String channel, String method, Object arguments) {
        checkCodec(arguments);
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            new ReplyResult(reply).notImplemented();
        } else {
            // Unlike Flutter's MethodChannel, which catches a RuntimeException thrown by the
            // handler and replies with an error, here the exception goes on to the caller of
            // callMethod.
            handler.onMethodCall(new MethodCall(method, arguments), new ReplyResult(reply));
        }
        return reply;
    }

    /**
     * Starts listening as Dart would. The returned list is live and thread-safe: each event's
     * value is appended, an error event as an EventError, the end of the stream as END_OF_STREAM.
     * No handler on the channel: the list holds one EventError "MissingPluginException".
     */
    public List<Object> listen(String channel, Object arguments) {
        checkCodec(arguments);
        ListSink sink = new ListSink();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            sink.events.add(new EventError("MissingPluginException",
                    "No stream handler on channel " + channel, null));
            return sink.events;
        }
        ListSink previous = activeSinks.put(channel, sink);
        if (previous != null) {
            previous.close();
            handler.onCancel(null);
        }
        handler.onListen(arguments, sink);
        return sink.events;
    }

    /** Cancels as Dart would: no more events reach the list, then the handler's onCancel runs. */
    public void cancel(String channel, Object arguments) {
        checkCodec(arguments);
        ListSink sink = activeSinks.remove(channel);
        if (sink != null) {
            sink.close();
        }
        // Unlike Flutter's EventChannel, which answers a cancel that has no active stream with an
        // error and skips onCancel, this stub calls the handler's onCancel even when nothing was
        // listening.
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** The live, thread-safe list of the calls platform code made with invokeMethod on the channel. */
    public List<MethodCall> invokedMethods(String channel) {
        List<MethodCall> calls = invoked.get(channel);
        if (calls == null) {
            invoked.putIfAbsent(channel, new CopyOnWriteArrayList<MethodCall>());
            calls = invoked.get(channel);
        }
        return calls;
    }

    /** What a method call was answered with; replied stays false until the answer comes. */
    public static class Reply {
        public volatile boolean replied;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;
        public volatile boolean notImplemented;

        @Override
        public String toString() {
            if (!replied) {
                return "Reply(none yet)";
            } else if (notImplemented) {
                return "Reply(notImplemented)";
            } else if (errorCode != null) {
                return "Reply(error " + errorCode + ": " + errorMessage + ", " + errorDetails + ")";
            } else {
                return "Reply(success " + value + ")";
            }
        }
    }

    /** An error event in a listen() list. */
    public static class EventError {
        public final String code;
        public final String message;
        public final Object details;

        public EventError(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "EventError(" + code + ": " + message + ", " + details + ")";
        }
    }

    /** Fills a Reply; a second answer throws IllegalStateException. */
    private static class ReplyResult implements MethodChannel.Result {
        private final Reply reply;

        ReplyResult(Reply reply) {
            this.reply = reply;
        }

        @Override
        public synchronized void success(Object result) {
            checkCodec(result);
            checkNotReplied();
            reply.value = result;
            reply.replied = true;
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            checkCodec(errorDetails);
            checkNotReplied();
            reply.errorCode = errorCode;
            reply.errorMessage = errorMessage;
            reply.errorDetails = errorDetails;
            reply.replied = true;
        }

        @Override
        public synchronized void notImplemented() {
            checkNotReplied();
            reply.notImplemented = true;
            reply.replied = true;
        }

        private void checkNotReplied() {
            if (reply.replied) {
                throw new IllegalStateException("Reply already submitted");
            }
        }
    }

    /** Appends events to a list until the stream ends or is cancelled; later events are dropped. */
    private static class ListSink implements EventChannel.EventSink {
        final List<Object> events = new CopyOnWriteArrayList<>();
        private boolean closed;

        synchronized void close() {
            closed = true;
        }

        @Override
        public synchronized void success(Object event) {
            if (closed) {
                return;
            }
            checkCodec(event);
            events.add(event);
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            if (closed) {
                return;
            }
            checkCodec(errorDetails);
            events.add(new EventError(errorCode, errorMessage, errorDetails));
        }

        @Override
        public synchronized void endOfStream() {
            if (closed) {
                return;
            }
            events.add(END_OF_STREAM);
            closed = true;
        }
    }

    /** Throws IllegalArgumentException for a value that Flutter's standard codec can't carry. */
    private static void checkCodec(Object value) {
        // Any Number passes here, unlike Flutter's StandardMessageCodec, which refuses Number
        // types other than Integer, Short, Byte, Long, Float, Double and BigInteger.
        if (value == null || value instanceof Boolean || value instanceof Number
                || value instanceof CharSequence || value instanceof byte[] || value instanceof int[]
                || value instanceof long[] || value instanceof float[] || value instanceof double[]) {
            return;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                checkCodec(item);
            }
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                checkCodec(entry.getKey());
                checkCodec(entry.getValue());
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '"
                + value.getClass().getName() + "'");
    }
}
