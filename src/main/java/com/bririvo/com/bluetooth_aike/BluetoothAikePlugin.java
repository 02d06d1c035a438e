/*
 * Bridges Flutter method and event channels to the FastBle BleManager so Dart can scan, connect by
 * identifier, receive notifications from one characteristic and send a request until a reply
 * comes. startSync stores the service UUID, characteristic UUID and bytes, then connects;
 * onConnectSuccess records the device and enables notification, whose success starts writeData,
 * which repeats every 5 seconds until onCharacteristicChanged sets writeSuccess. Scans go through
 * initBluetooth, which applies the scan rules one second after openBluetooth. Scan, connection,
 * pairing and data events go to the Dart stream only between onListen and onCancel, and close
 * stops notification and disconnects.
 */
package com.bririvo.com.bluetooth_aike;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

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
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** BluetoothAikePlugin */
public class BluetoothAikePlugin implements MethodCallHandler, StreamHandler {
  /**
   * Holds the most recent call of any kind, because onMethodCall overwrites it before branching;
   * initBluetooth returns at once while it is null.
   */
  private MethodCall methodCall;
  String TAG = "BluetoothAikePlugin";

  /**
   * Created with no Looper, so it runs every delayed retry (scan start, write loop, disconnect
   * loop) on the thread that constructed the plugin.
   */
  Handler handler = new Handler();

  private final Registrar registrar;

  /**
   * Null until a connection succeeds; close, notify, write and the disconnect loop all act on this
   * device.
   */
  BleDevice connectDevice;

  /**
   * Null outside a listen; the senders below check it, except the bond receiver, which holds its
   * own sink.
   */
  private EventSink eventSink;

  private BroadcastReceiver bluetoothStateChangeReceiver;

  /**
   * Obtained lazily by openBluetooth, close or startSync, whichever runs first.
   */
  private BleManager bleManagerInstance;

  BleScanCallback scanCallback = new BleScanCallback() {

    @Override
    public void onScanning(BleDevice result) {
      Log.d(TAG, "Android fire event:onScanning");
    }

    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
      Log.d(TAG, "Android fire event:onScanFinished");
      if (eventSink == null)
        return;
      // Only the first scanned device is forwarded: with three results just index 0 is sent, and
      // with none the event carries null.
      List<BleDevice> results = new ArrayList<BleDevice>();
      BleDevice res = null;
      if (scanResultList.size() > 0) {
        results.add(scanResultList.get(0));
        res = results.get(0);
      }
      BluetoothEventResult<BleDevice> event = new BluetoothEventResult<BleDevice>("onScanFinished", res);
      eventSink.success(event.toHashMap());
    }

