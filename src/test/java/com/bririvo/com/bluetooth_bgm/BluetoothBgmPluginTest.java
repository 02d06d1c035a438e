/*
 * Robolectric tests for the com.bririvo.com BGM plugin, which reads records over the standard
 * Glucose Service. Each test drives the method channel and compares what the event channel emits:
 * discovery stopping at the first device; a sync that subscribes to the measurement, context and
 * access-control characteristics, asks for all records and ends after the access-control answer;
 * bonding and unbonding; and the failure paths.
 */
package com.bririvo.com.bluetooth_bgm;

import static com.bririvo.testing.BleMeter.event;
import static com.bririvo.testing.BleMeter.device;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.bririvo.testing.BleMeter.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.bririvo.testing.BleMeter;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBgmPluginTest {
  static final String METHOD = "plugins.bririvo.com/bluetooth_bgm_method";
  static final String EVENT = "plugins.bririvo.com/bluetooth_bgm_event";
  static final String MAC = "00:11:22:33:44:55";
  static final String GLS = "00001808-0000-1000-8000-00805f9b34fb";
  static final String GM = "00002a18-0000-1000-8000-00805f9b34fb";
  static final String GMC = "00002a34-0000-1000-8000-00805f9b34fb";
  static final String RACP = "00002a52-0000-1000-8000-00805f9b34fb";

  @Test
  public void discoveryStopsAtTheFirstDevice() throws Exception {
    DartExecutor dart = BleMeter.startApp();
    new BleMeter(MAC, "Meter A").advertise(0x1808);
    new BleMeter("00:11:22:33:44:66", "Meter B").advertise(0x1808);
    List<Object> events = dart.listen(EVENT, null);
    // startDiscovery takes an empty map here: no name or uuid filter is needed for either meter to
    // be found.
    assertEquals(true, dart.callMethod(METHOD, "startDiscovery", Collections.emptyMap()).value);
    idle();
    // A retry runs a full second scan, which gives a second triple of events.
    assertEquals(true, dart.callMethod(METHOD, "retryDiscovery", Collections.emptyMap()).value);
    idle();
    // The shadow reports stored results in no fixed order: whichever comes first ends each scan.
    assertEquals(6, events.size());
    for (int i = 0; i < 6; i += 3) {
      Object first = ((Map<?, ?>) events.get(i + 1)).get("data");
      // Each scan reports one device and a one-element list; the scan stops there instead of
      // collecting both meters.
      assertTrue(List.of(device("Meter A", MAC), device("Meter B", "00:11:22:33:44:66")).contains(first));
      assertEquals(Arrays.asList(event("onScanStarted", true), event("onScanning", first),
          event("onScanFinished", List.of(first))), events.subList(i, i + 3));
    }
  }

  @Test
  public void syncSendsRecordThenContextThenEnd() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "Meter A");
    meter.characteristic(GLS, GM, PROPERTY_NOTIFY);
    meter.characteristic(GLS, GMC, PROPERTY_NOTIFY);
    meter.characteristic(GLS, RACP, PROPERTY_INDICATE | PROPERTY_WRITE);
    List<Object> events = dart.listen(EVENT, null);
    assertEquals(true, dart.callMethod(METHOD, "startSync", Map.of("identifer", MAC)).value);
    idle();
    meter.accept();
    // Subscriptions must come in this order: measurement, then context, then access control.
    assertEquals(Arrays.asList(UUID.fromString(GM), UUID.fromString(GMC), UUID.fromString(RACP)), meter.subscriptions);
    // Flags 0x12 mark a concentration (0x02) and a following context (0x10); id bytes 7,0 are
    // little-endian 7, and 0xE7 0x07 is the year 0x07E7 = 2023, then month 5, day 4 and 07:30:00,
    // which gives the creationTime checked below.
    meter.send(GM, new byte[] {0x12, 7, 0, (byte) 0xE7, 0x07, 5, 4, 7, 30, 0, 0x01, (byte) 0xD0, 0x11});
    // Context flags 0x02 carry the meal byte; id 7 ties the context to the record, and meal 2 maps
    // to "餐后".
    meter.send(GMC, new byte[] {0x02, 7, 0, 2});
    // The access-control response to request 1 with result 1; after it the plugin sends end.
    meter.send(RACP, new byte[] {6, 0, 1, 1});
    idle();
    assertEquals(Arrays.asList("GMData", "GMContext", "end"),
        events.stream().map(e -> ((Map<?, ?>) e).get("event")).collect(Collectors.toList()));
    Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) events.get(0)).get("data");
    assertEquals(Arrays.asList(7, "2023-05-04 07:30:00", "5.56", "毛细血管全血", "指尖", true),
        Arrays.asList(record.get("id"), record.get("creationTime"), record.get("glucose"), record.get("typeText"),
            record.get("locationText"), record.get("hasContext")));
    assertEquals("餐后", ((Map<?, ?>) ((Map<?, ?>) events.get(1)).get("data")).get("mealText"));
    // Two writes: the request for all records before any data arrives, then the response bytes
    // written back.
    assertEquals(2, meter.writes.size());
    assertArrayEquals(new byte[] {1, 1}, meter.writes.get(0).bytes);
    assertArrayEquals(new byte[] {6, 0, 1, 1}, meter.writes.get(1).bytes);
  }

  @Test
  public void pairingBondsAndRepliesWithTheDevice() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "Meter A");
    // Lets createBond succeed at once on the shadow device.
    shadowOf(meter.device).setCreatedBond(true);
    List<Object> events = dart.listen(EVENT, null);
    // pairDevice replies synchronously with name and identifer only: no mac and no serial.
    assertEquals(Map.of("name", "Meter A", "identifer", MAC),
        dart.callMethod(METHOD, "pairDevice", Map.of("identifer", MAC)).value);
    shadowOf(BleMeter.adapter()).setBondedDevices(Set.of(meter.device));
    assertEquals(List.of(Map.of("name", "Meter A", "identifer", MAC)),
        dart.callMethod(METHOD, "getBoundDevices", null).value);
    assertEquals(BluetoothDevice.BOND_BONDED, meter.device.getBondState());
    meter.bondState(BluetoothDevice.BOND_BONDED);
    assertEquals(true, dart.callMethod(METHOD, "unBoundDevice", Map.of("identifer", MAC)).value);
    assertEquals(BluetoothDevice.BOND_NONE, meter.device.getBondState());
    assertEquals("removeBond fails: no bond is left", false,
        dart.callMethod(METHOD, "unBoundDevice", Map.of("identifer", MAC)).value);
    // A BOND_NONE broadcast adds no event here, so the list ends with the single pairedSuccess.
    meter.bondState(BluetoothDevice.BOND_NONE);
    assertEquals(List.of(event("pairedSuccess", device("Meter A", MAC))), events);
  }

  @Test
  public void syncWithoutBluetoothLeRepliesFalseAndOneThatCannotConnectOrAskForRecordsEnds() {
    DartExecutor dart = BleMeter.startApp();
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", Map.of("identifer", MAC)));
    BleMeter meter = new BleMeter(MAC, "Meter A");
    meter.characteristic(GLS, GM, PROPERTY_NOTIFY);
    meter.characteristic(GLS, GMC, PROPERTY_NOTIFY);
    // RACP here can only indicate, so the request for records cannot be written; the second sync
    // therefore sends only end.
    meter.characteristic(GLS, RACP, PROPERTY_INDICATE);
    List<Object> events = dart.listen(EVENT, null);
    dart.callMethod(METHOD, "startSync", Map.of("identifer", MAC));
    idle();
    // Dropping the connection attempt yields onConnectFail with the device map.
    meter.drop();
    assertEquals(List.of(event("onConnectFail", device("Meter A", MAC))), events);
    events.clear();
    dart.callMethod(METHOD, "startSync", Map.of("identifer", MAC));
    idle();
    meter.accept();
    // The end event's data is the string "end".
    assertEquals(List.of(event("end", "end")), events);
  }
}
