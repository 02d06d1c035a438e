/*
 * Robolectric tests that drive the com.bririvo.com Aike plugin through its method channel from a
 * simulated Dart side and collect what its event channel emits. BleMeter advertises, connects and
 * answers like a meter, and idleFor advances the clock so that scans and writes finish. The tests
 * pin this version's behaviour: a scan ends with a single device or null rather than a list, and
 * sync writes the given bytes without adding a CRC.
 */
package com.bririvo.com.bluetooth_aike;

import static com.bririvo.testing.BleMeter.event;
import static com.bririvo.testing.BleMeter.device;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.bririvo.testing.BleMeter.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririvo.testing.BleMeter;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAikePluginTest {
  static final String METHOD = "plugins.bririvo.com/bluetooth_aike_method";
  static final String EVENT = "plugins.bririvo.com/bluetooth_aike_event";
  static final String MAC = "00:11:22:33:44:01";
  static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
  static final String ACCESS = "0000fff1-0000-1000-8000-00805f9b34fb";

  @Test
  public void scanFinishedReportsOnlyTheFirstDeviceOrNull() throws Exception {
    DartExecutor dart = BleMeter.startApp();
    new BleMeter(MAC, "AIKE-1").advertise(0x1808);
    new BleMeter("00:11:22:33:44:02", "AIKE-2").advertise(0x1808);
    List<Object> events = dart.listen(EVENT, null);
    assertEquals(true, dart.callMethod(METHOD, "startDiscovery", Collections.singletonMap("deviceName", "AIKE")).value);
    idleFor(4000);
    // Only two events: this version sends no onScanning for each device, just the start and the
    // finish.
    assertEquals(2, events.size());
    assertEquals(event("onScanStarted", true), events.get(0));
    // The shadow scanner hands its results over in no set order: either meter may come first.
    Object first = ((Map<?, ?>) events.get(1)).get("data");
    assertEquals("onScanFinished", ((Map<?, ?>) events.get(1)).get("event"));
    assertTrue(String.valueOf(first), first.equals(device("AIKE-1", MAC)) || first.equals(device("AIKE-2", "00:11:22:33:44:02")));

    // Neither advertised name matches "U-KEY", so the second finish carries null.
    assertEquals(true, dart.callMethod(METHOD, "retryDiscovery", Collections.singletonMap("deviceName", "U-KEY")).value);
    idleFor(4000);
    assertEquals(Arrays.asList(event("onScanStarted", true), event("onScanFinished", null)), events.subList(2, 4));

    // A short service UUID; the scan keeps its own filter when another call comes within the second.
    dart.callMethod(METHOD, "startDiscovery", Collections.singletonMap("uuids", new ArrayList<>(List.of("1800"))));
    // The 1800 filter matches neither meter, since both advertise 1808, so this scan also finishes
    // with null even though close follows at once.
    dart.callMethod(METHOD, "close", null);
    idleFor(4000);
    assertEquals(Arrays.asList(event("onScanStarted", true), event("onScanFinished", null)), events.subList(4, 6));
  }

  @Test
  public void syncWritesTheBytesAsGivenAndForwardsTheAnswerAsOnDataRecived() throws Exception {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "AIKE-1");
    meter.characteristic(SERVICE, ACCESS, PROPERTY_NOTIFY | PROPERTY_WRITE);
    meter.advertise(0x1808);
    byte[] answer = {0x5A, 0x01, 0x10, 0x20};
    // Each write makes the meter notify the four answer bytes once.
    meter.respond(ACCESS, w -> Collections.singletonList(answer));
    List<Object> events = dart.listen(EVENT, null);
    Map<String, Object> args = new HashMap<>();
    args.put("identifer", MAC);
    args.put("serviceUUID", SERVICE);
    args.put("accessUUID", ACCESS);
    args.put("writeBytes", new byte[] {0x5A, 0x01});
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", args));
    assertEquals(true, dart.callMethod(METHOD, "startSync", args).value);
    // accept lets the pending connection succeed; startSync has already replied true before this
    // point.
    meter.accept();
    idleFor(12000);
    assertEquals("one write: the answer stops the rewrites", 1, meter.writes.size());
    // The bytes go out as given, with no CRC appended, unlike the com.bririvo.plugins Aike
    // plugin's 55aa450d90b7.
    assertArrayEquals(new byte[] {0x5A, 0x01}, meter.writes.get(0).bytes);
    assertEquals(event("onConnectSuccess", device("AIKE-1", MAC)), events.get(0));
    assertEquals(2, events.size());
    // This version names its data event "onDataRecived".
    assertEquals("onDataRecived", ((Map<?, ?>) events.get(1)).get("event"));
    assertArrayEquals(answer, (byte[]) ((Map<?, ?>) events.get(1)).get("data"));

    // With no listener, the meter still gets the bytes.
    dart.callMethod(METHOD, "close", null);
    // With the stream cancelled there is no sink, so what follows checks that connecting and
    // writing do not depend on one.
    dart.cancel(EVENT, null);
    meter.writes.clear();
    dart.callMethod(METHOD, "startSync", args);
    meter.accept();
    idleFor(2000);
    assertEquals(1, meter.writes.size());
  }
}
