/*
 * Bridges Flutter and BLE devices through FastBle. A method channel takes commands and an event
 * channel sends results back as maps built by BluetoothEventResult. "startDiscovery" and
 * "retryDiscovery" switch Bluetooth on, then after one second scan with rules taken from the
 * call's arguments. "startSync" connects to the given identifier; on connection it enables
 * notifications on the stored service and characteristic. Two seconds later it writes the stored
 * command bytes and resends them every five seconds until a notification arrives. Notifications
 * are then sorted by their third byte into device-time, serial-number or raw-data events.
 * Connection, UUIDs, command bytes and the write flag are fields shared across these callbacks,
 * and every delay runs on one Handler.
 */
package com.dorvolia.plugins.bluetooth_aike;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bririvo.plugins.ukey.CRCUtil;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.clj.fastble.BleManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;

/**
 * BluetoothAikePlugin
 */
public class BluetoothAikePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private EventChannel eventChannel;
    /**
     * Set by openBluetooth, "startSync" or "close". "retryDiscovery" and "destory" use it
     * directly, so one of those must have run first.
     */
    private BleManager bleManagerInstance;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    /**
     * Null until onListen and again after onCancel. Callbacks that check it drop their event while
     * it is null.
     */
    private EventChannel.EventSink eventSink;
    private BroadcastReceiver bluetoothStateChangeReceiver;
    private MethodChannel channel;
    /**
     * The most recent call of any method. initBluetooth reads the scan arguments from it.
     */
    private MethodCall methodCall;
    String TAG = "BluetoothAikePlugin";
    /**
     * The no-argument constructor binds to the looper of the thread that creates the plugin. The
     * delayed scan start, the first write, write retries and disconnect checks all run there.
     */
    Handler handler = new Handler();
    /**
     * The "startSync" command with CRCUtil.concatCrc16 applied once. The same array is resent on
     * every retry.
     */
    private byte[] writeBytes;

    private static char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Formats bytes as lowercase hex pairs separated by single spaces. Example: {0x1A, (byte)0xC3}
     * gives "1a c3", since (0xC3 & 0xf0) >>> 4 is 12, giving 'c', and 0xC3 & 0x0f is 3. Masking
     * with an int first keeps negative bytes from sign-extending.
     */
    public static String byteArray2String(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bArr.length; i++) {
            //高4位
            sb.append(HEX_CHAR[(bArr[i] & 0xf0) >>> 4]);
            //低4位
            sb.append(HEX_CHAR[(bArr[i] & 0x0f)]);
            if (i < bArr.length-1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Casts each byte straight to a char, so bytes 0–127 become the matching ASCII characters. It
     * is used only to read the device-time digits.
     */
    private String bytesToAscii(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append((char) b);
        }
        return stringBuilder.toString();
    }

    /**
     * Only changes to BOND_BONDED produce an event, "pairedSuccess" with the device. Other bond
     * states are ignored. It sends on the sink captured when it was created, not on the current
     * field.
     */
    private BroadcastReceiver createBluetoothStateChangeReceiver(EventChannel.EventSink events) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        // 设备配对成功
                        BluetoothEventResult<BluetoothDevice> result = new BluetoothEventResult<>("pairedSuccess", device);
                        events.success(result.toHashMap());
                    }
                }
            }
        };
    }

    /**
     * BleGattCallback 回调 监听连接状态
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {

        }

        // Reports the failure with an empty payload. No retry is made here.
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            Log.d(TAG, "蓝牙连接失败:onConnectFail");
            if (eventSink == null)
                return;
            BluetoothEventResult<String> result = new BluetoothEventResult<>("onConnectFail", "");
            eventSink.success(result.toHashMap());
        }

        // connectDevice is recorded first because notify, write, close and the disconnect loop all
        // address that device. A running scan is stopped before notifications start.
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            connectDevice = bleDevice;
            Log.d(TAG, "蓝牙连接成功:onConnectSuccess：" + status + "scanstate:" + bleManagerInstance.getScanSate());
            BluetoothEventResult<BleDevice> result = new BluetoothEventResult<>("onConnectSuccess", bleDevice);
            if (eventSink != null)
                eventSink.success(result.toHashMap());
            if (bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
                bleManagerInstance.cancelScan();
            }
            // Uses the UUIDs and bytes that "startSync" stored before it called connect.
            enableNotification(serviceUUID,accessUUID,writeBytes);

        }

        // The event is always sent. Only an active disconnect starts the disconnectDevice loop.
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.d(TAG, "蓝牙关闭连接:onDisConnected：" + status + "scanstate:" + bleManagerInstance.getScanSate());
            BluetoothEventResult<BleDevice> result = new BluetoothEventResult<>("onDisConnected", bleDevice);
            if (eventSink != null ){
                eventSink.success(result.toHashMap());
            }

            if(isActiveDisConnected){
                disConnectDevice();
            }
        }
    };


    /**
     * Set only in onConnectSuccess, so it is null before the first connection.
     */
    BleDevice connectDevice;


    /**
     * Reports the three scan phases: each device found, the start result, and the final list. It
     * connects to nothing itself.
     */
    BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanning(BleDevice bleDevice) {
            if (eventSink == null)
                return;
            BluetoothEventResult<BleDevice> result = new BluetoothEventResult<>("onScanning", bleDevice);
            eventSink.success(result.toHashMap());


        }

        @Override
        public void onScanStarted(boolean success) {
            Log.d(TAG, "Android fire event:onScanStarted");
            if (eventSink == null)
                return;
            BluetoothEventResult<Boolean> result = new BluetoothEventResult<>("onScanStarted", success);
            eventSink.success(result.toHashMap());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.d(TAG, "Android fire event:onScanFinished");
            if (eventSink == null) {

                return;
            }
            BluetoothEventResult<List<BleDevice>> result = new BluetoothEventResult<>("onScanFinished", scanResultList);
            eventSink.success(result.toHashMap());
        }
    };

    /**
     * The binding is kept because later steps take the application context from it, for BleManager
     * init and for registering the receiver.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding;
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.bririvo.plugins/bluetooth_aike_method");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.bririvo.plugins/bluetooth_aike_event");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d(TAG, "Android called " + call.method);
        // Stored before dispatch so that initBluetooth reads this call's scan arguments.
        this.methodCall = call;
        if (call.method.equals("startDiscovery")) {
            initBluetooth();
            result.success(true);
        } else if (call.method.equals("retryDiscovery")) {
            bleManagerInstance.cancelScan();
            initBluetooth();
            result.success(true);
        } else if (call.method.equals("destory")) {
            // Disconnects every device and releases the manager.
            bleManagerInstance.disconnectAllDevice();
            bleManagerInstance.destroy();
            result.success(true);
        } else if (call.method.equals("close")) {
            if (bleManagerInstance == null) {
                bleManagerInstance = BleManager.getInstance();
            }
            if (bleManagerInstance.isBlueEnable()) {
                if (bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING)
                    bleManagerInstance.cancelScan();
            }
            // Clearing the flag lets the next sync's write loop run again.
            writeSuccess = false;
            // Notifications are stopped and callbacks cleared before disconnecting, and the
            // disconnect happens only if the device is still connected.
            bleManagerInstance.stopNotify(connectDevice, serviceUUID, accessUUID);
            bleManagerInstance.clearCharacterCallback(connectDevice); // 断开连接
            if (bleManagerInstance.isConnected(connectDevice)) {
                bleManagerInstance.disconnect(connectDevice);
            }
            result.success(true);
        } else if (call.method.equals("startSync")) {
            // Each sync fetches and inits the manager again, whatever openBluetooth set up before.
            bleManagerInstance = BleManager.getInstance();
            bleManagerInstance.init((Application) flutterPluginBinding.getApplicationContext());
            if (!bleManagerInstance.isSupportBle()) {
                Log.d(TAG, "該設備不支持BLE設備");
                result.success(false);
            } else {
                bleManagerInstance.enableBluetooth(); // 打开蓝牙
                // The argument key is spelled "identifer"; a call that sends "identifier" reaches
                // connect with null.
                String identifier = call.argument("identifer");
                serviceUUID = call.argument("serviceUUID");
                accessUUID = call.argument("accessUUID");
                writeBytes = call.argument("writeBytes");
                // Applied once here, so every retry sends the same bytes, CRC included.
                writeBytes = CRCUtil.concatCrc16(writeBytes);
                bleManagerInstance.connect(identifier, bleGattCallback);
                result.success(true);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * The manager is created, inited and given logging only on first use. After that, this only
     * asks for the adapter to be switched on when it is off.
     */
    private void openBluetooth() {
        Log.d(TAG, "打开蓝牙...");
        if (bleManagerInstance == null) {
            bleManagerInstance = BleManager.getInstance();
            bleManagerInstance.init((Application) flutterPluginBinding.getApplicationContext());
            bleManagerInstance.enableLog(true); // 打开日志
        }

        if (!bleManagerInstance.isBlueEnable()) { // 检测蓝牙是否打开
            bleManagerInstance.enableBluetooth(); // 打开蓝牙
        }
    }


    /**
     * Returns without scanning when no method call has been received.
     */
    private void initBluetooth() {
        if (methodCall == null) {
            return;
        }
        openBluetooth();

        // The scan is configured 1000 ms after openBluetooth, so an adapter just asked to switch
        // on has that long. It reads the call that asked for it, even if a newer one has arrived.
        final MethodCall scanCall = methodCall;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // parse configuration parameter
                ArrayList<String> uuids = scanCall.argument("uuids");
                String deviceName = scanCall.argument("deviceName");
                // Auto-connect is on only when the argument is Boolean TRUE. A missing value or
                // any other value gives false.
                boolean isAutoConnect = (scanCall.argument("isAutoConnect") != null
                        && scanCall.argument("isAutoConnect").equals(Boolean.TRUE));


                com.clj.fastble.scan.BleScanRuleConfig.Builder scanRuleConfigBuilder = new com.clj.fastble.scan.BleScanRuleConfig.Builder();
                scanRuleConfigBuilder.setAutoConnect(isAutoConnect);
                // The scan ends after 3000 ms, which leads to onScanFinished with the list found.
                scanRuleConfigBuilder.setScanTimeOut(3000);

                // A null or empty name adds no name filter.
                if (deviceName != null && !deviceName.isEmpty()) {
                    scanRuleConfigBuilder = scanRuleConfigBuilder.setDeviceName(true, deviceName);
                    Log.d(TAG, "set scanRuleConfig deviceName - " + deviceName);
                }

                // A short form such as "1808" is read as well as the full one.
                if (uuids != null && uuids.toArray().length > 0) {
                    List<UUID> serviceUuids = new ArrayList<UUID>();
                    for (Object uuid : uuids) {
                        serviceUuids.add(com.bririvo.plugins.bluetooth_aike.BluetoothAikePlugin.serviceUuid(uuid.toString()));
                    }
                    scanRuleConfigBuilder = scanRuleConfigBuilder.setServiceUuids(serviceUuids.toArray(new UUID[serviceUuids.size()]));
                    Log.d(TAG, "set scanRuleConfig uuids - " + uuids);
                }

                com.clj.fastble.scan.BleScanRuleConfig scanRule = scanRuleConfigBuilder.build();

                bleManagerInstance.initScanRule(scanRule);
                // Results go to scanCallback, which needs a listener for its events to reach
                // Flutter.
                bleManagerInstance.scan(scanCallback);

                Log.d(TAG, "搜索且连接蓝牙...");
            }
        }, 1000);

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The handlers are cleared, and a bond receiver still registered is unregistered.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        if (bluetoothStateChangeReceiver != null) {
            onCancel(null);
        }
    }

    /**
     * Each listen registers a bond receiver on the application context. It stays registered until
     * onCancel.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(TAG, "开始监听事件");
        this.eventSink = events;
        bluetoothStateChangeReceiver = createBluetoothStateChangeReceiver(events);
        flutterPluginBinding.getApplicationContext().registerReceiver(
                bluetoothStateChangeReceiver,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        );

    }

    /**
     * Also reached from onDetachedFromEngine with null arguments. After it runs, callbacks that
     * check eventSink stop sending.
     */
    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
        flutterPluginBinding.getApplicationContext().unregisterReceiver(bluetoothStateChangeReceiver);
        this.bluetoothStateChangeReceiver = null;
    }


    /**
     * Both are set by "startSync". The same characteristic is used for notifications and for
     * writes.
     */
    private String serviceUUID;
    private String accessUUID;
    /**
     * Subscribes to the characteristic. Success schedules the first write 2000 ms later, and that
     * write uses the writeBytes field rather than the byteWrites parameter.
     */
    private boolean enableNotification(String serviceUUID, String accessUUID, byte[] byteWrites) {

        bleManagerInstance.notify(connectDevice, serviceUUID, accessUUID, new BleNotifyCallback() {

            @Override
            public void onNotifySuccess() {
                Log.e(TAG, "成功開啟通知消息-" + accessUUID);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeData(serviceUUID, accessUUID, writeBytes);
                    }
                }, 2000);

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e(TAG, exception.getDescription());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Set before the sink check, so any notification ends the write retries even when
                // no one is listening.
                writeSuccess = true;
                if (eventSink == null)
                    return;
                String content = byteArray2String(data);
                Log.e(TAG, "收到消息" + content);
                Map<String, String> result = new HashMap<>();
                // The third byte selects the message kind, so data needs at least three bytes.
                byte byte2 = data[2];
                switch (byte2) {
                    case 0x45: //设备时间
                        try {
                            String temp = bytesToAscii(data);
                            // Characters 4 to 13 hold ten digits, yyMMddHHmm. Prefixing "20" gives
                            // the twelve digits the pattern expects. A ParseException is logged,
                            // and no event is sent for it.
                            String deviceDateTimeString = "20" + temp.substring(4, 14);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
                            Date deviceDateTime = formatter.parse(deviceDateTimeString); //0-3年 4-5月 6-7日 8-9时 10-11分
                            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            result.put("deviceDateTime", formatter1.format(deviceDateTime));
                            Log.d(TAG, "读取到时间-" + formatter1.format(deviceDateTime));
                            BluetoothEventResult<Map<String, String>> event = new BluetoothEventResult<>("onReceivedDeviceDateTime", result);
                            eventSink.success(event.toHashMap());

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 0x42://设备序列号
                        // Takes the hex text between the first and last "20" pairs and removes the
                        // spaces, without decoding it. Example: "aa 20 31 32 20 bb" gives indexOf
                        // 3 and lastIndexOf 12, so substring(6, 11) is "31 32", which becomes
                        // "3132". Without a 0x20 byte, indexOf is -1 and substring throws.
                        String deviceSN = content.substring(content.indexOf("20") + 3, content.lastIndexOf("20") - 1).replaceAll(" ", "");
                        result.put("deviceSN", deviceSN);
                        Log.d(TAG, "读取到序列号-" + deviceSN);
                        BluetoothEventResult<Map<String, String>> event1 = new BluetoothEventResult<>("onReceivedDeviceSN", result);
                        eventSink.success(event1.toHashMap());
                        break;

                    // Any other kind is forwarded as the raw byte array.
                    default:
                        BluetoothEventResult<byte[]> event2 = new BluetoothEventResult<>("onDataReceived", data);
                        eventSink.success(event2.toHashMap());

                        break;
                }


            }

        });
        return false;
    }

    /**
     * Set by the first notification and cleared by "close". While it is true, writeData returns at
     * once.
     */
    boolean writeSuccess = false;

    /**
     * The retry is scheduled before the write, so it recurs whether the write succeeds or fails.
     * Counting from notify success, writes go out at 2 s, 7 s, 12 s and so on, until a
     * notification arrives or the device leaves STATE_CONNECTED.
     */
    private boolean writeData(String serviceUUID, String accessUUID, byte[] byteWrites) {
        if(writeSuccess)
            return false;
        // Writes and schedules another attempt only while the device is connected; any other state
        // ends the loop.
        if (bleManagerInstance.getConnectState(connectDevice) == STATE_CONNECTED) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeData(serviceUUID, accessUUID, byteWrites);
                }
            }, 5000);

            bleManagerInstance.write(connectDevice, serviceUUID, accessUUID, byteWrites, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    Log.e(TAG, "寫入數據成功");
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    Log.e(TAG, exception.getDescription());
                }
            });
        }
        return false;
    }

    private void disConnectDevice(){
        // Calls destroy() and rechecks every 1000 ms while the device is still connected.
        if (bleManagerInstance.getConnectState(connectDevice) == STATE_CONNECTED) {
                bleManagerInstance.destroy();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disConnectDevice();
                    }
                }, 1000);
        }
    }
    /**
     * Returns the digit's index in the uppercase hex digits, so '0' is 0 and 'F' is 15.
     */
    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Pairs of characters become one byte each, case-insensitive. Example: "1a2" has length 3, so
     * len is 1; the result is {0x1A}, and the odd last character is dropped.
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toUpperCase().toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

}
