/*
 * Passes event name and payload to EventResult unchanged, so this plugin's events convert through
 * the same toHashMap() path.
 */
package com.bririvo.plugins.bluetooth_roche;

import com.bririvo.plugins.ukey.EventResult;

/**
 * The U-KEY plugin's EventResult under this plugin's name.
 */
public class BluetoothRocheEventResult<T> extends EventResult<T> {
    public BluetoothRocheEventResult(String event, T data) {
        super(event, data);
    }
}
