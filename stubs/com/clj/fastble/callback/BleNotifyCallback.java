// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// the outcome of enabling notifications on a characteristic, and each change of it, on the main looper.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
