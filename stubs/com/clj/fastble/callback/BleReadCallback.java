// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// the outcome of a characteristic read, on the main looper.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
