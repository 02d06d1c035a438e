/*
 * Stands in for a Bluetooth meter in Robolectric tests, built on the shadows of the adapter,
 * device and GATT. A test declares characteristics, advertises so that scans find the device, lets
 * the app call connectGatt and then calls accept. accept hands over the services and puts a
 * Recorder in front of the app's GATT callback. From then on, every characteristic write the app
 * makes is stored in writes and answered at once with the frames the responder returns, delivered
 * as changes of the characteristic given to respond. drop, bondState and send play other meter or
 * system events, and the static helpers start the app and move the main looper.
 */
package com.bririvo.testing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bririvo.sugrq.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as its user starts it, and a meter played through Robolectric's Bluetooth shadows: it
 * advertises, accepts the connection with its services, records what the app writes and answers
 * on a characteristic.
 */
public class BleMeter {
  /**
   * The Client Characteristic Configuration descriptor, which apps write to turn on notifications
   * or indications.
   */
  public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /** Starts MainActivity, which registers every plugin, with Bluetooth LE on; gives the Dart side. */
  public static DartExecutor startApp() {
    // Feature and adapter are switched on before the activity starts, so both are already on when
    // the plugins are registered.
    bluetoothLe(true);
    adapter().enable();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return activity.getFlutterEngine().getDartExecutor();
  }

