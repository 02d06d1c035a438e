/*
 * Pairs an event name with a payload and turns them into the map a plugin's event sink sends to
 * Dart. toHashMap() hands the payload to toCodecValue, which walks it recursively: codec-ready
 * values pass through, Bluetooth devices become small address maps, lists and maps are rebuilt
 * element by element, and any other object goes through fastjson to its getter map before being
 * walked again.
 */
package com.bririvo.plugins.ukey;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One event for a plugin's event sink: its name and its data. toHashMap() gives what the sink
 * sends to Dart, {"event": name, "data": data}, with data in values that Flutter's standard codec
 * carries.
 */
public class EventResult<T> {
    private String event;
    private T data;

    public EventResult(String event, T data) {
        this.event = event;
        this.data = data;
    }

    /**
     * Builds a new HashMap on each call and converts data afresh, so the result reflects the
     * payload as it is at call time.
     */
    public Map<String, Object> toHashMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("event", event);
        map.put("data", toCodecValue(data));
        return map;
    }

    /**
     * null, Boolean, Number, CharSequence and primitive arrays stay as they are. A BleDevice or a
     * BluetoothDevice becomes {"name", "mac", "identifer"} (mac and identifer both its address),
     * a List or a Map is converted entry by entry, and any other bean becomes the map of its
     * getters that fastjson gives. Anything else left becomes its String.
     */
    private static Object toCodecValue(Object value) {
        // The standard codec sends these as they are; a byte[] payload is how raw meter frames
        // reach Dart in the tests.
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof float[] || value instanceof double[]) {
            return value;
        }
        // Devices are caught before the fastjson branch, which would otherwise expand them into
        // their getter maps.
        if (value instanceof BleDevice) {
            return deviceMap(((BleDevice) value).getName(), ((BleDevice) value).getMac());
        }
        if (value instanceof BluetoothDevice) {
            return deviceMap(((BluetoothDevice) value).getName(), ((BluetoothDevice) value).getAddress());
        }
        // Any Collection, a Set included, becomes an ArrayList, since the codec has lists but no
        // sets.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                list.add(toCodecValue(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(toCodecValue(entry.getKey()), toCodecValue(entry.getValue()));
            }
            return map;
        }
        // A bean becomes a JSONObject (a Map); a value fastjson keeps as it is (Character, Date,
        // an enum) must not come back here.
        Object json = JSON.toJSON(value);
        // Only a Map or Collection recurses, and the branches above take those apart, so this bean
        // branch is not entered again for the same value.
        if (json instanceof Map || json instanceof Collection) {
            return toCodecValue(json);
        }
        return String.valueOf(value);
    }

    private static Map<String, Object> deviceMap(String name, String address) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("mac", address);
        map.put("identifer", address);
        return map;
    }
}
