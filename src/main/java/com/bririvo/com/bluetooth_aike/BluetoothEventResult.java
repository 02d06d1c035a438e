/*
 * Subclasses EventResult unchanged, so events built here reach Dart as the same {event, data} map.
 */
package com.bririvo.com.bluetooth_aike;

import com.bririvo.plugins.ukey.EventResult;

/**
 * The U-KEY plugin's EventResult under this plugin's name.
 */
public class BluetoothEventResult<T> extends EventResult<T> {
  /**
   * Passes the event name and payload straight to EventResult.
   */
  public BluetoothEventResult(String event, T data) {
    super(event, data);
  }
}
