// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// whether the manager is scanning.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