    @Override
    public void onScanStarted(boolean success) {
      Log.d(TAG, "Android fire event:onScanStarted");
      if (eventSink == null)
        return;
      BluetoothEventResult<Boolean> event = new BluetoothEventResult<Boolean>("onScanStarted", success);
      eventSink.success(event.toHashMap());
    }
  };

  private BleGattCallback bleGattCallback = new BleGattCallback() {
    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
      Log.d(TAG, "蓝牙连接失败:onConnectFail");
      BluetoothEventResult<BluetoothDevice> event = new BluetoothEventResult<BluetoothDevice>("onConnectFail", null);
      if (eventSink != null) {
        eventSink.success(event.toHashMap());
      }
      bleManagerInstance.cancelScan();
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
      connectDevice = bleDevice;
      Log.d(TAG, "蓝牙连接成功:onConnectSuccess：" + status + "scanstate:" + bleManagerInstance.getScanSate());
      BluetoothEventResult<BleDevice> event = new BluetoothEventResult<BleDevice>("onConnectSuccess",
          bleDevice);
      if (eventSink != null)
        eventSink.success(event.toHashMap());
      // Stops only a scan still running, then enables notification with the UUIDs and bytes stored
      // by the last startSync call, which are null if no startSync preceded this connection.
      if (bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
        bleManagerInstance.cancelScan();
      }
      enableNotification(serviceUUID, accessUUID, writeBytes);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
      Log.d(TAG, "蓝牙关闭连接:onDisConnected：" + status + "scanstate:" + bleManagerInstance.getScanSate());
      // Only a disconnect flagged as active starts the teardown loop; otherwise only the log line
      // runs.
      if(isActiveDisConnected) {
        disConnectDevice();
      }
    }
  };

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    // One instance serves both channels, so method calls and the event stream share the same
    // fields.
    final BluetoothAikePlugin plugin = new BluetoothAikePlugin(registrar);
    final MethodChannel channel = new MethodChannel(registrar.messenger(),
        "plugins.bririvo.com/bluetooth_aike_method");
    channel.setMethodCallHandler(plugin);
    // EventChannel 实现事件通知
    final EventChannel eventChannel = new EventChannel(registrar.messenger(),
        "plugins.bririvo.com/bluetooth_aike_event");
    eventChannel.setStreamHandler(plugin);
  }

  BluetoothAikePlugin(Registrar registrar) {
    this.registrar = registrar;
  }

  /** 打开蓝牙方法 */
  private void openBluetooth() {
    Log.d(TAG, "打开蓝牙...");
    // The first call initialises the manager with the application context and turns on its
    // logging; later calls reuse it.
    if (bleManagerInstance == null) {
      bleManagerInstance = BleManager.getInstance();
      bleManagerInstance.init(this.registrar.activity().getApplication());
      bleManagerInstance.enableLog(true);
    }

    if (!bleManagerInstance.isBlueEnable()) {
      bleManagerInstance.enableBluetooth();
    }
  }

  private void initBluetooth() {
    if (methodCall == null) {
      return;
    }
    final MethodCall scanCall = methodCall;
    // The scan starts 1000 ms after openBluetooth returns, so the adapter it may have just
    // switched on has that long before scanning.
    openBluetooth();    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The arguments come from the call that asked for this scan, even if a new method call
        // arrives within that second.
        ArrayList<String> uuids = scanCall.argument("uuids");
        String deviceName = scanCall.argument("deviceName");
        // True only when the argument equals Boolean true; a missing or false value gives false.
        boolean isAutoConnect = scanCall.argument("isAutoConnect") != null && scanCall.argument("isAutoConnect").equals(true);
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        builder.setAutoConnect(isAutoConnect);
        // After 3000 ms the scan ends and onScanFinished reports its first device.
        builder.setScanTimeOut(3000L);

        // if deviceName provide set scan deviceName.
        if (deviceName != null && !deviceName.isEmpty()) {
          builder = builder.setDeviceName(true, deviceName);
          Log.d(TAG, "set scanRuleConfig deviceName - " + deviceName);
        }

        // if uuids provide set scan uuids.
        if (uuids != null && uuids.toArray().length > 0) {
          ArrayList<UUID> serviceUuids = new ArrayList<UUID>();
          for (Object uuidString : uuids) {
            // A short form such as "1808" is read as well as the full one.
            serviceUuids.add(com.bririvo.plugins.bluetooth_aike.BluetoothAikePlugin.serviceUuid(uuidString.toString()));
          }
          builder = builder.setServiceUuids(serviceUuids.toArray(new UUID[serviceUuids.size()])); // 设置搜索的服务UUID数组
                                                                                                  // (设备需要提供此服务)
          Log.d(TAG, "set scanRuleConfig uuids - " + uuids);
        }

        BleScanRuleConfig scanRuleConfig = builder.build();
        // The rule must be set before scan for the filters and timeout to apply.
        bleManagerInstance.initScanRule(scanRuleConfig);

        bleManagerInstance.scan(scanCallback);
        Log.d(TAG, "搜索且连接蓝牙...");
      }
    }, 1000);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    Log.d(TAG, "Android called " + call.method);
    methodCall = call;
    if (call.method.equals("startDiscovery")) {
      initBluetooth();
      result.success(true);
    } else if (call.method.equals("retryDiscovery")) {
      // Cancels the running scan before queueing a new delayed one from this call's arguments.
      bleManagerInstance.cancelScan();
      initBluetooth();
      result.success(true);
    } else if(call.method.equals("destory")) {
      bleManagerInstance.disconnectAllDevice();
      bleManagerInstance.destroy();
      result.success(true);
    } else if(call.method.equals("close")) {
      if(bleManagerInstance == null) {
        bleManagerInstance = BleManager.getInstance();
      }
      if (bleManagerInstance.isBlueEnable()) {
        if(bleManagerInstance.getScanSate() == BleScanState.STATE_SCANNING) {
          bleManagerInstance.cancelScan();
        }
      }

      // Clearing the flag lets the next connection's write loop run; the current loop ends once
      // the disconnect below leaves the device not connected.
      writeSuccess = false;
      bleManagerInstance.stopNotify(connectDevice, serviceUUID, accessUUID);
      bleManagerInstance.clearCharacterCallback(connectDevice);
      if(bleManagerInstance.isConnected(connectDevice)) {
        bleManagerInstance.disconnect(connectDevice);
      }
      result.success(true);
    } else if(call.method.equals("startSync")) {
      if(bleManagerInstance == null) {
        bleManagerInstance = BleManager.getInstance();
      }
      // Initialised again on every sync request, not only the first.
      bleManagerInstance.init(this.registrar.activity().getApplication());

      // Dart receives false and no connection is attempted when the device lacks BLE.
      if(!bleManagerInstance.isSupportBle()) {
        Log.d(TAG, "該設備不支持BLE設備");
        result.success(false);
        return;
      }

      bleManagerInstance.enableBluetooth();

      // Passed to connect as the string that identifies the device.
      String identifer = call.argument("identifer");
      serviceUUID = call.argument("serviceUUID");
      accessUUID = call.argument("accessUUID");
      writeBytes = call.argument("writeBytes");

      bleManagerInstance.connect(identifer, bleGattCallback);

      // True only means the request was issued; the outcome arrives later as onConnectSuccess or
      // onConnectFail events.
      result.success(true);
    } else {
      result.notImplemented();
    }
  }

  private BroadcastReceiver createBluetoothStateChangeReceiver(final EventSink events) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // A missing extra defaults to BOND_NONE, so only a transition to BOND_BONDED emits
          // pairedSuccess.
          int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
          if (bondState == BluetoothDevice.BOND_BONDED) {
            BluetoothEventResult<BluetoothDevice> event = new BluetoothEventResult<BluetoothDevice>("pairedSuccess",
                device);
            events.success(event.toHashMap());
          }
        }
      }
    };
  }

  @Override
  public void onListen(Object arguments, EventSink events) {
    Log.d(TAG, "开始监听事件");
    this.eventSink = events;
    // A new receiver is built per listen and bound to this sink, so pairing events reach only the
    // current listener.
    bluetoothStateChangeReceiver = createBluetoothStateChangeReceiver(events);
    // 注册蓝牙状态广播
    registrar.context().registerReceiver(bluetoothStateChangeReceiver,
        new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
    // Unregistering assumes onListen registered this receiver first.
    registrar.context().unregisterReceiver(bluetoothStateChangeReceiver);
    bluetoothStateChangeReceiver = null;
  }

  private void disConnectDevice() {
    // Still connected: retry every second until the connection is gone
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
	 * Set by startSync and read when a connection succeeds, so a later startSync replaces what the
	 * next connection uses.
	 */
	private String serviceUUID;
	private String accessUUID;
	private byte[] writeBytes;
	private boolean enableNotification(final String serviceUUID, final String accessUUID, final byte[] data) {
		bleManagerInstance.notify(connectDevice, serviceUUID, accessUUID, new BleNotifyCallback() {

			@Override
			public void onNotifySuccess() {
				Log.e(TAG, "成功開啟通知消息-" + accessUUID);
				
				// The first write runs 2000 ms after notification is enabled and sends the stored
				// writeBytes field.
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
			public void onCharacteristicChanged(byte[] value) {
        // Any notification counts as the reply: the next scheduled writeData call sees the flag
        // and returns without writing or rescheduling.
        writeSuccess = true;
        Log.e(TAG, "收到消息" + value.toString());
        BluetoothEventResult<byte[]> event = new BluetoothEventResult<byte[]>("onDataRecived",
          value);
        if (eventSink != null) {
          eventSink.success(event.toHashMap());
        }
			}
		});
		return false;
	}

	/**
	 * Shared between the notify callback, writeData and close; false means no reply yet.
	 */
	boolean writeSuccess = false;
	// Keeps writing every 5 seconds while connected until data has been received.
	private boolean writeData(final String serviceUUID, final String accessUUID, final byte[] bytes) {
		if(writeSuccess) {
			return false;
		}
		if(bleManagerInstance.getConnectState(connectDevice) == STATE_CONNECTED) {
			// The next attempt is queued before writing, so retries continue whatever the write
			// callback reports. Example: connected with no reply, writes go out at 0, 5 and 10
			// seconds; if data arrives at 7 seconds, the run at 10 seconds returns early.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeData(serviceUUID, accessUUID, bytes);
				}
			}, 5000);
			// Success or failure of each write is only logged; neither changes writeSuccess.
			bleManagerInstance.write(connectDevice, serviceUUID, accessUUID, bytes,
					new BleWriteCallback() {

						@Override
						public void onWriteSuccess(int current, int total, byte[] justWrite) {
							Log.e(TAG, "寫入數據成功");
						}

						@Override
						public void onWriteFailure(BleException exception) {
							Log.e(TAG, exception.getDescription());
						}
					});
			return false;
		}
		return false;
	}
}
