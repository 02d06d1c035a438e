/*
 * Bridges a Flutter app to a Bluetooth LE glucose meter through the FastBle BleManager. Dart calls
 * arrive on the method channel and are dispatched by onMethodCall. Scan, connection, bonding and
 * reading results flow back as maps on the event channel. Scanning applies a name and service
 * filter built from call arguments, while pairing connects, reads a serial characteristic and
 * requests a bond; bond changes come back through a broadcast receiver registered while Dart
 * listens. A sync connects by address and runs a strict callback chain: glucose notifications,
 * context notifications, an indication on the access characteristic, a request write, one closing
 * write on the first indication, then disconnect and an "end" event. The chain shares
 * connectDevice, isWriteEnd and the single bleManagerInstance, and most event paths drop their
 * event when no Dart listener holds eventSink.
 */
package com.bririvo.plugins.bluetooth_roche;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.clj.fastble.BleManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;

import com.clj.fastble.scan.BleScanRuleConfig;

import no.nordicsemi.android.ble.data.Data;

/**
 * BluetoothRochePlugin
 */
public class BluetoothRochePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, EventChannel.StreamHandler {

    String TAG = "BluetoothRochePlugin";

    /**
     * Latest call passed to onMethodCall. initBluetooth reads its uuids, deviceName and
     * isAutoConnect arguments from here instead of taking parameters, so the field must be set
     * before initBluetooth runs.
     */
    private MethodCall methodCall;

    /**
     * Kept from onAttachedToEngine. Its application context initialises BleManager and registers
     * and unregisters the bond receiver.
     */
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

    MethodChannel methodChannel;

    EventChannel eventChannel;
    /**
     * 事件通道
     */
    private EventChannel.EventSink eventSink;
    /**
     * 蓝牙管理类
     */
    BleManager bleManagerInstance;

    //罗氏血糖仪连接所需的参数

    String sn;
    /**
     * Service holding the glucose, context and access characteristics that the sync chain
     * subscribes to and writes, in that order.
     */
    private String serviceUUID = "00001808-0000-1000-8000-00805F9B34FB";//服务
    private String glucoseUUID = "00002A18-0000-1000-8000-00805F9B34FB";//主消息
    private String contextUUID = "00002A34-0000-1000-8000-00805F9B34FB";//通知消息
    private String accessUUID = "00002A52-0000-1000-8000-00805F9B34FB";//访问控制
    /**
     * Read only in pairDevice, 500 ms after connecting, to get the serial stored in sn.
     */
    String deviceServiceUUID = "0000180A-0000-1000-8000-00805F9B34FB";//设备信息服务
    String snCharacteristicUUID = "00002A25-0000-1000-8000-00805F9B34FB";//设备序列号
    private String dateTimeCharacteristicUUID = "00002A25-0000-1000-8000-00805F9B34FB";//设备时间

    /**
     * Set when a startSync connection succeeds, and every notify, indicate, write and disconnect
     * of the sync chain targets it. Connections made by pairDevice do not set it.
     */
    private BleDevice connectDevice;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the plugin; pairDevice uses it for its 500 ms delays.
     */
    Handler handler = new Handler();

    Boolean isPairing = false;




    /**
     * 扫描回调
     */
    private BleScanCallback scanCallback = new BleScanCallback() {
        // Each scan callback wraps its payload and an event name in BluetoothRocheEventResult and
        // sends the map form; with no listener the event is dropped.
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.d(TAG, "Android fire event:onScanFinished");
            if (eventSink == null) {
                return;
            }
            BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<List<BleDevice>>("onScanFinished", scanResultList);
            eventSink.success(bluetoothEventResult.toHashMap());
        }

        @Override
        public void onScanStarted(boolean success) {
            Log.d(TAG, "Android fire event:onScanStarted");
            if (eventSink == null) {
                return;
            }
            BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<Boolean>("onScanStarted", success);
            eventSink.success(bluetoothEventResult.toHashMap());
        }

