/*
 * Bridges Flutter to Android Bluetooth LE for a glucose meter. A method channel takes commands to
 * scan, pair, unpair, list bonded devices, close and sync, and an event channel streams results
 * back as maps built by BluetoothBgmEventResult. A sync is a chain of callbacks: connect, enable
 * measurement notifications, then context notifications, then indications on the access
 * characteristic, then write a request. Each step starts the next from its success callback, and
 * failures call endSync. The manager, the last MethodCall, the connected device and the end flag
 * are shared by all these callbacks.
 */
package com.bririvo.com.bluetooth_bgm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.bririvo.plugins.bluetooth_roche.GlucoseMeasurement;
import com.bririvo.plugins.bluetooth_roche.GlucoseMeasurementContext;
import com.bririvo.plugins.bluetooth_roche.GlucoseMeasurementContextParser;
import com.bririvo.plugins.bluetooth_roche.GlucoseMeasurementParser;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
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
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothBgmPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler  {
  String TAG = "BluetoothBgmPlugin";

  /**
   * Set by onListen and cleared by onCancel; the scan, connect-fail, data and end callbacks return
   * early while it is null, so events fired with no listener are lost.
   */
  private EventChannel.EventSink eventSink;
  private final PluginRegistry.Registrar registrar;
  /**
   * Fetched lazily from BleManager.getInstance(); openBluetooth also calls init with the
   * application, close fetches it without init, and startSync calls init itself.
   */
  private BleManager bleManagerInstance;
  private BroadcastReceiver bluetoothStateChangeReceiver;
  /**
   * Overwritten by every onMethodCall so initBluetooth can read the current call's arguments.
   */
  private MethodCall methodCall;

  BluetoothBgmPlugin(PluginRegistry.Registrar r) {
    registrar = r;
  }

  public static void registerWith(PluginRegistry.Registrar registrar) {
    final BluetoothBgmPlugin plugin = new BluetoothBgmPlugin(registrar);

    final MethodChannel channel = new MethodChannel(registrar.messenger(), "plugins.bririvo.com/bluetooth_bgm_method");
    channel.setMethodCallHandler(plugin);
    final EventChannel eventChannel = new EventChannel(registrar.messenger(), "plugins.bririvo.com/bluetooth_bgm_event");
    eventChannel.setStreamHandler(plugin);
  }

  /**
   * Initialises the shared manager once, with the activity's application and logging on, then asks
   * to turn Bluetooth on if the adapter is off; later calls only repeat the enable check.
   */
  private void openBluetooth() {
      if (this.bleManagerInstance == null) {
          this.bleManagerInstance = BleManager.getInstance();
          this.bleManagerInstance.init(this.registrar.activity().getApplication());
          this.bleManagerInstance.enableLog(true);
      }

      if(!this.bleManagerInstance.isBlueEnable()){
          this.bleManagerInstance.enableBluetooth();
      }
  }

  /**
   * Builds a scan rule from the stored call's arguments and starts a scan whose results go to
   * scanCallback; returns without scanning if no call has been stored.
   */
  private void initBluetooth(){
      if(this.methodCall == null) return;

      openBluetooth();
      
      ArrayList uuids = methodCall.argument("uuids");
      String deviceName = methodCall.argument("deviceName");
      // Only a Boolean true enables it; a missing or any other value leaves auto-connect off.
      boolean isAutoConnect = methodCall.argument("isAutoConnect") != null && methodCall.argument("isAutoConnect").equals(true);

      BleScanRuleConfig.Builder scanRuleConfigBuilder = new BleScanRuleConfig.Builder();
      // The scan times out after 10000 ms, i.e. ten seconds.
      scanRuleConfigBuilder.setScanTimeOut(10000);

      if(deviceName != null && !deviceName.isEmpty()) {

          boolean fuzzy = true;

          // The name filter is set with the fuzzy flag passed as true.
          scanRuleConfigBuilder = scanRuleConfigBuilder.setDeviceName(fuzzy, deviceName);

          Log.d("BluetoothBgmPlugin", "set scanRuleConfig deviceName - " + deviceName);
      }

      // An empty list adds no UUID filter. Each element is turned to a string and parsed;
      // UUID.fromString throws IllegalArgumentException on a malformed entry, which stops the scan
      // setup.
      if(uuids != null && uuids.toArray().length > 0){
          ArrayList<UUID> serviceUuids = new ArrayList<>();
          for (Object obj : uuids) {
              UUID uuid = UUID.fromString(obj.toString());
              serviceUuids.add(uuid);
          }

          scanRuleConfigBuilder = scanRuleConfigBuilder.setServiceUuids(serviceUuids.toArray(new UUID[serviceUuids.size()]));

          Log.d("BluetoothBgmPlugin", "set scanRuleConfig uuids - " + uuids);
      }

      // Only a true value touches the builder, so otherwise the builder's default stays in place.
      if(isAutoConnect){
          // setAutoConnect
          scanRuleConfigBuilder = scanRuleConfigBuilder.setAutoConnect(isAutoConnect);

          Log.d("BluetoothBgmPlugin", "set scanRuleConfig isAutoConnect - " + isAutoConnect);
      }

      BleScanRuleConfig scanRuleConfig = scanRuleConfigBuilder.build();

      // The rule must be applied before scan so the scan uses these filters.
      this.bleManagerInstance.initScanRule(scanRuleConfig);

      this.bleManagerInstance.scan(this.scanCallback);
  }

  /**
   * Dispatches on the method name; each branch replies once through result, and unknown names get
   * notImplemented. The call is stored first so initBluetooth sees the current arguments.
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Log.d(TAG, "Android called " + call.method);
      this.methodCall = call;

    if (call.method.equals("startDiscovery")) {
        this.initBluetooth();
        
        // Replies true at once; scan outcomes arrive later as events, not in this reply.
        result.success(true);
    }else if(call.method.equals("retryDiscovery")){
        // Requires an earlier call to have set bleManagerInstance. The running scan is cancelled
        // before the new rule is applied.
        this.bleManagerInstance.cancelScan();

        this.initBluetooth();

        result.success(true);
    }else if(call.method.equals("close")){
        // close can arrive before any other call, so the manager is fetched here without init.
        if (this.bleManagerInstance == null) {
            this.bleManagerInstance = BleManager.getInstance();
        }

        // Cleanup runs only when Bluetooth is on; when it is off the reply is still true.
        if(this.bleManagerInstance.isBlueEnable()){
            if(this.bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING){
                this.bleManagerInstance.cancelScan();
            }

            this.bleManagerInstance.disconnectAllDevice();

            this.bleManagerInstance.destroy();
        }

        result.success(true);
    }else if(call.method.equals("startSync")){
        // Resets the flag so the end message can be written once in this new sync.
        isWriteEnd = false;
        if (bleManagerInstance == null) {
            bleManagerInstance = BleManager.getInstance();
        }
        // init runs on every sync, even if openBluetooth already ran it.
        bleManagerInstance.init(registrar.activity().getApplication());
        if (!bleManagerInstance.isSupportBle()) {
            Log.d(TAG, "該設備不支持BLE設備");
            result.success(false);
            return;
        }
        bleManagerInstance.enableBluetooth();

        String identifer = call.argument("identifer");
        // Progress goes to bleGattCallback, which starts the notification chain; the true reply
        // only means the connect was requested.
        bleManagerInstance.connect(identifer, bleGattCallback);

        result.success(true);
    }else if(call.method.equals("pairDevice")){
        this.openBluetooth();

        String identifer = call.argument("identifer");
        // getRemoteDevice builds a device object from the address string; Android throws
        // IllegalArgumentException for an address that is not valid.
        BluetoothDevice bluetoothDevice = bleManagerInstance.getBluetoothAdapter().getRemoteDevice(identifer);

        HashMap<String,Object> deviceData = new HashMap<>();
        deviceData.put("name",bluetoothDevice.getName());
        deviceData.put("identifer",bluetoothDevice.getAddress());

        // Bonding is asynchronous: completion comes through the bond-state receiver as a
        // pairedSuccess event, while this reply carries the name and address right away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            bluetoothDevice.createBond();
        } else{
            // createBond is hidden before KitKat, so call it via reflection
            try {
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(bluetoothDevice);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        result.success(deviceData);
    }else if(call.method.equals("getBoundDevices")){
        this.openBluetooth();

        ArrayList<HashMap<String,Object>> list = new ArrayList<>();
        // Each bonded device becomes a name and address map; an empty set gives an empty list.
        Set<BluetoothDevice> bondedDevices = this.bleManagerInstance.getBluetoothAdapter().getBondedDevices();
        for(BluetoothDevice device:bondedDevices){
            HashMap<String,Object> deviceData = new HashMap<>();

            deviceData.put("name",device.getName());
            deviceData.put("identifer",device.getAddress());

            list.add(deviceData);
        }

        result.success(list);
    }else if(call.method.equals("unBoundDevice")){
        this.openBluetooth();

        String identifer = call.argument("identifer");
        BluetoothDevice bluetoothDevice = bleManagerInstance.getBluetoothAdapter().getRemoteDevice(identifer);

        HashMap<String,Object> deviceData = new HashMap<>();
        deviceData.put("name",bluetoothDevice.getName());
        deviceData.put("identifer",bluetoothDevice.getAddress());

        boolean removed = false;
        try {
            // removeBond is not public API, so it is reached by reflection. The reply is its
            // result, and false when it fails.
            Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            removed = (Boolean) removeBondMethod.invoke(bluetoothDevice);
        } catch(Exception e) {
            e.printStackTrace();
        }

        result.success(removed);
    }else{
        result.notImplemented();
    }
  }

  /**
   * Forwards scan progress to Flutter as events named after each callback, carrying the callback's
   * argument.
   */
  BleScanCallback scanCallback = new BleScanCallback() {
      @Override
      public void onScanFinished(List<BleDevice> scanResultList) {
          Log.d(TAG, "Android fire event:onScanFinished");
          if(eventSink == null) return;

          BluetoothBgmEventResult event = new BluetoothBgmEventResult("onScanFinished",scanResultList);
          eventSink.success(event.toHashMap());
      }

      @Override
      public void onScanStarted(boolean success) {
          Log.d(TAG, "Android fire event:onScanStarted");
          if(eventSink == null) return;
          
          BluetoothBgmEventResult event = new BluetoothBgmEventResult("onScanStarted",success);
          eventSink.success(event.toHashMap());
      }

      @Override
      public void onScanning(BleDevice bleDevice) {
          Log.d(TAG, "Android fire event:onScanning");
          // Returns before cancelScan when no listener is attached, so in that case the scan runs
          // on to its timeout.
          if(eventSink == null) return;
          
          BluetoothBgmEventResult event = new BluetoothBgmEventResult("onScanning",bleDevice);
          eventSink.success(event.toHashMap());

          // Stop scanning once a device has been reported
          bleManagerInstance.cancelScan();
      }
  };

  /**
   * The receiver sends to the sink passed in, not to the field. Only a change to BOND_BONDED sends
   * an event; bonding and none are ignored.
   */
  private BroadcastReceiver createBluetoothStateChangeReceiver(final EventChannel.EventSink events) {
      return new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                  // Defaults to BOND_NONE when the extra is missing, which the switch ignores.
                  int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                  switch (state){
                      case BluetoothDevice.BOND_BONDED:
                          BluetoothBgmEventResult event = new BluetoothBgmEventResult("pairedSuccess",device);
                          events.success(event.toHashMap());
                          break;
                      case BluetoothDevice.BOND_BONDING:
                          break;
                      case BluetoothDevice.BOND_NONE:
                          break;
                      default:
                          break;
                  }
              }
          }
      };
  }

  /**
   * Starts the event stream: stores the sink and registers a bond-state receiver on the
   * registrar's context.
   */
  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
      Log.d(TAG, "开始监听事件");

      this.eventSink = events;

      this.bluetoothStateChangeReceiver = this.createBluetoothStateChangeReceiver(events);
      registrar.context().registerReceiver(this.bluetoothStateChangeReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
  }

  /**
   * Undoes onListen: clears the sink so callbacks stop sending and unregisters the bond receiver.
   */
  @Override
  public void onCancel(Object arguments) {
      this.eventSink = null;

      this.registrar.context().unregisterReceiver(this.bluetoothStateChangeReceiver);
      this.bluetoothStateChangeReceiver = null;
  }

  /**
   * Service and characteristic UUIDs addressed by every notify, indicate and write in the sync
   * chain.
   */
  String serviceUUID = "00001808-0000-1000-8000-00805F9B34FB";
  String glucoseUUID = "00002A18-0000-1000-8000-00805F9B34FB";
  String contextUUID = "00002A34-0000-1000-8000-00805F9B34FB";
  String accessUUID = "00002A52-0000-1000-8000-00805F9B34FB";
  /**
   * Connection callbacks for startSync: a failure is sent as onConnectFail, and a success stores
   * the device and starts the notification chain.
   */
  private BleGattCallback bleGattCallback = new BleGattCallback() {
      @Override
      public void onStartConnect() {
      }

      @Override
      public void onConnectFail(BleDevice bleDevice, BleException exception) {
          if(eventSink == null) return;

          BluetoothBgmEventResult event = new BluetoothBgmEventResult("onConnectFail",bleDevice);
          eventSink.success(event.toHashMap());
      }

      @Override
      public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
          connectDevice = bleDevice;

          enableGlucoseNotification();
      }

      @Override
      public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

      }
  };

  /**
   * Device from the last successful connect; every later chain step and endSync address it.
   */
  BleDevice connectDevice;

  /**
   * Makes only the first access indication after each startSync write the end message; later
   * indications are ignored.
   */
  boolean isWriteEnd = false;
  /**
   * Last chain step: subscribes to indications on the access characteristic, and once enabled
   * writeData sends the request. The first indication back triggers the fixed end message, and
   * endSync runs whether that write succeeds or fails. Returns false on every path.
   */
  private boolean enableIndicate() {
      bleManagerInstance.indicate(connectDevice,serviceUUID, accessUUID, new BleIndicateCallback() {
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
              if(isWriteEnd) return;

              isWriteEnd = true;

              Log.e(TAG, "收到訪問控制消息，并写入结束消息" + data.toString());

              byte[] ref = new byte[]{0x06, 0x00, 0x01, 0x01};
              bleManagerInstance.write(connectDevice,serviceUUID, accessUUID, ref, new BleWriteCallback() {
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
      return false;
  }

  /**
   * First step after connect: subscribes to measurement notifications and, once enabled, starts
   * the context step; each notification is sent as a GMData event.
   */
  private boolean enableGlucoseNotification() {
      bleManagerInstance.notify(connectDevice,serviceUUID, glucoseUUID, new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
              Log.e(TAG, "成功開啟通知消息-" + glucoseUUID);
              enableContextNotification();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
              endSync();
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
              // Measurements that arrive with no listener are not parsed and are lost.
              if(eventSink == null) return;

              // The raw bytes are wrapped in the parser library's Data type before parsing.
              GlucoseMeasurement result = GlucoseMeasurementParser.parse(new no.nordicsemi.android.ble.data.Data(data));
              Log.e(TAG, "收到主消息:" + result);

              BluetoothBgmEventResult event = new BluetoothBgmEventResult("GMData",result);
              eventSink.success(event.toHashMap());
          }
      });
      return false;
  }

  /**
   * Second step: subscribes to context notifications, then starts the indication step; each
   * notification is sent as a GMContext event.
   */
  private boolean enableContextNotification() {
      bleManagerInstance.notify(connectDevice,serviceUUID, contextUUID, new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
              Log.e(TAG, "成功開啟通知消息-" + contextUUID);
              enableIndicate();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
              endSync();
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
              if(eventSink == null) return;

              GlucoseMeasurementContext result = GlucoseMeasurementContextParser.parse(new no.nordicsemi.android.ble.data.Data(data));
              Log.e(TAG, "收到上下文消息:" + result);

              BluetoothBgmEventResult event = new BluetoothBgmEventResult("GMContext",result);
              eventSink.success(event.toHashMap());
          }
      });
      return false;
  }

  /**
   * A successful write only logs; records then come back through the two notification callbacks,
   * and the device's indication reply drives the end.
   */
  private boolean writeData() {
      // Record access control point: report stored records, all records
      byte[] ref = new byte[]{0x01, 0x01};
      bleManagerInstance.write(connectDevice, serviceUUID, accessUUID, ref, new BleWriteCallback() {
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
      return false;
  }

  /**
   * Ends a sync, after the end message or when the chain can't go on: the device is disconnected
   * and Flutter gets one "end" event.
   */
  private void endSync() {
      // Disconnects before the listener check, so the link is dropped even when no one gets the
      // end event.
      bleManagerInstance.disconnect(connectDevice);

      if(eventSink == null) return;
      BluetoothBgmEventResult event = new BluetoothBgmEventResult("end","end");
      eventSink.success(event.toHashMap());
  }

}
