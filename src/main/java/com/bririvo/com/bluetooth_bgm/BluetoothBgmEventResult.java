/*
 * Adds nothing to EventResult: the constructor passes name and payload straight up, so toHashMap()
 * behaves identically.
 */
package com.bririvo.com.bluetooth_bgm;

import com.bririvo.plugins.ukey.EventResult;

/**
 * The U-KEY plugin's EventResult under this plugin's name.
 */
public class BluetoothBgmEventResult<T> extends EventResult<T> {
  public BluetoothBgmEventResult(String event, T data) {
    super(event, data);
  }
}
