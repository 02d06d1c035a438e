// A small replacement of the BLE manager library com.clj.fastble, written from this project's callers:
// scanning, connecting, notifications and indications, writes and reads over android.bluetooth, with
// every callback delivered to the plugin on the main looper.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance for the app. Its methods are meant to be called on the main thread, where all its
 * state lives; Android's GATT runs one operation at a time, so callers chain theirs from the
 * success callbacks.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    /** The client characteristic configuration descriptor. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private Application context;
    private boolean logEnabled;
    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanState scanState = BleScanState.STATE_IDLE;
    private LeScan scan;
    /** The devices the running scan reported, by address. */
    private final Map<String, BleDevice> found = new LinkedHashMap<>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    /** Connections being made or made, by address. */
    private final Map<String, Connection> connections = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        if (app != null && context != null && app != context) {
            // Another Application (only a test run makes one): what was held for the old one goes.
            connections.clear();
            found.clear();
            scan = null;
            scanState = BleScanState.STATE_IDLE;
            scanRule = new BleScanRuleConfig.Builder().build();
            handler = null;
        }
        context = app;
    }

    public void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter() != null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || adapter.isEnabled()) {
            return;
        }
        try {
            adapter.enable();
        } catch (SecurityException e) {
            log("enableBluetooth: " + e);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (context == null) {
            return BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    // ---- scanning

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) {
            scanRule = config;
        }
    }

    /**
     * onScanStarted(success); onScanning once per device whose name matches the rule; onScanFinished
     * with those devices when the rule's timeout or cancelScan ends the scan.
     */
    public void scan(final BleScanCallback callback) {
        if (callback == null) {
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = null;
        if (scanState == BleScanState.STATE_IDLE && adapter != null && adapter.isEnabled()) {
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        List<ScanFilter> filters = null;
        UUID[] uuids = scanRule.getServiceUuids();
        if (uuids != null && uuids.length > 0) {
            filters = new ArrayList<>();
            for (UUID uuid : uuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        final LeScan started = new LeScan(callback, scanRule);
        found.clear();
        scan = started;
        scanState = BleScanState.STATE_SCANNING;
        // Posted before startScan, so that it comes before the results that startScan may report.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(started.running);
            }
        });
        try {
            scanner.startScan(filters, settings, started);
            started.running = true;
        } catch (RuntimeException e) {
            log("startScan: " + e);
            scan = null;
            scanState = BleScanState.STATE_IDLE;
            return;
        }
        if (started.rule.getScanTimeOut() > 0) {
            handler().postDelayed(scanTimeout, started.rule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        finishScan();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    private void finishScan() {
        final LeScan finished = scan;
        if (scanState != BleScanState.STATE_SCANNING || finished == null) {
            return;
        }
        handler().removeCallbacks(scanTimeout);
        scan = null;
        scanState = BleScanState.STATE_IDLE;
        BluetoothAdapter adapter = getBluetoothAdapter();
        try {
            BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(finished);
            }
        } catch (RuntimeException e) {
            log("stopScan: " + e);
        }
        final List<BleDevice> devices = new ArrayList<>(found.values());
        post(new Runnable() {
            @Override
            public void run() {
                finished.callback.onScanFinished(devices);
            }
        });
    }

    private void scanned(LeScan from, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (from != scan || device == null || found.containsKey(device.getAddress())) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // The device is built with only the address and advertised name, so no RSSI or raw scan
        // record reaches BleDevice here, whereas FastBle's scan fills both into each reported
        // device.
        BleDevice bleDevice = new BleDevice(device, record != null ? record.getDeviceName() : null);
        if (!nameMatches(from.rule, bleDevice.getName())) {
            return;
        }
        found.put(device.getAddress(), bleDevice);
        from.callback.onScanning(bleDevice);
    }

    private static boolean nameMatches(BleScanRuleConfig rule, String name) {
        String[] names = rule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String wanted : names) {
            if (wanted != null && (rule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    private class LeScan extends ScanCallback {
        final BleScanCallback callback;
        final BleScanRuleConfig rule;
        boolean running;

        LeScan(BleScanCallback callback, BleScanRuleConfig rule) {
            this.callback = callback;
            this.rule = rule;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            post(new Runnable() {
                @Override
                public void run() {
                    scanned(LeScan.this, result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            post(new Runnable() {
                @Override
                public void run() {
                    log("scan failed: " + errorCode);
                    if (scan == LeScan.this) {
                        finishScan();
                    }
                }
            });
        }
    }

    // ---- connections

    public void connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            connectFailed(null, callback, "no adapter or not an address: " + mac);
            return;
        }
        connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    /**
     * onStartConnect; then, once the link is up and the services are discovered, onConnectSuccess;
     * onConnectFail if either fails; onDisConnected when the established link drops.
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (callback == null) {
            return;
        }
        if (bleDevice == null || bleDevice.getDevice() == null || !isBlueEnable()) {
            connectFailed(bleDevice, callback, "Bluetooth is off or no device");
            return;
        }
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            close(old.gatt);
        }
        Connection conn = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), conn);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        // There is no connect timeout, no automatic reconnect attempt and no cap on how many
        // devices are held, unlike FastBle, which can end a slow connection attempt with a
        // failure, retry a failed connect and limit the number of connected devices.
        BluetoothDevice device = bleDevice.getDevice();
        GattCallback gattCallback = new GattCallback(conn);
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                conn.gatt = device.connectGatt(context, scanRule.isAutoConnect(), gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                conn.gatt = device.connectGatt(context, scanRule.isAutoConnect(), gattCallback);
            }
        } catch (RuntimeException e) {
            log("connectGatt: " + e);
        }
        if (conn.gatt == null) {
            connections.remove(bleDevice.getMac());
            connectFailed(bleDevice, callback, "connectGatt failed");
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected(String mac) {
        Connection conn = mac != null ? connections.get(mac) : null;
        return conn != null && conn.state == BluetoothProfile.STATE_CONNECTED;
    }

    /** BluetoothProfile's states: connecting until the services are discovered, then connected. */
    public int getConnectState(BleDevice bleDevice) {
        Connection conn = bleDevice != null ? connections.get(bleDevice.getMac()) : null;
        return conn != null ? conn.state : BluetoothProfile.STATE_DISCONNECTED;
    }

    /** onDisConnected(true, ...) for a made connection, onConnectFail for one being made. */
    public void disconnect(BleDevice bleDevice) {
        final Connection conn = bleDevice != null ? connections.remove(bleDevice.getMac()) : null;
        if (conn == null) {
            return;
        }
        close(conn.gatt);
        if (conn.state == BluetoothProfile.STATE_CONNECTED) {
            post(new Runnable() {
                @Override
                public void run() {
                    conn.callback.onDisConnected(true, conn.device, conn.gatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
        } else {
            connectFailed(conn.device, conn.callback, "connection cancelled");
        }
    }

    public void disconnectAllDevice() {
        for (Connection conn : new ArrayList<>(connections.values())) {
            disconnect(conn.device);
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    private void connectFailed(final BleDevice bleDevice, final BleGattCallback callback, final String description) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFail(bleDevice, new BleException(description));
            }
        });
    }

    /** Runs on the main looper: the link is gone or could not be made. */
    private void dropped(Connection conn, int status, String description) {
        connections.remove(conn.device.getMac());
        close(conn.gatt);
        if (conn.state == BluetoothProfile.STATE_CONNECTED) {
            conn.callback.onDisConnected(false, conn.device, conn.gatt, status);
        } else {
            conn.callback.onConnectFail(conn.device, new BleException(description));
        }
    }

    private void close(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (RuntimeException e) {
            log("close: " + e);
        }
    }

    // ---- notifications, indications, writes and reads

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        enable(bleDevice, serviceUuid, characteristicUuid, callback, false);
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        enable(bleDevice, serviceUuid, characteristicUuid, callback, true);
    }

    public void stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection conn = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(conn, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return;
        }
        conn.notifies.remove(characteristic.getUuid());
        conn.pendingDescriptors.remove(characteristic.getUuid());
        try {
            conn.gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                conn.gatt.writeDescriptor(descriptor);
            }
        } catch (RuntimeException e) {
            log("stopNotify: " + e);
        }
    }

    /** Forgets every notify, indicate, write and read callback of the device. */
    public void clearCharacterCallback(BleDevice bleDevice) {
        Connection conn = bleDevice != null ? connections.get(bleDevice.getMac()) : null;
        if (conn != null) {
            conn.notifies.clear();
            conn.indicates.clear();
            conn.pendingDescriptors.clear();
            conn.writes.clear();
            conn.reads.clear();
        }
    }

    /** onWriteSuccess(1, 1, data) or onWriteFailure, from the GATT callback's outcome. */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection conn = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(conn, serviceUuid, characteristicUuid);
        if (characteristic == null || data == null || data.length == 0) {
            failed(callback, notFound(conn, serviceUuid, characteristicUuid, data == null || data.length == 0));
            return;
        }
        UUID key = characteristic.getUuid();
        // The whole array goes out in one writeCharacteristic call and success is always reported
        // as packet 1 of 1, unlike FastBle, whose default write splits data into 20-byte packets
        // and reports each packet's index and the total count.
        Pending before = conn.writes.put(key, new Pending(callback, data.clone()));
        boolean ok = false;
        try {
            characteristic.setValue(data);
            ok = conn.gatt.writeCharacteristic(characteristic);
        } catch (RuntimeException e) {
            log("write: " + e);
        }
        // Once started, a write waits only for onCharacteristicWrite: no operation timeout fails
        // it, unlike FastBle, which ends a pending write with a timeout failure when the GATT
        // answer does not come in time.
        if (!ok) {
            restore(conn.writes, key, before);
            failed(callback, "write could not start (GATT busy or characteristic not writable)");
        }
    }

    /** onReadSuccess(value) or onReadFailure, from the GATT callback's outcome. */
    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        Connection conn = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(conn, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            failed(callback, notFound(conn, serviceUuid, characteristicUuid, false));
            return;
        }
        UUID key = characteristic.getUuid();
        Pending before = conn.reads.put(key, new Pending(callback, null));
        boolean ok = false;
        try {
            ok = conn.gatt.readCharacteristic(characteristic);
        } catch (RuntimeException e) {
            log("read: " + e);
        }
        // A started read waits only for onCharacteristicRead and has no operation timeout, unlike
        // FastBle, which fails a pending read with a timeout exception when no answer arrives in
        // time.
        if (!ok) {
            restore(conn.reads, key, before);
            failed(callback, "read could not start (GATT busy or characteristic not readable)");
        }
    }

    /** Enables the characteristic and writes its 0x2902 descriptor; the outcome comes from onDescriptorWrite. */
    private void enable(BleDevice bleDevice, String serviceUuid, String characteristicUuid, Object callback, boolean indication) {
        Connection conn = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(conn, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            failed(callback, notFound(conn, serviceUuid, characteristicUuid, false));
            return;
        }
        UUID key = characteristic.getUuid();
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            failed(callback, "characteristic has no 0x2902 descriptor: " + characteristicUuid);
            return;
        }
        if (indication) {
            conn.indicates.put(key, (BleIndicateCallback) callback);
        } else {
            conn.notifies.put(key, (BleNotifyCallback) callback);
        }
        conn.pendingDescriptors.put(key, callback);
        boolean ok = false;
        try {
            if (conn.gatt.setCharacteristicNotification(characteristic, true)) {
                descriptor.setValue(indication
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = conn.gatt.writeDescriptor(descriptor);
            }
        } catch (RuntimeException e) {
            log("enable: " + e);
        }
        // The outcome of a started enable comes only from onDescriptorWrite; no operation timeout
        // applies here, unlike FastBle, which fails a notify or indicate request that gets no
        // descriptor answer in time.
        if (!ok) {
            conn.pendingDescriptors.remove(key);
            (indication ? conn.indicates : conn.notifies).remove(key);
            failed(callback, "could not enable " + (indication ? "indications" : "notifications") + " on " + characteristicUuid);
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection conn = bleDevice != null ? connections.get(bleDevice.getMac()) : null;
        return conn != null && conn.state == BluetoothProfile.STATE_CONNECTED ? conn : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection conn, String serviceUuid, String characteristicUuid) {
        UUID service = uuid(serviceUuid);
        UUID characteristic = uuid(characteristicUuid);
        if (conn == null || service == null || characteristic == null) {
            return null;
        }
        BluetoothGattService gattService = conn.gatt.getService(service);
        return gattService != null ? gattService.getCharacteristic(characteristic) : null;
    }

    private static String notFound(Connection conn, String serviceUuid, String characteristicUuid, boolean noData) {
        if (conn == null) {
            return "device not connected";
        }
        if (noData) {
            return "no data to write";
        }
        UUID service = uuid(serviceUuid);
        if (service == null || conn.gatt.getService(service) == null) {
            return "service not found: " + serviceUuid;
        }
        return "characteristic not found: " + characteristicUuid;
    }

    private static UUID uuid(String text) {
        try {
            return text != null ? UUID.fromString(text) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void restore(Map<UUID, Pending> pending, UUID key, Pending before) {
        if (before != null) {
            pending.put(key, before);
        } else {
            pending.remove(key);
        }
    }

    /** Posts the failure to a notify, indicate, write or read callback. */
    private void failed(final Object callback, final String description) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                BleException exception = new BleException(description);
                if (callback instanceof BleNotifyCallback) {
                    ((BleNotifyCallback) callback).onNotifyFailure(exception);
                } else if (callback instanceof BleIndicateCallback) {
                    ((BleIndicateCallback) callback).onIndicateFailure(exception);
                } else if (callback instanceof BleWriteCallback) {
                    ((BleWriteCallback) callback).onWriteFailure(exception);
                } else if (callback instanceof BleReadCallback) {
                    ((BleReadCallback) callback).onReadFailure(exception);
                }
            }
        });
    }

    // ---- what the GATT callback reports, handled on the main looper

    /** Whether gatt is still the one of a connection that is still held. */
    private boolean current(Connection conn, BluetoothGatt gatt) {
        return connections.get(conn.device.getMac()) == conn && conn.gatt == gatt;
    }

    private void connectionChanged(Connection conn, BluetoothGatt gatt, int status, int newState) {
        if (!current(conn, gatt)) {
            return;
        }
        log("connection state " + newState + ", status " + status + ": " + conn.device.getMac());
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (conn.state == BluetoothProfile.STATE_CONNECTING && !conn.discovering) {
                conn.discovering = true;
                boolean started = false;
                try {
                    started = gatt.discoverServices();
                } catch (RuntimeException e) {
                    log("discoverServices: " + e);
                }
                if (!started) {
                    dropped(conn, status, "service discovery could not start");
                }
            }
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        dropped(conn, status, "connection failed, status " + status);
    }

    private void servicesDiscovered(Connection conn, BluetoothGatt gatt, int status) {
        if (!current(conn, gatt) || conn.state == BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            dropped(conn, status, "service discovery failed, status " + status);
            return;
        }
        conn.state = BluetoothProfile.STATE_CONNECTED;
        conn.callback.onConnectSuccess(conn.device, gatt, status);
    }

    private void descriptorWritten(Connection conn, BluetoothGatt gatt, UUID characteristic, int status) {
        if (!current(conn, gatt)) {
            return;
        }
        Object callback = conn.pendingDescriptors.remove(characteristic);
        if (callback == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (conn.notifies.get(characteristic) == callback) {
                conn.notifies.remove(characteristic);
            }
            if (conn.indicates.get(characteristic) == callback) {
                conn.indicates.remove(characteristic);
            }
            failed(callback, "descriptor write failed, status " + status);
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifySuccess();
        } else {
            ((BleIndicateCallback) callback).onIndicateSuccess();
        }
    }

    private void characteristicWritten(Connection conn, BluetoothGatt gatt, UUID characteristic, int status) {
        Pending pending = current(conn, gatt) ? conn.writes.remove(characteristic) : null;
        if (pending == null || pending.callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ((BleWriteCallback) pending.callback).onWriteSuccess(1, 1, pending.data);
        } else {
            failed(pending.callback, "write failed, status " + status);
        }
    }

    private void characteristicRead(Connection conn, BluetoothGatt gatt, UUID characteristic, byte[] value, int status) {
        Pending pending = current(conn, gatt) ? conn.reads.remove(characteristic) : null;
        if (pending == null || pending.callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ((BleReadCallback) pending.callback).onReadSuccess(value);
        } else {
            failed(pending.callback, "read failed, status " + status);
        }
    }

    private void characteristicChanged(Connection conn, BluetoothGatt gatt, UUID characteristic, byte[] value) {
        if (!current(conn, gatt)) {
            return;
        }
        BleNotifyCallback notifyCallback = conn.notifies.get(characteristic);
        if (notifyCallback != null) {
            notifyCallback.onCharacteristicChanged(value);
        }
        BleIndicateCallback indicateCallback = conn.indicates.get(characteristic);
        if (indicateCallback != null) {
            indicateCallback.onCharacteristicChanged(value);
        }
    }

    /**
     * Hands every GATT event to the main looper. The value-carrying forms added in API 33 and the
     * older ones are both overridden, without calling each other, so each event arrives once.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final Connection conn;

        GattCallback(Connection conn) {
            this.conn = conn;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    connectionChanged(conn, gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(conn, gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            if (!CLIENT_CONFIG.equals(descriptor.getUuid()) || descriptor.getCharacteristic() == null) {
                return;
            }
            final UUID characteristic = descriptor.getCharacteristic().getUuid();
            post(new Runnable() {
                @Override
                public void run() {
                    descriptorWritten(conn, gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            post(new Runnable() {
                @Override
                public void run() {
                    characteristicWritten(conn, gatt, uuid, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            read(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            read(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, characteristic, value);
        }

        private void read(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
            final UUID uuid = characteristic.getUuid();
            final byte[] copy = value != null ? value.clone() : new byte[0];
            post(new Runnable() {
                @Override
                public void run() {
                    characteristicRead(conn, gatt, uuid, copy, status);
                }
            });
        }

        private void changed(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            final UUID uuid = characteristic.getUuid();
            final byte[] copy = value != null ? value.clone() : new byte[0];
            post(new Runnable() {
                @Override
                public void run() {
                    characteristicChanged(conn, gatt, uuid, copy);
                }
            });
        }
    }

    /** What is held for one device. */
    private static class Connection {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_CONNECTING;
        boolean discovering;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final Map<UUID, BleIndicateCallback> indicates = new HashMap<>();
        /** The notify or indicate callback whose 0x2902 descriptor write is under way. */
        final Map<UUID, Object> pendingDescriptors = new HashMap<>();
        /**
         * One pending write and one pending read are kept per characteristic UUID, so a second
         * request on the same characteristic replaces the first one's callback while the first is
         * still outstanding.
         */
        final Map<UUID, Pending> writes = new HashMap<>();
        final Map<UUID, Pending> reads = new HashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }
    }

    private static class Pending {
        final Object callback;
        final byte[] data;

        Pending(Object callback, byte[] data) {
            this.callback = callback;
            this.data = data;
        }
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    private void post(Runnable runnable) {
        handler().post(runnable);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
