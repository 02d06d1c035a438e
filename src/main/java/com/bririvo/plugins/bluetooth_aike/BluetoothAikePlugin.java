/*
 * Connects a Flutter app to a BLE device through the FastBle library. Flutter calls arrive on a
 * method channel, and results come back as maps on an event channel. The usual order is
 * startDiscovery, which scans after a one-second delay and streams scan events. Then startSync
 * connects by MAC address, turns on notifications for the given characteristic and keeps writing
 * the prepared bytes until any notification arrives, and close takes this down again. These steps
 * share state through fields: the BleManager, the connected device, the UUIDs, the bytes to write,
 * the writeSuccess flag and the event sink. All delayed work runs on one Handler.
 */
package com.bririvo.plugins.bluetooth_aike;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.bririvo.plugins.ukey.CRCUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance handles both channels, so method calls and the event stream share its fields.
 */
public class BluetoothAikePlugin implements
    MethodCallHandler,
    EventChannel.StreamHandler {

  /**
   * Lowercase hex digits indexed by nibble value, read by byteArray2String.
   */
  private static char[] HEX_CHAR = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
  String TAG = "BluetoothAikePlugin";

  /**
   * Supplies the activity whose application initialises BleManager, and the context that registers
   * the bond-state receiver.
   */
  private final PluginRegistry.Registrar registrar;
  /**
   * Holds the most recent call of any method. onMethodCall sets it before dispatching, so
   * initBluetooth never finds it null when reached from there.
   */
  private MethodCall methodCall;
  private BleManager bleManagerInstance;
  private String serviceUUID;
  private String accessUUID;
  /**
   * Set by each startSync from its writeBytes argument after CRCUtil.concatCrc16, then sent by
   * writeData.
   */
  private byte[] writeBytes;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the plugin, so the scan
   * start, write retries and disconnect polls all run there.
   */
  Handler handler = new Handler();
  /**
   * Set only when a connection succeeds and never cleared. close and disConnectDevice therefore
   * act on the last connected device, or on null before the first connection.
   */
  BleDevice connectDevice;
  /**
   * Non-null only between onListen and onCancel. The FastBle callbacks drop their events while it
   * is null.
   */
  private EventChannel.EventSink eventSink;
  private BroadcastReceiver bluetoothStateChangeReceiver;

  /**
   * Plugin entry point; the channel names must match the ones the Dart side uses.
   */
  public static void registerWith(Registrar registrar) {
    final BluetoothAikePlugin plugin = new BluetoothAikePlugin(registrar);
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.bririvo.plugins/bluetooth_aike_method");
    channel.setMethodCallHandler(plugin);
    EventChannel eventChannel = new EventChannel(registrar.messenger(), "com.bririvo.plugins/bluetooth_aike_event");
    eventChannel.setStreamHandler(plugin);
  }

  BluetoothAikePlugin(Registrar registrar) {
    this.registrar = registrar;
  }

  /**
   * BleManager is fetched and initialised only on first use. Later calls just request that
   * Bluetooth be enabled if it is off.
   */
  private void openBluetooth() {
    Log.d(TAG, "打开蓝牙...");
    if(bleManagerInstance == null) {
      bleManagerInstance = BleManager.getInstance();
      bleManagerInstance.init(registrar.activity().getApplication());
      bleManagerInstance.enableLog(true);
    }
    if (!bleManagerInstance.isBlueEnable()) {
      bleManagerInstance.enableBluetooth();
    }
  }

  private void initBluetooth() {
    if(methodCall == null) {
      return;
    }
    this.openBluetooth();

    // The 1000 ms delay gives the adapter time to switch on after enableBluetooth. The run method
    // reads the call that asked for the scan, even if a newer call has arrived since.
    final MethodCall scanCall = methodCall;
    handler.postDelayed(
      new Runnable() {
        public void run() {
          // 搜索设备
          ArrayList Uuids = scanCall.argument("uuids");
          String deviceName = scanCall.argument("deviceName");
          boolean isAutoConnect = (scanCall.argument("isAutoConnect") != null ? scanCall.argument("isAutoConnect").equals(true) : false);
          BleScanRuleConfig.Builder configBuilder = new BleScanRuleConfig.Builder();
          configBuilder.setAutoConnect(isAutoConnect);
          // Each scan is limited to 3000 ms.
          configBuilder.setScanTimeOut(3000);
          
          /* -- 设置BLE过滤条件 -- */
          if (deviceName != null && !deviceName.isEmpty()) {
            configBuilder = configBuilder.setDeviceName(true, deviceName);
            Log.d(TAG, "set scanRuleConfig deviceName - " + deviceName);
          }

          // Each entry goes through serviceUuid, so short and full forms may be mixed.
          // UUID.fromString throws on text that is neither.
          if( Uuids != null && Uuids.toArray().length > 0) {
            ArrayList uuids = new ArrayList<UUID>();
            for (Object uuid: Uuids) {
              uuids.add(serviceUuid(uuid.toString()));
            }
            configBuilder = configBuilder.setServiceUuids((UUID[]) uuids.toArray(new UUID[uuids.size()]));
            Log.d(TAG, "set scanRuleConfig uuids - " + Uuids);
          }

          BleScanRuleConfig scanRuleConfig = configBuilder.build();
          // The rule is replaced on the shared BleManager before every scan, so a retry uses the
          // filters from its own call.
          bleManagerInstance.initScanRule(scanRuleConfig);

          bleManagerInstance.scan(scanCallback);
          Log.d(TAG, "搜索且连接蓝牙...");
        }
      },
      1000
    );
  }

  /**
   * Every branch answers at once. Scan, connection and notification outcomes arrive later as
   * events, so true here only means the request was started. Names must match exactly, including
   * destory, and anything else gets notImplemented.
   */
  @Override
  public void onMethodCall(MethodCall call, Result result) {

    Log.d(TAG, "Android called " + call.method);
    this.methodCall = call;

    if (call.method.equals("startDiscovery")) {
      this.initBluetooth();
      result.success(true);
    } 
    else if (call.method.equals("retryDiscovery")) {
      // Cancels any running scan, then starts a fresh one with this call's arguments. It expects
      // an earlier startDiscovery to have created bleManagerInstance.
      bleManagerInstance.cancelScan();

      this.initBluetooth();
      result.success(true);
    } 
    else if (call.method.equals("destory")) {
      // All devices are disconnected before the manager is destroyed. The field keeps its
      // reference.
      bleManagerInstance.disconnectAllDevice();
      bleManagerInstance.destroy();
      result.success(true);
    } 

    else if (call.method.equals("close")) {
      if(bleManagerInstance == null) {
        bleManagerInstance = BleManager.getInstance();
      }
      // A scan is cancelled only while Bluetooth is on and a scan is running.
      if(bleManagerInstance.isBlueEnable()) {
        if(bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
          bleManagerInstance.cancelScan();
        }
      }

      // Clearing the flag lets the next startSync send its bytes again. No other code resets it.
      writeSuccess = false;
      // Notifications are stopped and callbacks cleared before disconnecting, using the UUIDs
      // saved by the last startSync.
      bleManagerInstance.stopNotify(connectDevice, serviceUUID, accessUUID);
      bleManagerInstance.clearCharacterCallback(connectDevice);

      if(bleManagerInstance.isConnected(connectDevice)) {
        bleManagerInstance.disconnect(connectDevice);
      }
     
      result.success(true);
    }
    else if (call.method.equals("startSync")) {
      // Re-fetches and re-initialises BleManager on every call. It asks for Bluetooth without the
      // delay used before scanning.
      bleManagerInstance = BleManager.getInstance();
      bleManagerInstance.init(registrar.activity().getApplication());
      if (!bleManagerInstance.isSupportBle()) {
        Log.d(TAG, "該設備不支持BLE設備");
        result.success(false);
        return;
      }
      bleManagerInstance.enableBluetooth();
      // The device is addressed by the MAC string in identifer. The UUIDs and bytes go into fields
      // because onConnectSuccess and the notify callback read them later.
      String bleDeviceMac = call.argument("identifer");

      serviceUUID = call.argument("serviceUUID");
      accessUUID = call.argument("accessUUID"); 
      writeBytes = CRCUtil.concatCrc16(call.argument("writeBytes"));

      // bleGattCallback reports the outcome. On success it enables notifications, and that step
      // schedules the first write.
      bleManagerInstance.connect(bleDeviceMac, bleGattCallback);
      result.success(true);
    }

    else {
      result.notImplemented();
    }
  }

  /**
   * The receiver emits to the sink it was created with, not to the eventSink field. Only
   * BOND_BONDED produces an event, pairedSuccess with the device, and the other bond states are
   * ignored.
   */
  private BroadcastReceiver createBluetoothStateChangeReceiver (final EventChannel.EventSink events) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
          switch (state) {
            case BluetoothDevice.BOND_NONE:
              break;
            case BluetoothDevice.BOND_BONDING:
              break;
            case BluetoothDevice.BOND_BONDED:
              // 配对成功
              BluetoothEventResult blueEvent = new BluetoothEventResult<BluetoothDevice>("pairedSuccess", device);
              events.success(blueEvent.toHashMap());
              break;
          }
        }
      }
    };

  }

  @Override
  public void onListen(Object arguments, final EventChannel.EventSink events) {

    Log.d(TAG, "开始监听事件");
    this.eventSink = events;

    this.bluetoothStateChangeReceiver = createBluetoothStateChangeReceiver(events);
    registrar.context().registerReceiver(
      bluetoothStateChangeReceiver, 
      new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    );

  }

  @Override
  public void onCancel(Object arguments) {
    this.eventSink = null;
    registrar.context().unregisterReceiver(bluetoothStateChangeReceiver);
    this.bluetoothStateChangeReceiver = null;
  }

  /**
   * Forwards the start flag, each device found and the final list, each as its own event.
   */
  BleScanCallback scanCallback = new BleScanCallback() {

    @Override
    public void onScanStarted(boolean success) {
      Log.d(TAG, "Android fire event:onScanStarted");
      if (eventSink == null) return;

      BluetoothEventResult blueEvent = new BluetoothEventResult<Boolean>("onScanStarted", success);
      eventSink.success(blueEvent.toHashMap());
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
      if (eventSink == null) return;

      BluetoothEventResult blueEvent = new BluetoothEventResult<BleDevice>("onScanning", bleDevice);
      eventSink.success(blueEvent.toHashMap());
    }

    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
      Log.d(TAG, "Android fire event:onScanFinished");
      if (eventSink == null) return;

      BluetoothEventResult blueEvent = new BluetoothEventResult<List<BleDevice>>("onScanFinished", scanResultList);
      eventSink.success(blueEvent.toHashMap());
    }
  };

  private BleGattCallback bleGattCallback = new BleGattCallback() {

    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
      Log.d(TAG, "蓝牙连接失败:onConnectFail");
      if (eventSink == null) return;

      // The failure event carries an empty string and does not forward the exception.
      BluetoothEventResult blueEvent = new BluetoothEventResult<String>("onConnectFail", "");
      eventSink.success(blueEvent.toHashMap());

    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
      connectDevice = bleDevice;
      Log.d(TAG, "蓝牙连接成功:onConnectSuccess：" + status + "scanstate:" +bleManagerInstance.getScanSate() );
      // Without a listener only the event is skipped: the scan is still cancelled and
      // notifications set up.
      BluetoothEventResult blueEvent = new BluetoothEventResult<BleDevice>("onConnectSuccess", bleDevice);
      if (eventSink != null)
      eventSink.success(blueEvent.toHashMap());

      // A running scan is cancelled once a device is connected, which ends further scan events.
      if(bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
        bleManagerInstance.cancelScan();
      }
      enableNotification(serviceUUID, accessUUID, writeBytes);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
      Log.d(TAG, "蓝牙关闭连接:onDisConnected：" + status + "scanstate:" +bleManagerInstance.getScanSate());
      
      BluetoothEventResult blueEvent = new BluetoothEventResult<BleDevice>("onDisConnected", device);
      if (eventSink != null)
      eventSink.success(blueEvent.toHashMap());

      // Only a disconnect made by this side starts the destroy loop.
      if(isActiveDisConnected) {
        disConnectDevice();
      }
    }
  };

  /**
   * While the device still reports STATE_CONNECTED, it destroys the manager and checks again after
   * 1000 ms. The loop ends at the first check that finds another state, so an already disconnected
   * device causes no action.
   */
  private void disConnectDevice() {
    int connectState = bleManagerInstance.getConnectState(connectDevice);
    if(connectState == STATE_CONNECTED) {
      bleManagerInstance.destroy();

      handler.postDelayed(
        new Runnable() {
          public void run() {
            disConnectDevice();
          }
        }, 
        1000
      );
    }
  }

  /**
   * Set by any incoming notification and cleared only by close. Once it is true, writeData stops
   * resending.
   */
  boolean writeSuccess = false;
  /**
   * Subscribes to the characteristic on connectDevice. The returned false is constant and unused.
   */
  private boolean enableNotification(final String serviceUUID, final String accessUUID, final byte[] writeBytes) {
    bleManagerInstance.notify(
      connectDevice, 
      serviceUUID, 
      accessUUID, 
      new BleNotifyCallback() {
      
        @Override
        public void onNotifySuccess() {
          // 打开通知操作成功
          Log.e(TAG, "成功開啟通知消息-" + accessUUID);
          handler.postDelayed(
          new Runnable() {
            public void run() {
              // This reads the field at run time rather than the parameter, so it uses the bytes
              // from the most recent startSync, which already end with their CRC. The 2000 ms
              // delay comes after notifications are enabled, so the first reply is not missed.
              writeData(serviceUUID ,accessUUID, BluetoothAikePlugin.this.writeBytes);
            }
          }, 
          2000
          );
        }

        @Override
        public void onNotifyFailure(BleException e) {
          // 打开通知操作失败
          Log.e(TAG, e.getDescription());
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
          // 打开通知后，设备发过来的数据将在这里出现
          // Any notification stops the write retry loop in writeData, with or without a listener.
          writeSuccess = true;
          if (eventSink == null) return;

          String hex = byteArray2String(data); 
          Log.e(TAG, "收到消息" + hex);

          Map<String, Object> resultMap = new HashMap<>();

          // The third byte selects the reply type: 0x45 is the device time, 0x42 is the serial
          // number, and any other value is forwarded raw as onDataReceived.
          switch (data[2]) {
            case 0x45: {
                try {
                // Characters 4 to 13 of the text hold ten digits as yyMMddHHmm. Prefixing 20 gives
                // the twelve digits the pattern expects, and the result is reformatted with dashes
                // and a colon. A ParseException is only printed, so no event is sent.
                String dataAscStr = "20" + bytesToAscii(data).substring(4, 14);
                Date parseDate =  new SimpleDateFormat("yyyyMMddHHmm").parse(dataAscStr);
                SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm");

                resultMap.put("deviceDateTime", sdf.format(parseDate) );
                Log.d(TAG, "读取到时间-" + sdf.format(parseDate));
                BluetoothEventResult blueEvent = new BluetoothEventResult<Map<String, Object>>("onReceivedDeviceDateTime", resultMap);
                eventSink.success(blueEvent.toHashMap());

                } catch (ParseException e) {
                  e.printStackTrace();
                }
                break;
            }
            case 0x42: {
              // Hex digits of the bytes between the first and last 0x20 byte. The text is spaced
              // by byte, so "20" can only match a whole byte. For "aa 20 31 32 20", +3 skips "20 "
              // to index 6, and -1 stops before the space at 11, giving "31 32" and then "3132".
              String dataAscStr = hex.substring(hex.indexOf("20") + 3 , hex.lastIndexOf("20") - 1 ).replaceAll(" ", "");
              resultMap.put("deviceSN", dataAscStr);
              Log.d(TAG, "读取到序列号-" + dataAscStr);

              BluetoothEventResult blueEvent = new BluetoothEventResult<Map<String, Object>>("onReceivedDeviceSN", resultMap);
              eventSink.success(blueEvent.toHashMap());

              break;
            }
            default: {
              BluetoothEventResult blueEvent = new BluetoothEventResult<byte[]>("onDataReceived", data);
              eventSink.success(blueEvent.toHashMap());

              break;
            }
          }
    
        }
    });
  
    return false;
  }

  /**
   * Each call schedules itself 5000 ms later before writing. The bytes are resent every five
   * seconds until writeSuccess is set or the device stops reporting STATE_CONNECTED. The returned
   * false is constant.
   */
  private boolean writeData(final String serviceUUID, final String accessUUID, final byte[] writeBytes) {
    if(writeSuccess) {
      return false;
    }
    int cs = bleManagerInstance.getConnectState(connectDevice);
    if(cs != STATE_CONNECTED) {
      return false;
    }
    
    // Retry until a notification reply sets writeSuccess
    handler.postDelayed(
      new Runnable() {
        public void run() {
          writeData(serviceUUID ,accessUUID, writeBytes);
        }
      }, 
      5000
    );
   
    bleManagerInstance.write(
      connectDevice, 
      serviceUUID, 
      accessUUID, 
      writeBytes, 
      new BleWriteCallback() {
        // Results are only logged; a failed write is repeated by the retry that is already
        // scheduled.
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            // 发送数据成功
            Log.e(TAG, "寫入數據成功");
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // 发送数据失败
            Log.e(TAG, exception.getDescription());
        }
      });

    return false;
  }

  /**
   * A service UUID from its text; a short form such as "1808" stands for that UUID on the
   * Bluetooth base UUID. The other versions of this plugin read their scan filters with it too.
   */
  public static UUID serviceUuid(String text) {
    // For "1808", %8s pads to "    1808", the spaces become zeros, and the result is
    // "00001808-0000-1000-8000-00805f9b34fb". Text of nine or more characters is parsed unchanged.
    return UUID.fromString(text.length() <= 8 ? String.format("%8s", text).replace(' ', '0') + "-0000-1000-8000-00805f9b34fb" : text);
  }

  /** 字节转十六进制
    @param bytes 需要转换的byte数组
    @return 转换后的Hex字符串
  */
  public static String byteArray2String(byte[] bytes) {
    StringBuilder hex = new StringBuilder ();

    // Masking before the shift keeps sign extension out, so negative bytes give their unsigned
    // digits: 0x1A and 0xF0 give "1a f0".
    for (int i = 0; i < bytes.length; i++) {
        hex.append (HEX_CHAR[(bytes[i] & 0xf0) >>>4 ]);
        hex.append (HEX_CHAR[bytes[i] & 0x0f]);

        if (i < bytes.length -1) {
            hex.append (" ");
        }
    }
    return hex.toString ();
  }

  /**
   * Each pair of characters becomes one byte, high nibble first. "1aF0" is upper-cased to "1AF0",
   * and len 2 gives 0x1A then 0xF0. An odd last character is dropped, and the input takes no
   * spaces.
   */
  public static byte[] hexStringToByte(String hex) {
      
      String hexStr = hex.toUpperCase();
      int len = (hexStr.length() / 2);
      byte[] result = new byte[len];
      char[] achar = hexStr.toCharArray();
      for(int i = 0; i < len; i++) {
          int pos = i * 2;
          result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
      }
      return result;
  }
  
  /**
   * The position in the upper-case digit string is the nibble value 0 to 15.
   */
  private static byte toByte(char c) {
      return (byte) "0123456789ABCDEF".indexOf(c);
  }

  /**
   * Casts each byte straight to a char, so the text is as long as the array and byte indices stay
   * valid as character indices.
   */
  private String bytesToAscii(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b:bytes) {
      builder.append((char)b);
    }
    return builder.toString();
  }
}
