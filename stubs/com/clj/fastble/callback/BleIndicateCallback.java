// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// the outcome of enabling indications on a characteristic, and each change of it, on the main looper.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
