/*
 * Robolectric tests for the bluetooth_roche plugin, which syncs records over the standard Glucose
 * Service and pairs by reading a serial number. The helpers map, record and bytes build the
 * expected Dart maps and the raw frames. The tests cover a full sync with its subscription order,
 * descriptor values and writes; discovery with the default filter; pairing with its serial, error
 * codes and bond broadcasts; and syncs that end early when a characteristic is missing or cannot
 * be written.
 */
package com.bririvo.plugins.bluetooth_roche;

import static com.bririvo.testing.BleMeter.event;
import static com.bririvo.testing.BleMeter.device;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.bririvo.testing.BleMeter.idle;
import static com.bririvo.testing.BleMeter.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.bririvo.testing.BleMeter;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRochePluginTest {
  static final String METHOD = "com.bririvo.plugins/bluetooth_roche_method";
  static final String EVENT = "com.bririvo.plugins/bluetooth_roche_event";
  static final String MAC = "00:11:22:33:44:55";
  static final String GLS = "00001808-0000-1000-8000-00805f9b34fb";
  static final String GM = "00002a18-0000-1000-8000-00805f9b34fb";
  static final String GMC = "00002a34-0000-1000-8000-00805f9b34fb";
  static final String RACP = "00002a52-0000-1000-8000-00805f9b34fb";

  static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Arguments alternate key and value; HashMap allows the null values the expected maps need.
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  /** What Dart gets for a 0.001 kg/L record of capillary whole blood from the finger. */
  static Map<String, Object> record(int id, String time, boolean hasContext) {
    // statusText is expected to be null with status 0, and type 1 and location 1 come with their
    // label texts.
    return map("id", id, "creationTime", time, "glucose", "5.56", "type", 1, "typeText", "毛细血管全血", "location", 1,
        "locationText", "指尖", "status", 0, "statusText", null, "hasContext", hasContext);
  }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    // Each int is narrowed to its low byte, so 0xE7 can be written without a cast.
    for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
    return b;
  }

  @Test
  public void syncSendsRecordsAndContextThenEnds() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "Accu-Chek Guide");
    meter.characteristic(GLS, GM, PROPERTY_NOTIFY);
    meter.characteristic(GLS, GMC, PROPERTY_NOTIFY);
    meter.characteristic(GLS, RACP, PROPERTY_INDICATE | PROPERTY_WRITE);
    List<Object> events = dart.listen(EVENT, null);
    assertEquals(true, dart.callMethod(METHOD, "startSync", Map.of("identifer", MAC)).value);
    idle();
    meter.accept();
    // Subscription order is measurement, context, then access control.
    assertEquals(Arrays.asList(UUID.fromString(GM), UUID.fromString(GMC), UUID.fromString(RACP)), meter.subscriptions);
    // Client configuration values: 01 00 enables notifications for context, and 02 00 enables
    // indications for access control.
    assertArrayEquals(bytes(1, 0), meter.descriptor(GMC));
    assertArrayEquals(bytes(2, 0), meter.descriptor(RACP));
    assertEquals(1, meter.writes.size());
    // Before any record arrives the plugin has written 01 01, the request for all stored records.
    assertArrayEquals(bytes(1, 1), meter.writes.get(0).bytes);

    // Two records (0.001 kg/L, capillary whole blood at the finger), one context (before meal),
    // then the access-control answer, indicated twice: only the first writes 06 00 01 01 and ends.
    meter.send(GM, bytes(0x02, 1, 0, 0xE7, 0x07, 5, 4, 7, 30, 0, 0x01, 0xD0, 0x11));
    meter.send(GM, bytes(0x12, 2, 0, 0xE7, 0x07, 5, 4, 12, 0, 0, 0x01, 0xD0, 0x11));
    // Context for id 2: flags 0x02 carry the meal byte, and meal 1 becomes "餐前".
    meter.send(GMC, bytes(0x02, 2, 0, 1));
    meter.send(RACP, bytes(6, 0, 1, 1));
    meter.send(RACP, bytes(6, 0, 1, 1));
    idle();
    // After end the plugin disconnects, so onDisConnected closes the list; the unused context
    // fields come through as null or 0.
    assertEquals(Arrays.asList(
        event("GMData", record(1, "2023-05-04 07:30:00", false)),
        event("GMData", record(2, "2023-05-04 12:00:00", true)),
        event("GMContext", map("id", 2, "meal", 1, "mealText", "餐前", "exerciseDuration", 0, "exerciseIntensity", 0,
            "carbohydrate", null, "carbohydrateType", null, "tester", null, "health", null, "medication", null,
            "medicationQuantity", null, "medicationUnit", null, "hbA1c", null)),
        event("end", "end"),
        event("onDisConnected", device("Accu-Chek Guide", MAC))), events);
    // The duplicate indication adds no write: only the first answer is echoed.
    assertEquals(2, meter.writes.size());
    assertArrayEquals(bytes(6, 0, 1, 1), meter.writes.get(1).bytes);
  }

  @Test
  public void discoveryFindsAccuChekByDefault() throws Exception {
    DartExecutor dart = BleMeter.startApp();
    new BleMeter("00:11:22:33:44:66", "Other Meter").advertise(0x1808);
    new BleMeter(MAC, "Accu-Chek Guide").advertise(0x1808);
    List<Object> events = dart.listen(EVENT, null);
    // open replies true before any discovery.
    assertEquals(true, dart.callMethod(METHOD, "open", null).value);
    dart.callMethod(METHOD, "startDiscovery", Collections.emptyMap());
    idle();
    dart.callMethod(METHOD, "retryDiscovery", Collections.emptyMap());
    idle();
    assertEquals(true, dart.callMethod(METHOD, "close", null).value);
    idle();
    Object found = device("Accu-Chek Guide", MAC);
    // Each scan stops at the meter its default filter accepts; "Other Meter" never appears.
    assertEquals(Arrays.asList(event("onScanStarted", true), event("onScanning", found),
        event("onScanFinished", List.of(found)), event("onScanStarted", true), event("onScanning", found),
        event("onScanFinished", List.of(found))), events);
  }

  @Test
  public void pairingReadsSerialAndBonds() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "Accu-Chek Guide");
    // Serial number characteristic 2a25 in the Device Information service 180a holds "92600123".
    meter.characteristic("0000180a-0000-1000-8000-00805f9b34fb", "00002a25-0000-1000-8000-00805f9b34fb", PROPERTY_READ)
        .setValue("92600123");
    shadowOf(meter.device).setCreatedBond(true);
    List<Object> events = dart.listen(EVENT, null);
    // This reply stays pending until the connection and the bond finish.
    DartExecutor.Reply pairing = dart.callMethod(METHOD, "pairDevice", Map.of("identifer", MAC));
    // A second pairDevice while the first is still running is refused at once with error code
    // "Pairing".
    assertEquals("Pairing", dart.callMethod(METHOD, "pairDevice", Map.of("identifer", MAC)).errorCode);
    idle();
    meter.accept();
    // 500 ms lets the serial read and the bond complete after the connection.
    idleFor(500);
    // The reply's sn is "479" followed by the serial read, so 92600123 gives 47992600123.
    assertEquals(Map.of("name", "Accu-Chek Guide", "identifer", MAC, "sn", "47992600123"), pairing.value);
    assertEquals(BluetoothDevice.BOND_BONDED, meter.device.getBondState());
    // The bonded broadcast sends pairedSuccess with the sn added to the device map.
    meter.bondState(BluetoothDevice.BOND_BONDED);
    shadowOf(BleMeter.adapter()).setBondedDevices(Set.of(meter.device));
    assertEquals(List.of(Map.of("name", "Accu-Chek Guide", "identifer", MAC)),
        dart.callMethod(METHOD, "getBoundDevices", null).value);
    assertEquals(true, dart.callMethod(METHOD, "unBoundDevice", Map.of("identifer", MAC)).value);
    assertEquals(BluetoothDevice.BOND_NONE, meter.device.getBondState());
    assertEquals("removeBond fails: no bond is left", false,
        dart.callMethod(METHOD, "unBoundDevice", Map.of("identifer", MAC)).value);
    // BOND_NONE sends pairedFailed with the plain device map, without sn.
    meter.bondState(BluetoothDevice.BOND_NONE);
    Map<String, Object> paired = new HashMap<>(device("Accu-Chek Guide", MAC));
    paired.put("sn", "47992600123");
    assertEquals(Arrays.asList(event("pairedSuccess", paired), event("pairedFailed", device("Accu-Chek Guide", MAC))),
        events);
  }

  @Test
  public void pairingThatCannotConnectRepliesAnErrorAndAnotherCanStart() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "Accu-Chek Guide");
    // An identifer that is not a Bluetooth address makes the call throw IllegalArgumentException
    // instead of replying.
    assertThrows(IllegalArgumentException.class, () -> dart.callMethod(METHOD, "pairDevice", Map.of("identifer", "meter")));
    DartExecutor.Reply pairing = dart.callMethod(METHOD, "pairDevice", Map.of("identifer", MAC));
    idle();
    meter.drop();
    // A dropped connection ends the pairing with error code "ConnectFailure".
    assertEquals("ConnectFailure", pairing.errorCode);
    // A failed pairing frees the slot, so the next pairDevice is not refused with "Pairing".
    pairing = dart.callMethod(METHOD, "pairDevice", Map.of("identifer", MAC));
    idle();
    meter.drop();
    assertEquals("ConnectFailure", pairing.errorCode);
  }

  @Test
  public void syncWithoutBluetoothLeRepliesFalseAndOneThatCannotSubscribeOrAskForRecordsEnds() {
    DartExecutor dart = BleMeter.startApp();
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", Map.of("identifer", MAC)));
    // noContext lacks the context characteristic; readOnly has it, but its access control cannot
    // be written.
    BleMeter noContext = new BleMeter(MAC, "Accu-Chek Guide");
    noContext.characteristic(GLS, GM, PROPERTY_NOTIFY);
    noContext.characteristic(GLS, RACP, PROPERTY_INDICATE | PROPERTY_WRITE);
    BleMeter readOnly = new BleMeter("00:11:22:33:44:66", "Accu-Chek Instant");
    readOnly.characteristic(GLS, GM, PROPERTY_NOTIFY);
    readOnly.characteristic(GLS, GMC, PROPERTY_NOTIFY);
    readOnly.characteristic(GLS, RACP, PROPERTY_INDICATE);
    List<Object> events = dart.listen(EVENT, null);
    for (BleMeter meter : List.of(noContext, readOnly)) {
      events.clear();
      dart.callMethod(METHOD, "startSync", Map.of("identifer", meter.device.getAddress()));
      idle();
      meter.accept();
      // Each meter gets end and then onDisConnected, with no records.
      assertEquals(Arrays.asList(event("end", "end"), event("onDisConnected", device(meter.device.getName(), meter.device.getAddress()))),
          events);
    }
  }
}
