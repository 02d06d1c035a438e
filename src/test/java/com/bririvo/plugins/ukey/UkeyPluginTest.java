/*
 * Exercises the U-KEY plugin through its method and event channels against a BleMeter that answers
 * each written command with canned frames. Most tests call sync, which fills answers with default
 * replies, makes the meter answer from that map and calls startSync. The tests then move the main
 * looper clock with idleFor and compare what the plugin wrote, via written and writes, and the
 * events Dart got. Frames carry a CRC from CRCUtil, and answers are looked up by the hex of a
 * write without its last two bytes. A test therefore changes the exchange by putting entries in
 * answers before calling sync.
 */
package com.bririvo.plugins.ukey;

import static com.bririvo.testing.BleMeter.event;
import static com.bririvo.testing.BleMeter.idle;
import static com.bririvo.testing.BleMeter.idleFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.bririvo.testing.BleMeter;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
public class UkeyPluginTest {
  static final String METHOD = "com.bririvo.plugins/ukey-method";
  static final String EVENT = "com.bririvo.plugins/ukey-event";
  static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
  static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
  static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
  static final String MAC = "00:11:22:33:44:55";
  /**
   * The same map BleMeter.device builds for this name and MAC, in the form the events carry it.
   */
  static final Map<String, Object> DEVICE = Map.of("name", "U-KEY 01", "mac", MAC, "identifer", MAC);

  // The meter's frames, each ending with its CRC.
  static final byte[] K = frame("AA4B" + "30303030" + "50");
  /**
   * ascii spells text as hex digit pairs for frame, so "0001V" adds five bytes between the frame
   * type and the CRC.
   */
  static final byte[] L = frame("AA4C" + ascii("0001V"));
  static final byte[] M1 = frame("AA4D31" + ascii("002V1.0.0 "));
  static final byte[] M3 = frame("AA4D33" + ascii("00000SN12345678"));
  // Records: sequence, reading, hour minute month day year, meal, total.
  static final byte[] REC1 = frame("AA4E" + ascii("0010100") + "081E010F18" + ascii("A002"));
  /**
   * REC2 is 20 bytes long: 2 of type, 7 + 5 + 4 of payload and 2 of CRC. Index 19, flipped by the
   * CRC tests, is therefore the CRC's low byte.
   */
  static final byte[] REC2 = frame("AA4E" + ascii("002HHHH") + "0905010F18" + ascii("B002"));

  /**
   * JUnit makes a fresh instance for each test, so each test gets its own app, its own meter and
   * its own answers, and events collects, in order, everything the plugin sends on the event
   * channel.
   */
  DartExecutor dart = BleMeter.startApp();
  List<Object> events = dart.listen(EVENT, null);
  BleMeter meter = new BleMeter(MAC, "U-KEY 01");
  Map<String, List<byte[]>> answers = new HashMap<>();

  {
    // Declared before any test body so accept can offer both; only NOTIFY, being a notifying
    // characteristic, gets the 0x2902 descriptor.
    meter.characteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    meter.characteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
  }

  @Test
  public void discoveryReportsUKeyDevicesOnly() throws Exception {
    meter.advertise(0x1800);
    // A second advertiser under another name checks that the scan reports the U-KEY only.
    new BleMeter("00:11:22:33:44:66", "Other").advertise(0x1800);
    DartExecutor.Reply reply = dart.callMethod(METHOD, "startDiscovery", Collections.singletonMap("isAutoConnect", false));
    // The two steps add four seconds to the looper clock, enough here for the scan to end and for
    // onScanFinished to carry the one device found.
    idleFor(1000);
    idleFor(3000);
    assertEquals(true, reply.value);
    assertEquals(List.of(event("onScanStarted", true), event("onScanning", DEVICE),
        event("onScanFinished", List.of(DEVICE))), events);
  }

  @Test
  public void discoveryWithAutoConnectConnectsToTheUKeyFound() throws Exception {
    meter.advertise(0x1800);
    dart.callMethod(METHOD, "startDiscovery", Collections.singletonMap("isAutoConnect", true));
    idleFor(1000);
    meter.accept();
    idleFor(200);
    // With auto-connect, the plugin connects and starts the exchange on its own, so the only write
    // so far is the first command, AA4B.
    assertEquals(writes("AA4B"), written());
    assertEquals(List.of(event("onScanStarted", true), event("onScanning", DEVICE), event("onConnectSuccess", DEVICE)),
        events.subList(0, 3));
  }

