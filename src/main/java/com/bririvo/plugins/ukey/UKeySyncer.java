/*
 * Syncs blood-glucose records from a meter through a BLE "U-KEY" adapter and reports each step to
 * Flutter as maps sent on an EventChannel sink. initBluetooth scans for devices named U-KEY, and
 * startSync connects to a given address; once connected, the notify characteristic is enabled and
 * onNotifySuccess writes the first command. From then on each reply handled in
 * onCharacteristicChanged picks the next command in currentCMD and calls writeData, which sends it
 * after 200 ms and arms resendRunnable as a retry timer. The reply chain runs K, L or V, M
 * model/time/serial, N record batches, re-requests for records whose checksum failed, and finally
 * the shutdown command. The callbacks and the Handler share the command, retry counter and sync
 * flags, and startSync resets them before each new connection.
 */
package com.bririvo.plugins.ukey;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import com.clj.fastble.BleManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;

public class UKeySyncer {
    private static final String TAG = "UKeySyncer" ;
    /**
     * Intent action used in onDisConnected to broadcast the command/reply log when a sync ends
     * without success.
     */
    private static final String UKEYLOGACTION = "com.bririvo.ukey_logs";
    /**
     * Log of every command written (spaces removed) and every reply received (as spaced hex), one
     * per line; cleared by startSync and broadcast on an unsuccessful disconnect.
     */
    private StringBuilder cmdBuilder;
    /**
     * Same bounds as the literals that getBlood(String, String) clamps readings to, in mmol/L.
     */
    public static final float MAX_BLOOD = 33.3f;
    public static final float MIN_BLOOD = 0.5f;
    /**
     * Lowercase hex digits indexed by a 4-bit nibble value, so byteArray2String produces lowercase
     * output.
     */
    private static char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9','a','b','c','d','e','f'};
    /**
     * Only used to build the UUID list that initBluetooth logs; the scan rule itself filters by
     * device name.
     */
    private String broadcastService ="00001800-0000-1000-8000-00805f9b34fb";
    private String uuidService ="0000fff0-0000-1000-8000-00805f9b34fb";
    private String uuidNotifyCharacteristic ="0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic that writeData writes commands to, while replies arrive on the notify
     * characteristic above.
     */
    private String uuidEndpointCharacteristic ="0000fff2-0000-1000-8000-00805f9b34fb";
    private BleManager bleManagerInstance;
    private EventChannel.EventSink eventSink;
    @Nullable
    private Activity activity;
    private final Context applicationContext;
    /**
     * When true, onScanning connects to every device the scan reports; cleared on connect failure,
     * disconnect, or once a connection cancels the scan.
     */
    private boolean isAutoConnect = false;
    /**
     * Set in onConnectSuccess and used by every later write, notify, connection check and
     * disconnect.
     */
    BleDevice connectDevice;

    private List<String> sendFailedCmd = new ArrayList<>();
    private boolean hasFailedCmd=false;
    private boolean startSendFailedCmd = false;

    /**
     * Must be set before initBluetooth, which returns at once when it is null and reads the
     * isAutoConnect argument from it.
     */
    private MethodCall methodCall;
    /**
     * Created in the constructor; every delayed step (writes, resends, the 500 ms M request,
     * disconnect polling) runs on its thread.
     */
    Handler handler;
    /**
     * Three-character model code taken from the M 1 reply; getBlood(String, String) chooses its
     * conversion from it.
     */
    private String type;
    boolean writeSuccess = false;
    /**
     * Number of records the meter reports in its M 2 reply; record batches are compared against it
     * to decide when to stop.
     */
    private Integer bloodCount = 0;
    /**
     * Counts every 20-byte record packet received, including ones that failed their checksum and
     * re-requested ones.
     */
    private Integer receivedBloodDataCount = 0;
    private String bgmSN;

    private String boxSN;


    /**
     * Command to write next, as spaced hex; writeData reads it only when its 200 ms delay fires,
     * so a later assignment replaces a pending command.
     */
    private String currentCMD;

    // 指令
    private static final String SHUT_DOWN_CMD="AA 50";
    /**
     * Delay in ms before resendRunnable re-sends an unanswered command; raised to 180000 while
     * waiting for the L reply and set back to 1000 by V and N replies.
     */
    private Integer resendSleep = 1000;
    /**
     * Number of writes allowed per command before writeData reports an error and switches to
     * shutdown.
     */
    private Integer resendCount = 5;

