/*
 * Checks the two glucose-profile parsers against hand-built records. Each test packs byte values
 * into a Data with the data helper and parses them with GlucoseMeasurementParser or
 * GlucoseMeasurementContextParser. It then compares the result's toString with a whole expected
 * JSON string. The expected keys come in alphabetical order, and some fields are left out, such as
 * glucose for a NaN reading. A change to field order, presence rules or display texts therefore
 * shows up as a string mismatch.
 */
package com.bririvo.plugins.bluetooth_roche;

import static org.junit.Assert.assertEquals;

import no.nordicsemi.android.ble.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth Glucose Profile records as both glucose-profile plugins parse them. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseParsersTest {
  /**
   * Narrows each int to its low eight bits, so bytes from 0x80 to 0xFF can be written unsigned;
   * for example, 0xE7 becomes the byte -25.
   */
  private static Data data(int... bytes) {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
    return new Data(b);
  }

  /**
   * Covers both concentration units, and both readings are expected with two decimals: 5.56 for
   * the first record and 5.50 for the second.
   */
  @Test
  public void measurements() {
    // Time offset -30 min across midnight, 0.001 kg/L, type 2 at location 1, status bits 0 and 11.
    assertEquals("{\"creationTime\":\"2022-12-31 23:40:05\",\"glucose\":\"5.56\",\"hasContext\":false,\"id\":258,"
            + "\"location\":1,\"locationText\":\"指尖\",\"status\":2049,\"statusText\":\"电池电量低传感器时间故障\","
            + "\"type\":2,\"typeText\":\"毛细血浆\"}",
        GlucoseMeasurementParser.parse(data(0x0B, 0x02, 0x01, 0xE7, 0x07, 1, 1, 0, 10, 5, 0xE2, 0xFF,
            0x01, 0xD0, 0x12, 0x01, 0x08)).toString());
    // No offset, 0.0055 mol/L, reserved type 0 at location 15, no status, context follows.
    assertEquals("{\"creationTime\":\"2023-03-15 08:30:00\",\"glucose\":\"5.50\",\"hasContext\":true,\"id\":3,"
            + "\"location\":15,\"locationText\":\"无效数据\",\"status\":0,\"type\":0,\"typeText\":\"保留供将来使用(0)\"}",
        GlucoseMeasurementParser.parse(data(0x16, 3, 0, 0xE7, 0x07, 3, 15, 8, 30, 0, 0x37, 0xC0, 0xF0)).toString());
    // The special value NaN: no glucose.
    assertEquals("{\"creationTime\":\"2023-03-15 08:30:00\",\"hasContext\":false,\"id\":4,\"location\":1,"
            + "\"locationText\":\"指尖\",\"status\":0,\"type\":1,\"typeText\":\"毛细血管全血\"}",
        GlucoseMeasurementParser.parse(data(0x02, 4, 0, 0xE7, 0x07, 3, 15, 8, 30, 0, 0xFF, 0x07, 0x11)).toString());
  }

  /**
   * Unlike the text keys, exerciseDuration, exerciseIntensity and meal stay in the output. They
   * are expected as 0 in the second record, and the exercise pair as 0 in the third.
   */
  @Test
  public void contexts() {
    // Every field, medication in kg, extended flags byte skipped; tester 1 (low nibble), health 5.
    assertEquals("{\"carbohydrate\":\"12.50\",\"carbohydrateType\":\"早餐\",\"exerciseDuration\":3600,"
            + "\"exerciseIntensity\":50,\"hbA1c\":\"6.50\",\"health\":\"没有健康问题\",\"id\":5,\"meal\":2,"
            + "\"mealText\":\"餐后\",\"medication\":\"快速胰岛素\",\"medicationQuantity\":\"1.50\","
            + "\"medicationUnit\":\"kg\",\"tester\":\"自己\"}",
        GlucoseMeasurementContextParser.parse(data(0xDF, 5, 0, 0, 1, 0x7D, 0xF0, 2, 0x51, 0x10, 0x0E, 50,
            1, 0x0F, 0xF0, 0x41, 0xF0)).toString());
    // Medication alone, in litres.
    assertEquals("{\"exerciseDuration\":0,\"exerciseIntensity\":0,\"id\":6,\"meal\":0,\"medication\":\"长效胰岛素\","
            + "\"medicationQuantity\":\"2.25\",\"medicationUnit\":\"l\"}",
        GlucoseMeasurementContextParser.parse(data(0x30, 6, 0, 4, 0xE1, 0xE0)).toString());
    // Carbohydrate NaN (no amount), meal 4: casual.
    assertEquals("{\"carbohydrateType\":\"早餐\",\"exerciseDuration\":0,\"exerciseIntensity\":0,\"id\":7,\"meal\":4,"
            + "\"mealText\":\"小吃饮料等\"}",
        GlucoseMeasurementContextParser.parse(data(0x03, 7, 0, 1, 0xFF, 0x07, 4)).toString());
  }
}