        @Override
        public void onScanning(BleDevice result) {
            Log.d(TAG, "Android fire event:onScanning");
            if (eventSink == null) {
                return;
            }
            BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<BleDevice>("onScanning", result);
            eventSink.success(bluetoothEventResult.toHashMap());
        }
    };

    /**
     * Connection callback used only by startSync. Success starts the sync chain, failure and
     * disconnection are reported as events, and onStartConnect does nothing.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {




        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<BleDevice>("onConnectFail", bleDevice);
            if (eventSink == null) {
                return;
            }
            eventSink.success(bluetoothEventResult.toHashMap());
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Stored before the chain starts because each later step reads connectDevice rather
            // than receiving the device.
            connectDevice = bleDevice;
            enableGlucoseNotification();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<BleDevice>("onDisConnected", bleDevice);
            if (eventSink == null) {
                return;
            }
            eventSink.success(bluetoothEventResult.toHashMap());
        }

    };

    /**
     * Turns each byte into one char with no charset decoding, so {0x41, 0x42} gives "AB" and an
     * empty array gives an empty string. Used for the serial read in pairDevice.
     */
    final String bytesToString(byte[] bytes) {

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            stringBuffer.append((char) bytes[i]);
        }

        return stringBuffer.toString();
    }

    /**
     * Set in onListen and cleared in onCancel, which unregisters it.
     */
    private BroadcastReceiver bluetoothStateChangeReceiver;

    /**
     * The receiver sends on the sink it was built with, not on the eventSink field. Only
     * bond-state broadcasts produce events: BOND_BONDED sends pairedSuccess with sn, BOND_NONE
     * sends pairedFailed, and other states such as bonding send nothing. A missing state extra
     * counts as BOND_NONE.
     */
    private BroadcastReceiver createBluetoothStateChangeReceiver(EventChannel.EventSink eventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    Map deviceMap = new HashMap();
                    deviceMap.put("name",device.getName());
                    deviceMap.put("mac",device.getAddress());
                    deviceMap.put("identifer",device.getAddress());
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        // sn is whatever the latest pairDevice read stored, prefixed with the
                        // fixed text "479" exactly as in the pairDevice reply.
                        deviceMap.put("sn","479" +sn);
                        BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<Map>("pairedSuccess", deviceMap);
                        eventSink.success(bluetoothEventResult.toHashMap());
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<Map>("pairedFailed", deviceMap);
                        eventSink.success(bluetoothEventResult.toHashMap());
                    }
                }
            }
        };
    }

    /**
     * Second link of the sync chain, started once glucose notifications are active. Each
     * notification is parsed into a GlucoseMeasurementContext and sent as a GMContext event. A
     * successful subscription moves on to enableIndicate, and a failed one ends the sync.
     */
    private void enableContextNotification() {
        bleManagerInstance.notify(connectDevice, serviceUUID, contextUUID, new BleNotifyCallback() {
            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Data arriving with no listener is discarded without being parsed.
                if (eventSink == null) {
                    return;
                }
                GlucoseMeasurementContext glucoseMeasurementContext = GlucoseMeasurementContextParser.parse(new Data(data));

                Log.e(TAG, "收到上下文消息:" + glucoseMeasurementContext);

                BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<GlucoseMeasurementContext>("GMContext", glucoseMeasurementContext);
                eventSink.success(bluetoothEventResult.toHashMap());
            }

            @Override
            public void onNotifySuccess() {
                Log.e(TAG, "成功開啟通知消息-" + contextUUID);
                enableIndicate();
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                endSync();
            }
        });
    }


    /**
     * First link of the sync chain, called from onConnectSuccess. Each notification becomes a
     * GlucoseMeasurement sent as GMData. The context subscription starts only after this one
     * succeeds, so the subscription requests never overlap.
     */
    private void enableGlucoseNotification() {
        bleManagerInstance.notify(connectDevice, serviceUUID, glucoseUUID, new BleNotifyCallback() {
            @Override
            public void onCharacteristicChanged(byte[] data) {
                if (eventSink == null) {
                    return;
                }
                GlucoseMeasurement glucoseMeasurement = GlucoseMeasurementParser.parse(new Data(data));
                Log.e(TAG, "收到主消息:" + glucoseMeasurement);


                BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<GlucoseMeasurement>("GMData", glucoseMeasurement);
                eventSink.success(bluetoothEventResult.toHashMap());
            }

            @Override
            public void onNotifySuccess() {
                Log.e(TAG, "成功開啟通知消息-" + glucoseUUID);
                enableContextNotification();

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                endSync();
            }
        });
    }


    /**
     * Makes the closing write happen once per sync. It is set by the first access-control
     * indication and reset to false at each startSync.
     */
    private boolean isWriteEnd = false;


    /**
     * Third link of the sync chain. Once indications on the access characteristic are on,
     * writeData sends the request. The first indication received afterwards triggers the closing
     * write, and either outcome of that write ends the sync; later indications are ignored.
     */
    private void enableIndicate() {
        bleManagerInstance.indicate(connectDevice, serviceUUID, accessUUID, new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                Log.e(TAG, "成功開啟通知消息-" + accessUUID);
                writeData();
            }

            @Override
            public void onIndicateFailure(BleException exception) {
                Log.e(TAG, exception.getDescription());
                endSync();
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Any indication after the first returns here, including ones that arrive while
                // the closing write is in flight.
                if (isWriteEnd) {
                    return;
                }
                isWriteEnd = true;

                Log.e(TAG, "收到訪問控制消息，并写入结束消息" + Arrays.toString(data));

                bleManagerInstance.write(
                        connectDevice,
                        serviceUUID,
                        accessUUID,
                        new byte[]{(byte) 0x06,0x00,0x01,0x01},
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Log.e(TAG, "寫入结束數據成功");
                                endSync();
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                endSync();
                                Log.e(TAG, "onWriteFailure:" + exception.getDescription());
                            }
                        });


            }
        });
    }



    /**
     * Builds a scan filter from the stored methodCall and starts a scan whose results arrive
     * through scanCallback. With no stored call it does nothing, not even opening Bluetooth.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void initBluetooth() {
        if (methodCall == null) {
            return;
        }
        // 打开蓝牙
        openBluetooth();

        List<String> uuids = methodCall.argument("uuids");

        String deviceName = methodCall.argument("deviceName");

        Boolean isAutoConnect = false;

        // Only an argument equal to Boolean true turns auto connect on; null, false or any other
        // value leaves it off.
        if (methodCall.argument("isAutoConnect") != null && Objects.equals(methodCall.argument("isAutoConnect"), true)) {
            isAutoConnect = true;
        }

        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();

        // The scan stops after 10 * 1000 = 10000 ms, and onScanFinished then reports the collected
        // list.
        builder.setScanTimeOut(10 * 1000);

        // A missing or empty name falls back to filtering on "Accu-Chek"; the same true flag goes
        // to the builder with either name.
        if (deviceName == null || deviceName.isEmpty()) {
            builder = builder.setDeviceName(true, "Accu-Chek");
        } else {
            builder = builder.setDeviceName(true, deviceName);
            Log.d("BluetoothRochePlugin", "set scanRuleConfig deviceName - " + deviceName);
        }

        // Each entry is converted with UUID.fromString, which throws IllegalArgumentException on a
        // malformed string and so ends the call before the scan starts. A null list gives an empty
        // array.
        List<UUID> serviceUuids = new ArrayList<>();
        if (uuids != null) {
            for (Object identifer : uuids) {
                serviceUuids.add(UUID.fromString(identifer.toString()));
            }
        }

        builder = builder.setServiceUuids(serviceUuids.toArray(new UUID[0]));

        Log.d("BluetoothRochePlugin", "set scanRuleConfig uuids - " + uuids);

        if (isAutoConnect) {
            builder = builder.setAutoConnect(true);
            Log.d("BluetoothRochePlugin", "set scanRuleConfig isAutoConnect - true");
        }
        BleScanRuleConfig scanRuleConfig = builder.build();

        // The rule has to be installed before scan is called, so that this scan uses it.
        bleManagerInstance.initScanRule(scanRuleConfig);

        // 开始扫描
        bleManagerInstance.scan(scanCallback);
    }

    /**
     * Creates and initialises the shared BleManager only on first use, then asks to enable
     * Bluetooth if it is off. It needs flutterPluginBinding, so it works only after
     * onAttachedToEngine.
     */
    private void openBluetooth() {
        if (bleManagerInstance == null) {

            bleManagerInstance = BleManager.getInstance();

            bleManagerInstance.init((android.app.Application) flutterPluginBinding.getApplicationContext());

            bleManagerInstance.enableLog(true);

        }
        // 打开蓝牙
        if (!bleManagerInstance.isBlueEnable()) {
            bleManagerInstance.enableBluetooth();
        }
    }


    /**
     * Ends a sync, after the closing write or when the chain can't go on: the device is
     * disconnected and Flutter gets one "end" event.
     */
    private void endSync() {
        bleManagerInstance.disconnect(connectDevice);
        if (eventSink == null) {
            return;
        }
        BluetoothRocheEventResult bluetoothEventResult = new BluetoothRocheEventResult<String>("end", "end");
        eventSink.success(bluetoothEventResult.toHashMap());
    }

    /**
     * Reached only from onIndicateSuccess, after all three subscriptions are active. On success
     * the sync continues when the reply arrives as an indication; a failure ends it.
     */
    private void writeData(){

        bleManagerInstance.write(
                connectDevice,
                serviceUUID,
                accessUUID,
                new byte[]{(byte) 0x01,(byte) 0x01},
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e(TAG, "寫入數據成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e(TAG, exception.getDescription());
                        endSync();
                    }
                });

    }


    /**
     * Registers this object on both channels. The channel names must match the ones used on the
     * Dart side, and the binding is kept for its application context.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

        flutterPluginBinding = binding;

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.bririvo.plugins/bluetooth_roche_method");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(), "com.bririvo.plugins/bluetooth_roche_event");
        eventChannel.setStreamHandler(this);
    }




    /**
     * Runs when Dart stops listening. Clearing eventSink makes the callbacks drop their events,
     * and the receiver registered in onListen is unregistered.
     */
    @Override
    public void onCancel(Object arguments) {
        eventSink = null;


        flutterPluginBinding.getApplicationContext().unregisterReceiver(bluetoothStateChangeReceiver);

        bluetoothStateChangeReceiver = null;

    }

    /**
     * Detaches both handlers so no further calls or listen requests reach this object.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);

        eventChannel.setStreamHandler(null);
    }

    /**
     * Each listen stores the sink and registers a fresh bond-state receiver bound to that sink;
     * onCancel undoes both.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG, "开始监听事件");
        eventSink = events;

        bluetoothStateChangeReceiver = createBluetoothStateChangeReceiver(events);

        flutterPluginBinding.getApplicationContext().registerReceiver(bluetoothStateChangeReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

    }

    /**
     * Stores the call for initBluetooth, then dispatches on the method name. Most branches answer
     * result before returning. pairDevice, once past its guard, answers from the BLE callbacks,
     * and unknown names get notImplemented.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.d(TAG, "Android called " + methodCall.method);

        this.methodCall = methodCall;

        switch (methodCall.method) {

            case "open": {
                // 打开蓝牙
                openBluetooth();
                result.success(true);
            }
            break;
            // Replies true as soon as the scan is requested; scan progress and results arrive as
            // events.
            case "startDiscovery": {
                initBluetooth();
                result.success(true);
            }
            break;
            case "retryDiscovery": {
                // Relies on bleManagerInstance having been set by an earlier open, startDiscovery,
                // close, getBoundDevices, unBoundDevice, pairDevice or startSync call.
                bleManagerInstance.cancelScan();
                initBluetooth();
                result.success(true);
            }
            break;
            // Creates the manager if needed but does not init it. Teardown (cancelling the scan,
            // disconnecting all devices, destroy) runs only while Bluetooth is on, and the reply
            // is true either way.
            case "close": {

                if (bleManagerInstance == null) {
                    bleManagerInstance = BleManager.getInstance();
                }
                if (bleManagerInstance.isBlueEnable()) {
                    if (bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
                        bleManagerInstance.cancelScan();
                    }
                    bleManagerInstance.disconnectAllDevice();
                    bleManagerInstance.destroy();
                }
                result.success(true);
            }
            break;
            // Lists every device bonded to the Android adapter, not only meters, each as a map of
            // name and MAC address under "identifer". An empty set gives an empty list.
            case "getBoundDevices": {
                openBluetooth();

                List<HashMap> devices = new ArrayList<>();

                Set pairedDevices = bleManagerInstance.getBluetoothAdapter().getBondedDevices();

                Iterator it = pairedDevices.iterator();
                // 遍历所有配对过的设备
                while (it.hasNext()) {
                    BluetoothDevice dev = (BluetoothDevice) it.next();
                    HashMap deviceMap = new HashMap();
                    deviceMap.put("name", dev.getName());
                    deviceMap.put("identifer", dev.getAddress()); // MAC address
                    devices.add(deviceMap);
                }
                result.success(devices);
            }
            break;

            case "unBoundDevice": {

                openBluetooth();
                // Compared with each bonded address using equals, so the case must match exactly.
                // A null uid matches nothing, and the reply is then true.
                String uid = methodCall.argument("identifer");
                Set pairedDevices = bleManagerInstance.getBluetoothAdapter().getBondedDevices();
                HashMap deviceMap = new HashMap();
                Iterator it = pairedDevices.iterator();
                boolean removed = true;


                try {

                    // 遍历所有配对过的设备
                    while (it.hasNext()) {
                        BluetoothDevice dev = (BluetoothDevice) it.next();

                        if (!dev.getAddress().equals(uid)) {
                            continue;
                        }

                        // removeBond is not public API and is reached by reflection. The reply is
                        // its result, false when it fails, and true when no address matched.
                        Method m = BluetoothDevice.class.getMethod("removeBond");
                        deviceMap.put("name", dev.getName());
                        deviceMap.put("identifer", dev.getAddress()); // MAC address
                        removed = (Boolean) m.invoke(dev);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    removed = false;
                }
                result.success(removed);
            }
            break;
            case "pairDevice": {
                openBluetooth();
                Log.e(TAG, "onMethodCall: "+bleManagerInstance );
                // Guards against overlapping pairings: a call while one runs gets an error. The flag
                // is set once the address is known to be valid, and cleared on connect failure, on
                // disconnect, and after either outcome of the serial read.
                if (isPairing) {
                    result.error("Pairing", "蓝牙设备正在配对", null);
                    return;
                }
                Log.e(TAG, "onMethodCall: "+methodCall.argument("identifer") );
                String uid = methodCall.argument("identifer");
                // getRemoteDevice throws IllegalArgumentException on a malformed address before
                // isPairing is set, so the guard stays clear.
                BluetoothDevice remoteDevice = bleManagerInstance.getBluetoothAdapter().getRemoteDevice(uid);
                isPairing = true;
                HashMap<String,String> map = new HashMap<>();
                map.put("name",remoteDevice.getName());
                map.put("identifer",remoteDevice.getAddress());
                Log.e(TAG, "isConnected: "+bleManagerInstance.isConnected(uid) );
                // An existing connection to this address is dropped, along with any others, so
                // connect starts a fresh session with the callback below.
                if (bleManagerInstance.isConnected(uid)) {
                    bleManagerInstance.disconnectAllDevice();
                }
                // This callback is separate from bleGattCallback, so a pairing connection never
                // starts the sync chain.
                bleManagerInstance.connect(new BleDevice(remoteDevice), new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        isPairing = false;
                        result.error("ConnectFailure", "连接蓝牙设备失败", exception.getDescription());
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        Log.e(TAG, "onConnectSuccess: "+deviceServiceUUID  );
                        // 延时读取设备序列号
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bleManagerInstance.read(
                                        bleDevice,
                                        deviceServiceUUID,
                                        snCharacteristicUUID,
                                        new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                //设备强绑
                                                sn = bytesToString(data);
                                                map.put("sn","479" +sn);
                                                //确保让主线程打开配对窗口
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    remoteDevice.createBond();
                                                    result.success(map);
                                                } else {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                Method createBond = BluetoothDevice.class
                                                                        .getMethod("createBond");
                                                                createBond.invoke(remoteDevice);
                                                                if (result!=null) {
                                                                    result.success(map);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, 500);
                                                }
                                                // Cleared as soon as the read callback finishes,
                                                // even while the older-version bond request is still
                                                // waiting on the handler.
                                                isPairing = false;
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {

                                                // The error reply is wrapped because a Result that
                                                // has already been answered throws
                                                // IllegalStateException.
                                                try{
                                                    if (result!=null) {
                                                        result.error("ReadFailure","读取蓝牙设备序列号失败",exception.getDescription());
                                                    }
                                                }catch (IllegalStateException e) {
                                                    e.printStackTrace();
                                                }

                                                isPairing = false;
                                            }
                                        });
                            }
                        }, 500);
                    }
                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        // A disconnect only clears the guard; no reply is sent from here.
                        isPairing = false;
                    }
                });

            }
            break;

            case "startSync": {
                // Reset first so that the new sync gets its one closing write.
                isWriteEnd = false;

                if (bleManagerInstance == null) {
                    bleManagerInstance = BleManager.getInstance();
                }

                //初始化蓝牙工具库
                bleManagerInstance.init((android.app.Application) flutterPluginBinding.getApplicationContext());

                //判断设备是否支持低功耗蓝牙

                //检测如果不支持就返回
                if (!bleManagerInstance.isSupportBle()) {
                    Log.d(TAG, "該設備不支持BLE設備");
                    result.success(false);
                    return;
                }

                // 打开蓝牙
                bleManagerInstance.enableBluetooth();


                //连接罗氏血糖仪
                String identifer = methodCall.argument("identifer");

                // The connection is not awaited. onConnectSuccess in bleGattCallback starts
                // enableGlucoseNotification, and progress reaches Dart as GMData, GMContext,
                // onConnectFail, onDisConnected and end events.
                bleManagerInstance.connect(identifer, this.bleGattCallback);

                result.success(true);
            }
            break;
            default: {
                result.notImplemented();
            }
            break;
        }
    }
}