  @Test
  public void syncDeliversEveryRecordReRequestingOneThatFailsItsCrc() {
    byte[] bad = REC2.clone();
    // Flips a bit of the CRC's low byte, so the second record fails its check while its content
    // stays that of REC2.
    bad[19] ^= 1;
    // The first record command is answered with both records at once. The bad one makes the plugin
    // ask again with AA60 and the record's sequence, "002" in ASCII.
    answers.put("AA4E313030", List.of(REC1, bad));
    answers.put("AA60303032", List.of(REC2));
    sync("002");
    idleFor(5000);
    assertEquals(writes("AA4B", "AA4C303030313030", "AA4D31", "AA4D32", "AA4D33", "AA4E313030", "AA60303032", "AA50"),
        written());
    // The device time and count come from the AA4D32 answer that sync builds, and the serial
    // number comes from M3. The re-requested record is delivered once, after the first record.
    assertEquals(List.of(event("onConnectSuccess", DEVICE), event("onReceivedCharge", (byte) 0x50),
        event("onReceivedDeviceDateTime", Map.of("deviceDateTime", "2024-01-15 08:30:00", "count", "002")),
        event("onReceivedDeviceSN", Map.of("deviceSN", "SN12345678")),
        event("onDataReceived", Map.of("creationTime", "2024-01-15 08:30:00", "glucose", "5.6", "meal", 2, "seq", 1, "total", 2)),
        event("onDataReceived", Map.of("creationTime", "2024-01-15 09:05:00", "glucose", "33.3", "meal", 1, "seq", 2, "total", 2))),
        events);
    // When the meter drops the link, Dart gets onDisConnected, and a sync that succeeded sends no
    // log broadcast.
    meter.drop();
    assertEquals(event("onDisConnected", ""), events.get(events.size() - 1));
    assertEquals(0, logBroadcasts().size());
  }

  @Test
  public void reRequestedRecordAnsweredWithAFrameOfType60IsDelivered() {
    byte[] bad = REC2.clone();
    bad[19] ^= 1;
    answers.put("AA4E313030", List.of(REC1, bad));
    // The re-request is answered with the same record, framed as type AA60 instead of AA4E.
    answers.put("AA60303032", List.of(frame("AA60" + ascii("002HHHH") + "0905010F18" + ascii("B002"))));
    sync("002");
    idleFor(5000);
    assertEquals(writes("AA4B", "AA4C303030313030", "AA4D31", "AA4D32", "AA4D33", "AA4E313030", "AA60303032", "AA50"),
        written());
    assertEquals(event("onDataReceived", Map.of("creationTime", "2024-01-15 09:05:00", "glucose", "33.3", "meal", 1, "seq", 2, "total", 2)),
        events.get(events.size() - 1));
  }

  @Test
  public void syncAfterOneThatEndedInAnErrorRunsTheWholeExchange() {
    // A short AA4C answer makes the plugin report an error and stop the exchange.
    answers.put("AA4C303030313030", List.of(frame("AA4C31")));
    sync("002");
    idleFor(5000);
    assertEquals(event("onError", "请检查血糖仪是否开机以及与UKEY连接是否正确"), events.get(events.size() - 1));
    dart.callMethod(METHOD, "close", null);
    idle();
    // Close, then clear writes, events and answers, so the second sync gets the default answers
    // and the expectations count only its own exchange.
    meter.writes.clear();
    events.clear();
    answers.clear();
    answers.put("AA4E313030", List.of(REC1, REC2));
    sync("002");
    idleFor(5000);
    // The rerun writes the full command list again, without AA60, since both records pass their
    // check.
    assertEquals(writes("AA4B", "AA4C303030313030", "AA4D31", "AA4D32", "AA4D33", "AA4E313030", "AA50"), written());
    assertEquals(2, events.stream().filter(e -> "onDataReceived".equals(((Map<?, ?>) e).get("event"))).count());
  }

  @Test
  public void syncWithoutBluetoothLeRepliesFalse() {
    assertEquals(false, BleMeter.withoutBluetoothLe(dart, METHOD, "startSync", Map.of("identifer", MAC)));
  }

  @Test
  public void meterWithoutRecordsIsShutDownWithAnError() {
    sync("000");
    idleFor(5000);
    // A count of 000 in the AA4D32 answer ends the exchange there: no AA4D33 or record command is
    // written, only the AA50 shutdown.
    assertEquals(writes("AA4B", "AA4C303030313030", "AA4D31", "AA4D32", "AA50"), written());
    assertEquals(event("onError", "血糖仪中无血糖数据，请插入试纸测试血糖后在尝试！"), events.get(events.size() - 1));
  }

