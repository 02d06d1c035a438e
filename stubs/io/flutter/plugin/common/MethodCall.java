// Stand-in for the Flutter engine's MethodCall: the project's code runs without the engine.
package io.flutter.plugin.common;

import org.json.JSONObject;

import java.util.Map;

/** A method name and its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key when the arguments are a Map or a JSONObject; null when there are no
     * arguments or no such key. Other arguments throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            // JSONObject.NULL becomes null in this stub, whereas Flutter's MethodCall returns
            // whatever opt gives, JSONObject.NULL included.
            return value == JSONObject.NULL ? null : (T) value;
        } else {
            throw new ClassCastException("MethodCall arguments are not a Map or a JSONObject: " + arguments.getClass());
        }
    }

    @Override
    public String toString() {
        return "MethodCall(" + method + ", " + arguments + ")";
    }
}
