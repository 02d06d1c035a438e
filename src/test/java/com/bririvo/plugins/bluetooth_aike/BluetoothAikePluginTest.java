/*
 * Robolectric tests for the com.bririvo.plugins Aike plugin and, through otherVersion(), for the
 * com.dorvolia plugin of the same name, each on an engine of its own. They check filtered
 * discovery; a sync that writes the frame with its CRC16 and resends it until the meter answers;
 * the decoding of date-time and serial answers and the forwarding of any other frame; the
 * pairedSuccess broadcast; and that one engine's detach leaves another engine's events working.
 */
package com.bririvo.plugins.bluetooth_aike;

import static com.bririvo.testing.BleMeter.event;
import static com.bririvo.testing.BleMeter.device;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.bririvo.testing.BleMeter.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.bririvo.plugins.ukey.CRCUtil;
import com.bririvo.testing.BleMeter;

import io.flutter.embedding.engine.FlutterEngine;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAikePluginTest {
  static final String METHOD = "com.bririvo.plugins/bluetooth_aike_method";
  static final String EVENT = "com.bririvo.plugins/bluetooth_aike_event";
  static final String MAC = "00:11:22:33:44:01";
  static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
  static final String ACCESS = "0000fff1-0000-1000-8000-00805f9b34fb";

  @Test
  public void discoveryReportsTheMeterWithTheNameAndService() throws Exception {
    DartExecutor dart = BleMeter.startApp();
    new BleMeter(MAC, "AIKE-1").advertise(0x1808);
    new BleMeter("00:11:22:33:44:02", "AIKE-2").advertise(0x1800);
    // AIKE-1 alone passes both filters: AIKE-2 advertises the wrong service and Other lacks the
    // name.
    new BleMeter("00:11:22:33:44:03", "Other").advertise(0x1808);
    List<Object> events = dart.listen(EVENT, null);
    Map<String, Object> args = new HashMap<>();
    args.put("deviceName", "AIKE");
    args.put("uuids", new ArrayList<>(Arrays.asList("1808")));
    assertEquals(true, dart.callMethod(METHOD, "startDiscovery", args).value);
    // The scan, a second later, keeps its own filters.
    dart.callMethod(METHOD, "close", null);
    // Four seconds of clock let the scan reach onScanFinished.
    idleFor(4000);
    Map<String, Object> meter = device("AIKE-1", MAC);
    assertEquals(Arrays.asList(event("onScanStarted", true), event("onScanning", meter),
        event("onScanFinished", Arrays.asList(meter))), events);
  }

  @Test
  public void syncWritesTheFrameWithItsCrcUntilTheMeterAnswersAndForwardsAnswers() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "AIKE-1");
    meter.characteristic(SERVICE, ACCESS, PROPERTY_NOTIFY | PROPERTY_WRITE);
    List<Object> events = dart.listen(EVENT, null);
    // The first startSync goes through withoutBluetoothLe and must reply false; the second is the
    // one that connects.
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", sync(new byte[] {0x55, (byte) 0xAA, 0x45, 0x0D})));
    assertEquals(true, dart.callMethod(METHOD, "startSync", sync(new byte[] {0x55, (byte) 0xAA, 0x45, 0x0D})).value);
    meter.accept();
    idleFor(2000);
    // Within 2 s there is one write: the four bytes plus two CRC bytes, 55aa450d then 90b7.
    assertEquals(Arrays.asList("55aa450d90b7"), written(meter));
    idleFor(5000);
    // By 7 s, with no answer, the same frame has gone out a second time.
    assertEquals(Arrays.asList("55aa450d90b7", "55aa450d90b7"), written(meter));

    // 0x45: yyMMddHHmm in ASCII from byte 4; 0x42: the bytes between the first and last 0x20, as hex.
    meter.send(ACCESS, new byte[] {0x55, (byte) 0xAA, 0x45, 0x20, '2', '4', '0', '6', '1', '5', '1', '2', '3', '0', 0x0D});
    // The date frame above carries "2406151230", read as 24-06-15 12:30 and sent as "2024-06-15
    // 12:30"; in this serial frame the 0x20 bytes sit at indexes 3 and 8, leaving 18 06 01 23,
    // which is sent as "18060123".
    meter.send(ACCESS, new byte[] {0x55, (byte) 0xAA, 0x42, 0x20, 0x18, 0x06, 0x01, 0x23, 0x20, 0x0D});
    // 0x4C is neither 0x45 nor 0x42, so the frame is forwarded whole as onDataReceived.
    byte[] other = {0x55, (byte) 0xAA, 0x4C, 0x01, 0x7F, 0x0D};
    meter.send(ACCESS, other);
    idleFor(10000);
    assertEquals("no rewrite once answered", 2, meter.writes.size());
    Map<String, Object> aike = device("AIKE-1", MAC);
    assertEquals(Arrays.asList(event("onConnectSuccess", aike),
        event("onReceivedDeviceDateTime", Collections.singletonMap("deviceDateTime", "2024-06-15 12:30")),
        event("onReceivedDeviceSN", Collections.singletonMap("deviceSN", "18060123"))), events.subList(0, 3));
    assertEquals("onDataReceived", ((Map<?, ?>) events.get(3)).get("event"));
    assertArrayEquals(other, (byte[]) ((Map<?, ?>) events.get(3)).get("data"));

    assertEquals(true, dart.callMethod(METHOD, "close", null).value);
    // idleFor(0) runs the tasks already queued, which delivers the disconnect event.
    idleFor(0);
    assertEquals(event("onDisConnected", aike), events.get(4));
    // A new sync after close connects again and writes the new frame with its own CRC, 55aa420d
    // then 0920.
    dart.callMethod(METHOD, "startSync", sync(new byte[] {0x55, (byte) 0xAA, 0x42, 0x0D}));
    meter.accept();
    idleFor(2000);
    assertEquals(Arrays.asList("55aa450d90b7", "55aa450d90b7", "55aa420d0920"), written(meter));

    // With no listener the frame still goes out, and the meter's answer stops the rewrites.
    dart.callMethod(METHOD, "close", null);
    dart.cancel(EVENT, null);
    meter.writes.clear();
    // From here on each write gets the 0x4C frame back, so the first write is answered.
    meter.respond(ACCESS, w -> List.of(other));
    dart.callMethod(METHOD, "startSync", sync(new byte[] {0x55, (byte) 0xAA, 0x42, 0x0D}));
    meter.accept();
    idleFor(12000);
    assertEquals(Arrays.asList("55aa420d0920"), written(meter));
  }

  @Test
  public void bondedBroadcastReachesDartAsPairedSuccess() {
    DartExecutor dart = BleMeter.startApp();
    BleMeter meter = new BleMeter(MAC, "AIKE-1");
    List<Object> events = dart.listen(EVENT, null);
    // BOND_BONDING produces no event; only the bonded state does.
    meter.bondState(BluetoothDevice.BOND_BONDING);
    meter.bondState(BluetoothDevice.BOND_BONDED);
    assertEquals(Arrays.asList(event("pairedSuccess", device("AIKE-1", MAC))), events);
  }

  /** The other version of this plugin, com.dorvolia's, on an engine of its own as Flutter would attach it. */
  static FlutterEngine otherVersion() {
    // Called for its setup of the app and Bluetooth; the Dart executor it returns is not used.
    BleMeter.startApp();
    FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    // Adding the plugin attaches it to this engine, as the Flutter tool's registrant would.
    engine.getPlugins().add(new com.dorvolia.plugins.bluetooth_aike.BluetoothAikePlugin());
    return engine;
  }

  @Test
  public void otherVersionDiscoversWithoutAListenerAndScansKeepTheirOwnFilters() throws Exception {
    DartExecutor dart = otherVersion().getDartExecutor();
    new BleMeter(MAC, "AIKE-1").advertise(0x1808);
    new BleMeter("00:11:22:33:44:02", "AIKE-2").advertise(0x1800);
    new BleMeter("00:11:22:33:44:03", "Other").advertise(0x1808);
    Map<String, Object> args = new HashMap<>();
    args.put("deviceName", "AIKE");
    args.put("uuids", new ArrayList<>(List.of("1808")));
    // A discovery with no listener yet must not fail; its events are simply not collected.
    dart.callMethod(METHOD, "startDiscovery", args);
    idleFor(4000);
    List<Object> events = dart.listen(EVENT, null);
    // This second discovery, now with a listener, is followed at once by close, and it still
    // produces the full filtered scan.
    dart.callMethod(METHOD, "startDiscovery", args);
    dart.callMethod(METHOD, "close", null);
    idleFor(4000);
    Map<String, Object> meter = device("AIKE-1", MAC);
    assertEquals(List.of(event("onScanStarted", true), event("onScanning", meter), event("onScanFinished", List.of(meter))),
        events);
  }

  @Test
  public void otherVersionSyncsWithoutAListenerAndWritesTheBytesWithOneCrc() {
    DartExecutor dart = otherVersion().getDartExecutor();
    BleMeter meter = new BleMeter(MAC, "AIKE-1");
    meter.characteristic(SERVICE, ACCESS, PROPERTY_NOTIFY | PROPERTY_WRITE);
    // Every write is answered, so exactly one frame should go out.
    meter.respond(ACCESS, w -> List.of(new byte[] {0x55, (byte) 0xAA, 0x4C, 0x0D}));
    Map<String, Object> args = sync(new byte[] {0x55, (byte) 0xAA, 0x45, 0x0D});
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", args));
    assertEquals(true, dart.callMethod(METHOD, "startSync", args).value);
    meter.accept();
    idleFor(12000);
    assertEquals("the answer stops the rewrites", 1, meter.writes.size());
    // The written frame is concatCrc16 of the original four bytes, so the CRC is added once and
    // not to a frame that already carries one.
    assertArrayEquals(CRCUtil.concatCrc16(new byte[] {0x55, (byte) 0xAA, 0x45, 0x0D}), meter.writes.get(0).bytes);
  }

  @Test
  public void otherVersionDetachReleasesTheBondReceiverAndLeavesAnotherEnginesEvents() {
    FlutterEngine first = otherVersion();
    FlutterEngine second = otherVersion();
    BleMeter meter = new BleMeter(MAC, "AIKE-1");
    List<Object> firstEvents = first.getDartExecutor().listen(EVENT, null);
    // Destroying the first engine detaches its plugin, which must release its bond receiver and
    // its sink.
    first.destroy();
    List<Object> secondEvents = second.getDartExecutor().listen(EVENT, null);
    meter.bondState(BluetoothDevice.BOND_BONDED);
    // The first listener gets nothing once its engine is gone, while the second engine still gets
    // pairedSuccess.
    assertEquals(List.of(), firstEvents);
    assertEquals(List.of(event("pairedSuccess", device("AIKE-1", MAC))), secondEvents);
  }

  /**
   * Builds the startSync arguments under the keys the plugin reads, with the meter's address as
   * identifer.
   */
  private static Map<String, Object> sync(byte[] writeBytes) {
    Map<String, Object> args = new HashMap<>();
    args.put("identifer", MAC);
    args.put("serviceUUID", SERVICE);
    args.put("accessUUID", ACCESS);
    args.put("writeBytes", writeBytes);
    return args;
  }

  private static List<String> written(BleMeter meter) {
    List<String> hex = new ArrayList<>();
    for (BleMeter.Write w : meter.writes) {
      // Every write must target the access characteristic; a write anywhere else fails the test.
      assertEquals(ACCESS, w.characteristic.toString());
      StringBuilder s = new StringBuilder();
      // %02x on a byte prints it as unsigned two-digit hex, so (byte) 0xAA gives "aa" and not a
      // negative number.
      for (byte b : w.bytes) s.append(String.format("%02x", b));
      hex.add(s.toString());
    }
    return hex;
  }
}