  @Test
  public void silentMeterGetsEachCommandFiveTimesThenErrorShutdownAndLogBroadcast() {
    // An empty answer list leaves the meter silent after AA4C.
    answers.put("AA4C303030313030", List.of());
    sync("002");
    // After 180,400 ms of silence only one AA4C has been written; 200 ms more brings the third
    // write, the first repeat.
    idleFor(400);
    idleFor(180_000);
    assertEquals(writes("AA4B", "AA4C303030313030"), written());
    idleFor(200);
    assertEquals(3, meter.writes.size());
    // Four more waits of the same length plus margin cover the remaining repeats: five AA4C writes
    // in all, then the AA50 shutdown and the error.
    idleFor(4 * 180_200 + 200_000);
    assertEquals(writes("AA4B", "AA4C303030313030", "AA4C303030313030", "AA4C303030313030",
        "AA4C303030313030", "AA4C303030313030", "AA50"), written());
    assertEquals(event("onError", "UKEY多次尝试与血糖仪通信失败，请检查连接！"), events.get(events.size() - 1));
    meter.drop();
    assertEquals(event("onDisConnected", ""), events.get(events.size() - 1));
    // The single log broadcast lists every command sent, one per line, together with the hex of
    // the one answer received.
    assertEquals(List.of("AA4B\n" + hex(K) + "\n" + "AA4c303030313030\n".repeat(5) + "AA50\n"), logBroadcasts());
  }

  @Test
  public void closeAndDestoryDisconnectAndAclDisconnectReachesDart() {
    // Each round starts a new sync so there is a link to close; events is cleared after startSync
    // so that only the disconnect remains.
    for (String method : List.of("close", "destory")) {
      sync("002");
      events.clear();
      assertEquals(true, dart.callMethod(METHOD, method, null).value);
      idle();
      assertEquals(List.of(event("onDisConnected", "")), events);
    }
    events.clear();
    // A system ACL disconnect broadcast with no device extra also reaches Dart, with a message as
    // its data.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    idle();
    assertEquals(List.of(event("onDisConnected", "蓝牙连接已断开")), events);
  }

  /** Dart starts a sync with a meter that answers each command (answers first) and holds `count` records. */
  void sync(String count) {
    // putIfAbsent keeps any answer a test set first. AA50 and the record commands have no default
    // and get silence unless a test sets them.
    answers.putIfAbsent("AA4B", List.of(K));
    answers.putIfAbsent("AA4C303030313030", List.of(L));
    answers.putIfAbsent("AA4D31", List.of(M1));
    answers.putIfAbsent("AA4D32", List.of(frame("AA4D32" + ascii("240115083000" + count))));
    answers.putIfAbsent("AA4D33", List.of(M3));
    // Strips the two CRC bytes, then turns hex's spaced lowercase form into the key form; for
    // example, the write aa 4b plus its CRC becomes AA4B.
    meter.respond(NOTIFY, w -> answers.getOrDefault(hex(Arrays.copyOf(w.bytes, w.bytes.length - 2))
        .replace(" ", "").toUpperCase(), List.of()));
    // startSync must reply true before any link exists. After a second on the clock, the meter
    // accepts the connectGatt the plugin made.
    assertEquals(true, dart.callMethod(METHOD, "startSync", Map.of("identifer", MAC)).value);
    idleFor(1000);
    meter.accept();
  }

  List<String> written() {
    List<String> out = new ArrayList<>();
    for (BleMeter.Write w : meter.writes) {
      // The plugin must send every command on the WRITE characteristic.
      assertEquals(WRITE, w.characteristic.toString());
      out.add(hex(w.bytes));
    }
    return out;
  }

  static List<String> writes(String... commands) {
    List<String> out = new ArrayList<>();
    // Frames each command with its CRC, so expectations are written without it.
    for (String c : commands) out.add(hex(frame(c)));
    return out;
  }

  static List<String> logBroadcasts() {
    List<String> logs = new ArrayList<>();
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      // Only broadcasts with the plugin's log action count; their text is in the ukey_logs extra.
      if ("com.bririvo.ukey_logs".equals(i.getAction())) logs.add(i.getStringExtra("ukey_logs"));
    }
    return logs;
  }

  /** The bytes of the hex digits followed by their CRC, high byte first. */
  static byte[] frame(String hexDigits) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads two hex digits per byte; an odd-length string throws from substring.
    for (int i = 0; i < hexDigits.length(); i += 2) out.write(Integer.parseInt(hexDigits.substring(i, i + 2), 16));
    int crc = CRCUtil.do_crc(out.toByteArray());
    // The CRC follows the payload, high byte first, so 0x1234 is written as 12 then 34.
    out.write(crc >> 8);
    out.write(crc & 0xFF);
    return out.toByteArray();
  }

  static String ascii(String text) {
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.US_ASCII)) sb.append(String.format("%02X", b));
    return sb.toString();
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // Produces lowercase bytes with one space between them, as in "aa 4b"; both the responder's
    // lookup and the expectations rely on this form.
    for (byte b : bytes) sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", b));
    return sb.toString();
  }
}