  /** Whether the phone has Bluetooth LE. */
  private static void bluetoothLe(boolean supported) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
  }

  /** What Dart gets from a call made on a phone without Bluetooth LE. */
  public static Object withoutBluetoothLe(DartExecutor dart, String channel, String method, Object arguments) {
    // Restored in finally, so later calls in the same test see Bluetooth LE again even if the call
    // throws.
    bluetoothLe(false);
    try {
      return dart.callMethod(channel, method, arguments).value;
    } finally {
      bluetoothLe(true);
    }
  }

  public static BluetoothAdapter adapter() {
    Context context = RuntimeEnvironment.getApplication();
    return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  /**
   * Runs only the tasks already due, without moving the clock. idleFor instead moves the clock by
   * the given time and runs the delayed tasks that fall due.
   */
  public static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  public static void idleFor(long millis) {
    ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
  }

  /** An event as Dart gets it from a plugin's event channel. */
  public static Map<String, Object> event(String name, Object data) {
    Map<String, Object> map = new HashMap<>();
    map.put("event", name);
    map.put("data", data);
    return map;
  }

  /** A device as Dart gets it in an event. */
  public static Map<String, Object> device(String name, String mac) {
    Map<String, Object> map = new HashMap<>();
    map.put("name", name);
    map.put("mac", mac);
    map.put("identifer", mac);
    return map;
  }

  public final BluetoothDevice device;
  /**
   * Null until accept, which sets it to the newest GATT the app opened.
   */
  public BluetoothGatt gatt;
  /** Every write the app made, in order: the characteristic's UUID and the bytes. */
  public final List<Write> writes = new ArrayList<>();
  /** The characteristics whose 0x2902 descriptor the app wrote, in order. */
  public final List<UUID> subscriptions = new ArrayList<>();
  private final List<BluetoothGattService> services = new ArrayList<>();
  /**
   * Until respond is called nothing is answered, so answerOn, still null, is never looked up.
   */
  private Function<Write, List<byte[]>> responder = w -> Collections.emptyList();
  private UUID answerOn;

  public BleMeter(String mac, String name) {
    device = adapter().getRemoteDevice(mac);
    shadowOf(device).setName(name);
  }

  /** Adds a characteristic; one that notifies or indicates gets its 0x2902 descriptor. */
  public BluetoothGattCharacteristic characteristic(String service, String uuid, int properties) {
    // Reuses a service with this UUID if one exists, so several characteristics can share one
    // service.
    UUID serviceUuid = UUID.fromString(service);
    BluetoothGattService found = null;
    for (BluetoothGattService s : services) {
      if (s.getUuid().equals(serviceUuid)) found = s;
    }
    if (found == null) {
      found = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      services.add(found);
    }
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // Only notifying or indicating characteristics get the descriptor, and accept needs it to
    // allow their notifications.
    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
      c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
    }
    found.addCharacteristic(c);
    return c;
  }

  /** Puts the meter in the scan results, with its name and these 16-bit service UUIDs advertised. */
  public void advertise(int... serviceUuids) throws Exception {
    ByteArrayOutputStream adv = new ByteArrayOutputStream();
    // Advertising data is a series of length-type-value records: flags (type 1, value 6), then the
    // 16-bit service UUIDs (type 3), then the complete name (type 9).
    adv.write(new byte[] {2, 1, 6});
    if (serviceUuids.length > 0) {
      // The length counts the type byte, so advertise(0x1800) writes 03 03 00 18, with the UUID
      // low byte first.
      adv.write(1 + 2 * serviceUuids.length);
      adv.write(3);
      for (int u : serviceUuids) {
        adv.write(u & 0xFF);
        adv.write(u >> 8);
      }
    }
    // Requires a name set by the constructor; the single length byte assumes the name fits in one
    // record.
    byte[] name = device.getName().getBytes("US-ASCII");
    adv.write(1 + name.length);
    adv.write(9);
    adv.write(name);
    // parseFromBytes is not public API, so it is reached by reflection.
    ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
        .invoke(null, (Object) adv.toByteArray());
    // Adds the result with an RSSI of -50 and a timestamp of 0.
    shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
  }

  /** Answers each write with the frames that the responder gives, as changes of this characteristic. */
  public void respond(String characteristic, Function<Write, List<byte[]>> responder) {
    this.answerOn = UUID.fromString(characteristic);
    this.responder = responder;
  }

  /** The app has called connectGatt: the meter takes the link and offers its services. */
  public void accept() {
    // Takes the most recent connectGatt, so accept must come after the app's call; with none,
    // get(-1) throws.
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    gatt = gatts.get(gatts.size() - 1);
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    for (BluetoothGattService s : services) {
      shadow.addDiscoverableService(s);
      for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
        if (c.getDescriptor(CCC) != null) shadow.allowCharacteristicNotification(c);
      }
    }
    // Wrapping happens before the connection change, so every later event, writes included, passes
    // through Recorder.
    shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    idle();
  }

  /** The meter sends these bytes on a characteristic. */
  public void send(String characteristic, byte[] bytes) {
    // Goes through the current callback, which is the Recorder after accept; accept must come
    // first so that gatt is set.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, find(UUID.fromString(characteristic)), bytes);
  }

  /** The meter drops the link. */
  public void drop() {
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    idle();
  }

  /** The system broadcasts a change of the meter's bond state (BluetoothDevice.BOND_*). */
  public void bondState(int state) {
    // The shadow state is set before the broadcast, so a receiver that reads getBondState sees the
    // new value.
    shadowOf(device).setBondState(state);
    Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    idle();
  }

  /** The bytes written to the client configuration descriptor of a characteristic, or null. */
  public byte[] descriptor(String characteristic) {
    // Only characteristics declared as notifying or indicating have this descriptor.
    return find(UUID.fromString(characteristic)).getDescriptor(CCC).getValue();
  }

  private BluetoothGattCharacteristic find(UUID uuid) {
    for (BluetoothGattService s : services) {
      if (s.getCharacteristic(uuid) != null) return s.getCharacteristic(uuid);
    }
    // Throws for a UUID found in no declared service.
    throw new IllegalArgumentException("no characteristic " + uuid);
  }

  /** One write of the app's. */
  public static class Write {
    public final UUID characteristic;
    public final byte[] bytes;

    Write(UUID characteristic, byte[] bytes) {
      this.characteristic = characteristic;
      this.bytes = bytes;
    }
  }

  /** Hands every GATT event on to the app's callback, noting the writes and answering them. */
  private class Recorder extends BluetoothGattCallback {
    private final BluetoothGattCallback app;

    Recorder(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      // Records the subscription before the app sees that the write completed.
      subscriptions.add(d.getCharacteristic().getUuid());
      app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
      app.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
      app.onCharacteristicChanged(g, c, value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      // Clones the value, because the app's next write may overwrite the characteristic's value.
      Write write = new Write(c.getUuid(), c.getValue().clone());
      writes.add(write);
      app.onCharacteristicWrite(g, c, status);
      // Answers are delivered synchronously inside the write callback, after the app has seen its
      // write complete. Each one arrives as a change of the answerOn characteristic.
      for (byte[] answer : responder.apply(write)) {
        app.onCharacteristicChanged(g, find(answerOn), answer);
      }
    }
  }
}
