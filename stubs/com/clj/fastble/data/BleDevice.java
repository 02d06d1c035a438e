// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// a remote device, with the name and address that the plugins' events carry.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device) {
        this(device, null);
    }

    /**
     * name, when not null, is used where the device itself gives none (e.g. the name in a scan record).
     */
    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        String deviceName = null;
        if (device != null) {
            try {
                deviceName = device.getName();
            } catch (SecurityException e) {
                // No BLUETOOTH_CONNECT permission: fall back to the name given at construction.
            }
        }
        // FastBle's BleDevice gives only the device's own name or null; this stub also catches
        // SecurityException and falls back to the constructor's name.
        return deviceName != null ? deviceName : name;
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    @Override
    public String toString() {
        return "BleDevice{name=" + getName() + ", mac=" + getMac() + "}";
    }
}