    /**
     * Forwards each scan phase to Flutter as onScanStarted, onScanning or onScanFinished; every
     * event is dropped when no sink is attached.
     */
    BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.d(TAG, "Android fire event:"+ "onScanFinished");
            if(eventSink == null) {
                return ;
            }
            EventResult<List<BleDevice>> result = new EventResult<List<BleDevice>>("onScanFinished", scanResultList);
            eventSink.success(result.toHashMap());
        }

        @Override
        public void onScanStarted(boolean success) {
            Log.d(TAG, "Android fire event:"+"onScanStarted");
            if(eventSink == null) {
                return ;
            }
            EventResult<Boolean> result = new EventResult<Boolean>("onScanStarted", success);
            eventSink.success(result.toHashMap());
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            if(eventSink == null) {
                return ;
            }
            Log.d(TAG, "Android fire event:"+"onScanning");
            EventResult<BleDevice> result = new EventResult<BleDevice>("onScanning", bleDevice);
            eventSink.success(result.toHashMap());
            // With auto-connect on, a connect is started for each reported device;
            // onConnectSuccess cancels the scan and clears the flag once one succeeds.
            if(isAutoConnect) {
                bleManagerInstance.connect(bleDevice, bleGattCallback);
            }
        }
    };


    /**
     * Formats bytes as lowercase hex pairs separated by single spaces, masking first so negative
     * bytes work: {0x0A, (byte) 0xFF} gives "0a ff"; an empty array gives "".
     */
    public static String byteArray2String(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
            sb.append(HEX_CHAR[(array[i] & 0xf0) >>> 4]);// 取字节中高 4 位的数字转换
            sb.append(HEX_CHAR[array[i] & 0x0f]);// 取字节中低 4 位的数字转换
            if (i != (array.length - 1)) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }



    /**
     * Parses an unspaced hex string two characters per byte after uppercasing, e.g. "AA4B" gives
     * {0xAA, 0x4B}; an odd trailing character is dropped.
     */
    public static byte[] hexStringToByte(String hex) {
        hex = hex.toUpperCase();
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // toByte returns -1 for a character outside 0-9/A-F, and that value is shifted and
            // ORed in as it is, setting high bits of the result.
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Casts each byte straight to a char, so digits and letters come out as text; negative bytes
     * are sign-extended into chars at 0xFF80 and above.
     */
    private String bytesToAscii(byte[] bytes){
        StringBuilder tn = new StringBuilder();
        for(byte b : bytes)
        {
            char c = (char) b;
            tn.append(c);
        }
        return tn.toString();
    }

    /**
     * Value of an uppercase hex digit, found by its position in the digit string; -1 when not
     * found.
     */
    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public BleGattCallback getBleGattCallback() {
        return bleGattCallback;
    }

    public BleManager getBleManagerInstance() {
        return bleManagerInstance;
    }

    public Context getContext() {
        return applicationContext;
    }

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Stops a sync from Flutter: the pending resend is removed and syncEnd makes any resend
     * already queued return at once, then an active scan is cancelled and the device is
     * disconnected.
     */
    public void end() {
        handler.removeCallbacks(resendRunnable);
        syncEnd = true;
        // Falls back to the BleManager singleton so end() also works before openBluetooth has set
        // the instance.
        if(getBleManagerInstance() == null) {
            this.setBleManagerInstance(BleManager.getInstance());
        }
        if(getBleManagerInstance().isBlueEnable() && getBleManagerInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            getBleManagerInstance().cancelScan();
        }
        if(getBleManagerInstance().isConnected(connectDevice)) {
            getBleManagerInstance().disconnect(connectDevice);
        }
    }


    /**
     * Connects directly to the given address; the one-second delay gives openBluetooth time to
     * enable the adapter before the connect call.
     */
    public void startSync(String mac) {
        openBluetooth();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears the retry state, failed-record list, flags and log left by an earlier
                // sync, since all callbacks share them.
                sendFailedCmd.clear();
                hasFailedCmd = false;
                startSendFailedCmd = false;
                syncSuccess = false;
                syncEnd = false;
                currentResendCount = 0;
                cmdBuilder.setLength(0);
                bleManagerInstance.connect(mac, bleGattCallback);
            }
        }, 1000);

    }

    public void sendError(String error) {

        sendMessage(error, "onError");
    }

    private boolean isNullEventSink() {
        return eventSink == null;
    }

    /**
     * Connection callbacks: success leads into enabling notifications, which starts the command
     * exchange, while failure and disconnect are reported to Flutter.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            if (isNullEventSink()) {
                return;
            }
            Log.d(TAG, "蓝牙连接失败:onConnectFail");

            // Stops onScanning from starting more connects after a failure.
            isAutoConnect = false;

            EventResult<BleDevice> result = new EventResult<BleDevice>("onConnectFail", bleDevice);
            getEventSink().success(result.toHashMap());
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

            // Stored before the sink check so end() and the resend logic can still use the device
            // when no sink is attached.
            connectDevice = bleDevice;
            if (isNullEventSink()) {
                return;
            }

            Log.d(TAG, "蓝牙连接成功:onConnectSuccess：" + status+ "scanstate:" + bleManagerInstance.getScanSate());
            if (isNullEventSink()) {
                return;
            }
            EventResult<BleDevice> result = new EventResult<BleDevice>("onConnectSuccess", bleDevice);
            getEventSink().success(result.toHashMap());

            // A connection made while scanning ends the scan and auto-connect, so no further
            // devices are connected.
            if (bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
                isAutoConnect = false;
                bleManagerInstance.cancelScan();

            }
            // Nothing is written until notifications are on; onNotifySuccess sends the first
            // command.
            enableNotification(uuidService, uuidNotifyCharacteristic);

        }

        @Override
        public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {

            if (isNullEventSink()) {
                return;
            }

            isAutoConnect = false;
            Log.d(TAG, "蓝牙关闭连接:onDisConnected：" + status+ "scanstate:" + bleManagerInstance.getScanSate());
            EventResult<String> result = new EventResult<String>("onDisConnected", "");
            getEventSink().success(result.toHashMap());
            // Only an unsuccessful sync (no shutdown after all records) broadcasts the log
            // gathered in cmdBuilder.
            if(!syncSuccess) {
                Intent intent = new Intent(UKEYLOGACTION);
                intent.putExtra("ukey_logs",cmdBuilder.toString());
                applicationContext.sendBroadcast(intent);
            }
            // When isActive is true, disConnectDevice marks the sync ended and destroys the
            // manager until the device is no longer connected.
            if (isActive) {
                disConnectDevice();
            }
        }
    };

    /**
     * syncSuccess is set when the shutdown follows a complete record set, and syncEnd by end() or
     * disConnectDevice; either one stops resendRunnable.
     */
    boolean syncSuccess = false;
    boolean syncEnd = false;
    /**
     * Incremented by each writeData call and reset to 0 by each received notification, so it
     * counts writes of the current command without an answer.
     */
    int currentResendCount = 0;
    /**
     * Re-sends currentCMD when no reply came within resendSleep; onCharacteristicChanged removes
     * it on every reply, so it only fires for unanswered commands.
     */
    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (syncSuccess || syncEnd) return;
            if (BleManager.getInstance().isConnected(connectDevice)) {
                Log.d(TAG, "重发数据:" + currentCMD);
                writeData();
            }
        }
    };

    /**
     * Subscribes to the notify characteristic; every device reply comes through
     * onCharacteristicChanged below, which is the state machine for the whole sync.
     */
    private boolean enableNotification(String serviceUUid, String characteristicUUid) {
        bleManagerInstance.notify(connectDevice, serviceUUid, characteristicUUid, new BleNotifyCallback() {

            @Override
            public void onCharacteristicChanged(byte[] data) {

                if (eventSink == null) {
                    return;
                }

                // A reply arrived, so the pending resend is cancelled and the retry count starts
                // again from 0 for the next command.
                handler.removeCallbacks(resendRunnable);
                writeSuccess = true;
                currentResendCount = 0;
                String strData = byteArray2String(data);
                cmdBuilder.append(strData+"\n");
                Log.d(TAG, "接收到回发数据：" + strData);

                // Replies of one byte are ignored, since the code below reads data[1] and
                // isValidateData needs at least two bytes.
                if(data.length > 1) {

                    if (isValidateData(data)) {

                        currentCMD = "";
                    } else {
                        // N and ` replies hold several 20-byte records with their own checksums,
                        // so they go on even when the whole-reply check fails; any other reply
                        // that fails is dropped.
                        if (data[1] == (byte) 78 || data[1] == (byte) 96) {
                            // N || `
                        } else {

                            // 数据校验失败,返回；
                            return;
                        }
                    }
                }else {
                    return;
                }

                String error = "";
                Log.d(TAG, data[1] + "");
                // data[1] is the reply letter; each case sets currentCMD for the next step or an
                // error message to report after the switch.
                switch (data[1]) {
                    // K answers the first command: record counters are reset, the byte at index 6
                    // is sent as the charge value, and the L command follows with a three-minute
                    // resend delay.
                    case 75://K
                        bloodCount = 0;
                        receivedBloodDataCount = 0;
                        Log.d(TAG, "通知读取血糖仪信息");
                        if (data.length > 6) {
                            byte charge = data[6];
                            EventResult<Byte> chargeResult = new EventResult<Byte>("onReceivedCharge", charge);
                            eventSink.success(chargeResult.toHashMap());
                        }
                        currentCMD = "AA 4c 30 30 30 31 30 30";
                        resendSleep = 180000;
                        writeData();
                        break;
                    case 76://L
                        // An L reply with V at index 6 moves on to the model query after 500 ms;
                        // any other L reply is an error chosen by the byte at index 2.
                        if (data.length > 6 && data[6] == (byte) 86) {
                        //V
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currentCMD = "AA 4D 31";
                                    writeData();

                                }
                            }, 500);
                        }
                        else {
                            if (data.length < 3) {
                                error ="识别血糖仪中错误";
                            } else if (data[2] == (byte) 49) {
                                error = "请检查血糖仪是否开机以及与UKEY连接是否正确";
                            } else if (data[2] == (byte) 50) {
                                error = "读取条数设置错误";
                            }
                            // Setting the counter to the limit makes the next writeData call of
                            // this attempt go straight to the error-and-shutdown branch.
                            currentResendCount = resendCount;
                        }
                        break;
                    case 77://M
                        break;
                    // A V reply whose third byte is not '1' asks for the model; when it is '1' or
                    // the reply is short, the unsupported-meter error is set, and a reply with '1'
                    // also reaches the model parsing below.
                    case 86://V
                        if (data.length>=3 && data[2] != (byte) 49) {
                            Log.d(TAG, "读取血糖仪信息...");
                            currentCMD = "AA 4D 31";
                            writeData();
                        }
                        else {
                            error = "UKEY不支持您的血糖仪";
                            currentResendCount = resendCount;
                        }
                        // Puts the resend delay back to one second after the long wait used for
                        // the L command.
                        resendSleep = 1000;
                        break;
                    // Each 20-byte record is checked on its own: valid ones are parsed and sent as
                    // onDataReceived, and failed ones queue an "AA 60" re-request carrying their
                    // three sequence bytes.
                    case 96://` re-requested record
                    case 78://N
                        resendSleep = 1000;

                        // A batch that is not a whole number of 20-byte records is rejected, e.g.
                        // 45 bytes gives 45 % 20 = 5, which sets the error and uses up the retry
                        // count.
                        if(data.length % 20 != 0) {
                            Log.d(TAG, "血糖数据包错误，不是20的整数倍");
                            error = "血糖数据包错误";
                            currentResendCount = resendCount;
                            break;
                        }
                        for (int i = 0; data.length > i; i += 20) {
                            byte[] elementData = Arrays.copyOfRange(data, i, i + 20);//  血糖的数据包
                            UKeyGlucose glucose;
                            if(isValidateData(elementData)) {
                                glucose = getBlood(elementData);
                                EventResult<UKeyGlucose> result = new EventResult<UKeyGlucose>("onDataReceived", glucose);
                                eventSink.success(result.toHashMap());
                            } else {
                                // Bytes 2 to 4 are the record's sequence number, so the re-request
                                // names the record to send again; equal commands are queued once.
                                byte[] seq = Arrays.copyOfRange(elementData, 2, 5);
                                String failedCmd = "AA 60 " + byteArray2String(seq);
                                if (sendFailedCmd.indexOf(failedCmd) == -1) {
                                    sendFailedCmd.add(failedCmd);
                                    hasFailedCmd = true;
                                }
                            }
                            // Counted whether or not the record was valid, so a batch of failed
                            // records still reaches bloodCount.
                            receivedBloodDataCount++;
                        }
                        Log.d(TAG, "比较数据:"
                                + "hasFailedCmd > " + hasFailedCmd
                                + ",receivedBloodDataCount > " + receivedBloodDataCount
                                + ",bloodCount > " + bloodCount
                                + ",sendFailedCmd.size() > " + sendFailedCmd.size()
                        );
                        // Once the count reaches bloodCount, each later batch (including `
                        // replies) sends the next queued re-request, and the shutdown goes out
                        // only after the queue is empty.
                        if (receivedBloodDataCount >= bloodCount && sendFailedCmd.size() >= 0) {
                            if(!hasFailedCmd) {
                                currentCMD = SHUT_DOWN_CMD;
                                // Marks a full sync, so resendRunnable stops and onDisConnected
                                // skips the log broadcast.
                                syncSuccess = true;
                            }else {
                                currentCMD = sendFailedCmd.get(0);
                                sendFailedCmd.remove(0);
                                hasFailedCmd = !sendFailedCmd.isEmpty();
                            }
                            writeData();
                        }


                        break;
                }

                // 仅 M、V 应答继续解析血糖仪信息
                if ((data[1] == (byte) 77 || data[1] == (byte) 86) && data.length > 2) {
                    // Byte 2 says which query this answers: '1' model and firmware, '2' meter time
                    // and record count, '3' serial; each one asks for the next.
                    if (data[2] == (byte) 49) {
                        // Bytes 3 to 5 hold the model code and bytes 6 to 11 the firmware, both as
                        // ASCII.
                        type = bytesToAscii(Arrays.copyOfRange(data, 3, 6));
                        String firmware = bytesToAscii(Arrays.copyOfRange(data, 6, 12));
                        Log.d(TAG, "血糖仪型号：" + type + ",固件版本：" + firmware);
                        currentCMD = "AA 4D 32";
                        writeData();
                    }
                    else if(data[2] == (byte) 50 && data.length >= 18) {
                        // Characters 3 to 14 are twelve digits yyMMddHHmmss, prefixed with "20" to
                        // make a four-digit year and then formatted as "yyyy-MM-dd HH:mm:ss"
                        // below.
                        String deviceDateTime = "20" + bytesToAscii(data).substring(3, 15);
                        String count = bytesToAscii(Arrays.copyOfRange(data, 15, 18));
                        // Three ASCII digits, e.g. "012" gives 12; non-digit text makes parseInt
                        // throw out of this callback.
                        bloodCount = Integer.parseInt(count);// 转成数字
                        // With no records there is nothing to read, so the error is reported and
                        // the meter is shut down straight away.
                        if(bloodCount == 0) {
                            currentCMD = SHUT_DOWN_CMD;
                            sendError("血糖仪中无血糖数据，请插入试纸测试血糖后在尝试！");
                            // 发送一条关机指令
                            writeData();
                            return;
                        }
                        deviceDateTime  = deviceDateTime.substring(0, 4) + "-" + deviceDateTime.substring(4, 6) + "-" + deviceDateTime.substring(6, 8)+ " "
                                + deviceDateTime.substring(8, 10) + ":" + deviceDateTime.substring(10, 12) + ":" + deviceDateTime.substring(12, 14);
                        Map<String, String> json = new HashMap<String, String>();
                        json.put("deviceDateTime", deviceDateTime);
                        json.put("count", count);
                        EventResult<Map<String , String>> result = new EventResult<Map<String , String>>("onReceivedDeviceDateTime", json);
                        eventSink.success(result.toHashMap());
                        currentCMD = "AA 4D 33";
                        writeData();

                    }
                    else if(data[2] == (byte) 51 && data.length >= 18) {
                        // BGM SN
                        String bgmSN = bytesToAscii(data).substring(8, 18);
                        // Characters 8 to 17 of the reply are sent as the meter serial, and the
                        // record request follows.
                        Map<String, String> json = new HashMap<String, String>();
                        json.put("deviceSN", bgmSN);
                        EventResult<Map<String , String>> result = new EventResult<Map<String , String>>("onReceivedDeviceSN", json);
                        eventSink.success(result.toHashMap());
                        currentCMD = "AA 4E 31 30 30";
                        writeData();
                    }
                }

                // Errors set by any case above are reported once, after the switch, as an onError
                // event.
                if(!error.isEmpty() && eventSink != null) {
                    eventSink.success(new EventResult<String>("onError", error).toHashMap());
                    Log.e(TAG, error);
                }
            }

            @Override
            public void onNotifySuccess() {

                Log.d(TAG, "成功開啟通知消息-" + characteristicUUid);

                // First command of the exchange, sent only after the subscription succeeds so its
                // reply cannot be missed.
                currentCMD = "AA 4B";
                writeData();

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e(TAG, exception.getDescription());
            }


        });
        // Always returns false; the result of the subscription comes only through the callbacks.
        return false;
    }

    /**
     * Marks the sync ended so pending resends stop, then destroys the manager and checks again
     * every second while the device still reports connected.
     */
    private void disConnectDevice() {
        syncEnd = true;
        isAutoConnect = false;
        // Calls itself every 1000 ms for as long as the device is still connected.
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
     * Creates and initialises the BleManager singleton once, then asks the system to turn
     * Bluetooth on if it is off.
     */
    public void openBluetooth() {
        // 初始化蓝牙
        Log.d(TAG, "打开蓝牙...");
        if (bleManagerInstance == null) {
            bleManagerInstance = BleManager.getInstance();
            // The stored context must be an Application instance, or this cast throws
            // ClassCastException.
            bleManagerInstance.init((Application) this.getContext());
            bleManagerInstance.enableLog(true);
        }
        if (!bleManagerInstance.isBlueEnable()) {
            bleManagerInstance.disconnectAllDevice();
            bleManagerInstance.enableBluetooth();
        }
    }

    UKeySyncer(Context applicationContext, @Nullable Activity activity) {
        this.applicationContext = applicationContext;
        this.activity = activity;
        // A Handler built without a Looper binds to the calling thread's Looper, so the object
        // must be constructed on a thread that has one.
        handler = new Handler();
        cmdBuilder = new StringBuilder();
    }



    /**
     * Sends a message to Flutter under the given event name; eventSink must be set, or this call
     * throws a NullPointerException.
     */
    public void sendMessage(String message, String event) {
        eventSink.success(new EventResult<String>(event, message).toHashMap());
    }


    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }



    void setActivity(@Nullable Activity activity) {
        this.activity = activity;
    }

    public void setBleManagerInstance(BleManager bleManagerInstance) {
        this.bleManagerInstance = bleManagerInstance;
    }

    public void setMethodCall(MethodCall methodCall) {
        this.methodCall = methodCall;
    }

    public String getUuidEndpointCharacteristic() {
        return uuidEndpointCharacteristic;
    }

    public String getUuidNotifyCharacteristic() {
        return uuidNotifyCharacteristic;
    }

    public String getUuidService() {
        return uuidService;
    }

    /**
     * Scans for adapters named "U-KEY" for three seconds, after a one-second delay for the adapter
     * to come on; results go through scanCallback.
     */
    public void initBluetooth() {

        if (methodCall == null) {
            return;
        }
        openBluetooth();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<UUID> serviceUuids = new ArrayList<>();
                serviceUuids.add(UUID.fromString(broadcastService));

                // Auto-connect is on only when the call's isAutoConnect argument equals
                // Boolean.TRUE; a missing or false argument turns it off.
                boolean autoConnect = (methodCall.argument("isAutoConnect") != null && methodCall.argument("isAutoConnect").equals(Boolean.TRUE));
                isAutoConnect = autoConnect;
                com.clj.fastble.scan.BleScanRuleConfig.Builder builder = new com.clj.fastble.scan.BleScanRuleConfig.Builder();
                builder.setAutoConnect(autoConnect);
                builder.setScanTimeOut(3000);
                builder = builder.setDeviceName(true,"U-KEY");

                if (serviceUuids.toArray().length > 0) {
                    List<UUID> uuids = new ArrayList<>();
                    for (Object uuidStr : serviceUuids) {
                        uuids.add(UUID.fromString(uuidStr.toString()));
                    }
                    Log.d(TAG, "set scanRuleConfig uuids - " + serviceUuids);
                }
                com.clj.fastble.scan.BleScanRuleConfig scanRuleConfig = builder.build();

                // The rule must be set before scan() so the name filter and timeout apply to this
                // scan.
                bleManagerInstance.initScanRule(scanRuleConfig);
                bleManagerInstance.scan(scanCallback);
                Log.d(TAG, "搜索且连接蓝牙...");

            }
        }, 1000);
    }

    /**
     * Compares the CRCUtil.do_crc result over all but the last two bytes with those two bytes read
     * big-endian; if that fails, a checksum over only the first two bytes is tried against the
     * same value.
     */
    private boolean isValidateData(byte[] data) {

        // Needs at least two bytes, since a shorter array gives a negative length here and
        // Arrays.copyOf throws.
        byte[] checkedBytes = Arrays.copyOf(data, data.length - 2);
        byte[] crcOriginBytes = Arrays.copyOfRange(data,data.length - 2 , data.length);
        int crcResult = CRCUtil.do_crc(checkedBytes);
        int crcOrigin = bytesToInt(crcOriginBytes);
        Log.d(TAG, "第一次校验 ： crcResult:" + crcResult + ",crcOrigin:" + crcOrigin);

        if(crcResult ==  crcOrigin) return true;

        crcResult = CRCUtil.do_crc(Arrays.copyOf(data, 2));
        Log.d(TAG, "第二次校验 ： crcResult:" + crcResult + ",crcOrigin:" + crcOrigin);

        if(crcResult !=  crcOrigin) return false;
        return true;
    }

    /**
     * Reads two bytes as an unsigned big-endian value, e.g. {0x12, 0x34} gives 0x1234 = 4660;
     * masking keeps sign extension of a negative high byte out of the result.
     */
    public static int bytesToInt(byte[] bytes) {
        int addr = 0;
        addr = bytes[1] & 0xFF;
        addr |= ((bytes[0] << 8) & 0xFF00);
        return addr;
    }


    /**
     * Sends currentCMD with up to resendCount attempts: the first call and each resend add one to
     * the counter, so the sixth unanswered call reports an error and sends the shutdown command.
     */
    public void writeData() {

        // Nothing is sent and the counter is not touched when the device is not connected.
        if(!BleManager.getInstance().isConnected(connectDevice)) return;
        if (++currentResendCount > resendCount) {

            // The first five characters, lowercased, pick the message; "AA 4c ..." gives "aa 4c"
            // and the meter message, while the five-character shutdown command keeps its own text
            // and takes the default.
            String title = currentCMD.length() >= 6 ? currentCMD.toLowerCase().substring(0, 5) : currentCMD;
            switch (title) {
                case "aa 4c":
                    // L 血糖仪信息未收到
                    title = "UKEY多次尝试与血糖仪通信失败，请检查连接！";
                    break;
                default:
                    title = "重试多次创建数据连接失败，请检查后重试";
                    break;
            }
            eventSink.success(new EventResult<String>("onError", title).toHashMap());
            // The counter is reset so the nested call below writes the shutdown once; shutdown
            // arms no resend, so the retry chain stops there.
            currentCMD = SHUT_DOWN_CMD;
            currentResendCount = 0;
            writeData();
            return;
        }

        // The write runs after 200 ms and reads currentCMD then, so it sends whatever command is
        // current at that moment.
        handler.postDelayed(new Runnable() {
            public void run() {


                    // An empty command, as set after a valid reply, writes nothing and arms no
                    // resend.
                    if(currentCMD.isEmpty()) return;

                    String hexStr = currentCMD.replace(" ", "");
                    cmdBuilder.append(hexStr+"\n");
                    byte[] cmdBytes = hexStringToByte(hexStr);
                    // The bytes written are those returned by CRCUtil.concatCrc16 for the command
                    // bytes, in the form isValidateData checks on replies.
                    byte[] retval = CRCUtil.concatCrc16(cmdBytes);
                    Log.d(TAG, "向UKEY写入数据,onWriteCompleted:" + currentCMD);

                    BleManager.getInstance().write(connectDevice, uuidService, uuidEndpointCharacteristic, retval, new BleWriteCallback() {
                        @Override
                        public void onWriteFailure(BleException exception) {

                            Log.d(TAG, "onWriteFailure:" + exception.getDescription());

                        }

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {


                            Log.d(TAG, "写入数据成功，onWriteSuccess:" + current + "_" + total + "_" + byteArray2String(justWrite));

                        }
                    });

                // Every command but shutdown arms resendRunnable, which re-enters writeData after
                // resendSleep unless a reply removes it first.
                if (currentCMD != SHUT_DOWN_CMD) {
                    handler.postDelayed(resendRunnable, resendSleep);
                }




            }
        }, 200);

    }

    /**
     * 解析一条 20 字节的血糖数据包
     */
    private UKeyGlucose getBlood(byte[] data) {
        // Byte layout of a record: sequence digits at 2 to 4, value text at 5 to 8, hour, minute,
        // month, day and year as raw bytes at 9 to 13, meal at 14, and total digits at 15 to 17.
        byte hour = data[9];
        byte minute = data[10];
        byte month = data[11];
        byte day = data[12];
        byte year = data[13];
        char meal = (char) data[14];
        byte[] seqBytes = Arrays.copyOfRange(data, 2, 5);
        byte[] valueBytes = Arrays.copyOfRange(data, 5, 9);
        byte[] totalBytes = Arrays.copyOfRange(data, 15, 18);
        Log.d(TAG, byteArray2String(data));
        Log.d(TAG, String.format("读取到血糖数据：序号-%s,时间-%d年%d月%d日%d时%d分，血糖值：%s,总数据条数:%s",
                bytesToAscii(seqBytes), (int) year, (int) month, (int) day, (int) hour, (int) minute,
                getBlood(bytesToAscii(valueBytes), type), bytesToAscii(totalBytes)));
        UKeyGlucose glucose = new UKeyGlucose();
        glucose.setCreationTime(year, month, day, hour, minute);
        glucose.setGlucose(getBlood(bytesToAscii(valueBytes), type));
        glucose.setMeal(meal);
        // Sequence and total are ASCII digits, e.g. "005" gives 5; other text makes parseInt
        // throw.
        glucose.setSeq(Integer.parseInt(bytesToAscii(seqBytes)));
        glucose.setTotal(Integer.parseInt(bytesToAscii(totalBytes)));
        return glucose;
    }

    /**
     * 按血糖仪型号换算血糖值（mmol/L），限定在 0.5 - 33.3 之间
     */
    private static String getBlood(String reading, String meterType) {
        // Any exception, including a numeric reading when type has not been set by an M 1 reply,
        // returns null instead of a value.
        try {

            double result = 0.00;
            // Readings containing h or q in either case are treated as high and set to 33.3 before
            // clamping; an L in either case reads as low and gives 0.5.
            if (reading.toLowerCase().contains("h") || reading.toLowerCase().contains("q")) {

                result = 33.3;
            } else if (reading.contains("L") || reading.contains("l")) {
                result = 0.5;

            } else {
                // Models 011 to 013 use the number as it is, 006, 009 and 010 are scaled by 0.1,
                // and the rest are multiplied by 0.05551 with a different rounding threshold per
                // model.
                result = Double.parseDouble(reading);

                if (meterType.equals("011") || meterType.equals("012") || meterType.equals("013")) {
                    result = result * 1;

                } else if (meterType.equals("006") || meterType.equals("009") || meterType.equals("010")) {
                    result = result * 0.1;

                } else if (meterType.equals("003")) {

                    // Example for 003: reading 200 gives 200 * 0.05551 / 2 = 5.551; (555.1 % 10) =
                    // 5.1 is below 8, so it is cut to 5.5.
                    result = (result * 0.05551) / 2;

                    // 四舍五入保留一位
                    if (((result * 100) % 10) >= 8.0)
                        result = (int) (result * 10 + 1) / 10.0;
                    else
                        result = (int) (result * 10) / 10.0;

                } else if (meterType.equals("002")) {

                    // Example for 002: reading 100 gives 5.551; 5.1 is at least 4, so (int)(55.51
                    // + 1) / 10.0 = 5.6.
                    result = result * 0.05551;

                    // 四舍五入保留一位
                    if (((result * 100) % 10) >= 4.0)
                        result = (int) (result * 10 + 1) / 10.0;
                    else
                        result = (int) (result * 10) / 10.0;

                } else if (meterType.equals("004") || meterType.equals("005")) {


                    // 四舍五入保留一位
                    result = result * 0.05551;
                    // Example for 004: reading 100 gives 5.551; 5.1 is neither at least 6 nor
                    // below 5, so the next digit decides: 5551 % 10 = 1 is below 5, giving 5.5.
                    if (((result * 100) % 10) >= 6.0)
                        result = (int) (result * 10 + 1) / 10.0;
                    else {
                        if (((result * 100) % 10) < 5.0)
                            result = (int) (result * 10) / 10.0;
                        else {
                            if (((result * 1000) % 10) >= 5.0)
                                result = (int) (result * 10 + 1) / 10.0;
                            else
                                result = (int) (result * 10) / 10.0;
                        }
                    }
                } else result = result * 0.05551;
            }

            // Clamps to 0.5 to 33.3; with the "#.0" pattern below, 0.5 is formatted as ".5"
            // because # prints no leading zero.
            result = result > 33.3 ? 33.3 : (result < 0.5 ? 0.5 : result);
            Log.d(TAG, String.format("%s----%f----%s", reading, result, new DecimalFormat("#.0").format(result)));
            DecimalFormat df = new DecimalFormat("#.0");

            return df.format(result);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Big-endian bytes of the low 16 bits, the inverse of bytesToInt for 0 to 65535: 4660 gives
     * {0x12, 0x34}.
     */
    public static byte[] intToByteArray(int a) {
        return new byte[] {(byte) (a >> 8 & 0xFF),(byte) (a & 0xFF)};
    }



    /**
     * After this, the scan, connection and notify callbacks drop their events, since each checks
     * for a null sink first.
     */
    public void cleanEventSink() {
        this.eventSink = null;
    }

    /**
     * Sets the flag that onCharacteristicChanged also sets to true on every reply.
     */
    public void setWriteFailed() {
        writeSuccess = false;
    }

    public void setWriteSuccess() {
        writeSuccess = true;
    }
}
