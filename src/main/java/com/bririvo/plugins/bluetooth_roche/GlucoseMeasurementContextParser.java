package com.bririvo.plugins.bluetooth_roche;

import java.math.BigDecimal;

import no.nordicsemi.android.ble.data.Data;

/**
 * <p>
 * 血糖测量上下文解析类：
 * Class used to parse the Glucose Measurement Context Characteristic data.
 * </p>
 * <p>
 * 标志字段告诉我们应该从数据字段中提取哪些信息。
 * The flag field tells us what information we should extract from the
 * data fields.
 * </p>
 */
public class GlucoseMeasurementContextParser {
    // UNIT
    // Kilogram 千克
    private static final int UNIT_kg = 0x00;
    // Liter 升
    private static final int UNIT_l = 0x01;

    /**
     * Codes outside 1-7 keep their number in the text, so different unknown codes stay
     * distinguishable.
     */
    private static String getCarbohydrate(final int carbohydrate) {
        switch (carbohydrate) {
            // Breakfast 早餐
            case 1:
                return "早餐";
            // Lunch 午餐
            case 2:
                return "午餐";
            // Dinner 晚餐
            case 3:
                return "晚餐";
            // Snack 小食点心
            case 4:
                return "小食点心";
            // Drink 饮料
            case 5:
                return "饮料";
            // Supper 夜宵
            case 6:
                return "夜宵";
            // Brunch 早午餐
            case 7:
                return "早午餐";
            // Reserved for future use
            default:
                return "保留供将来使用(" + carbohydrate + ")";
        }
    }

    private static String getMeal(final int meal) {
        switch (meal) {
            // Preprandial (before meal) 餐前
            case 1:
                return "餐前";
            // Postprandial (after meal) 餐后
            case 2:
                return "餐后";
            // Fasting 空腹
            case 3:
                return "空腹";
            // Casual (snacks, drinks, etc.) 小吃饮料等
            case 4:
                return "小吃饮料等";
            // Bedtime 就寝时间
            case 5:
                return "就寝时间";
            // Not measured/unavailable 未测量/不可用
            default:
                return "未测量/不可用";
        }
    }

    /**
     * The argument is a 4-bit value (0-15). 0 and 5-14 fall to the reserved text.
     */
    private static String getTester(final int tester) {
        switch (tester) {
            // Self 自己
            case 1:
                return "自己";
            // Health Care Professional 医疗保健专业人员
            case 2:
                return "医疗保健专业人员";
            // Lab test 试验
            case 3:
                return "试验";
            // 非正式 (小吃饮料等)
            case 4:
                return "非正式 (小吃饮料等)";
            // Tester value not available 测试仪值不可用
            case 15:
                return "测试仪值不可用";
            // Reserved for future use
            default:
                return "保留供将来使用(" + tester + ")";
        }
    }

    /**
     * Same 4-bit range as the tester. 0 and 6-14 fall to the reserved text.
     */
    private static String getHealth(final int status) {
        switch (status) {
            // Minor health issues 轻微健康问题
            case 1:
                return "轻微健康问题";
            // Major health issues 主要健康问题
            case 2:
                return "主要健康问题";
            // During menses 经期
            case 3:
                return "经期";
            // Stress 压力
            case 4:
                return "压力";
            // No health issues 没有健康问题
            case 5:
                return "没有健康问题";
            // No Health Issues Reported 没有健康价值
            case 15:
                return "没有健康价值";
            // Reserved for future use
            default:
                return "保留供将来使用(" + status + ")";
        }
    }

    private static String getMedicationId(final int medicationId) {
        // Rapid acting insulin 快速胰岛素
        switch (medicationId) {
            case 1:
                return "快速胰岛素";
            // Short acting insulin 短效胰岛素
            case 2:
                return "短效胰岛素";
            // Intermediate acting insulin 中效胰岛素
            case 3:
                return "中效胰岛素";
            // Long acting insulin 长效胰岛素
            case 4:
                return "长效胰岛素";
            // Pre-mixed insulin 预混胰岛素
            case 5:
                return "预混胰岛素";
            // Reserved for future use
            default:
                return "保留供将来使用(" + medicationId + ")";
        }
    }

    /**
     * Parses the incoming Glucose Measurement Context characteristic data.
     *
     * @param data Glucose Measurement Context data
     * @return GlucoseMeasurementContext containing the parsed fields
     */
    public static GlucoseMeasurementContext parse(final Data data) {
        final GlucoseMeasurementContext measurementContext = new GlucoseMeasurementContext();

        // Read flags
        final int flags = data.getIntValue(Data.FORMAT_UINT8, 0);

        final boolean carbohydratePresent = (flags & 0x01) > 0; // bit0
        final boolean mealPresent = (flags & 0x02) > 0; // bit1
        final boolean testerPresent = (flags & 0x04) > 0; // bit2
        final boolean exercisePresent = (flags & 0x08) > 0; // bit3
        final boolean medicationPresent = (flags & 0x10) > 0; // bit4
        // Bit 5 picks the medication unit, kilograms or litres. It is read even when no medication
        // field is present.
        final int medicationQuantityAndUnit = (flags & 0x20) > 0 ? UNIT_l : UNIT_kg; // bit5 千克(kg)00 / 升(l)01
        final boolean hbA1cPresent = (flags & 0x40) > 0; // bit6
        final boolean extendedFlagsPresent = (flags & 0x80) > 0; // bit7

        // read Sequence Number
        // 血糖测量序列号
        int id = data.getIntValue(Data.FORMAT_UINT16, 1);
        // The header is flags (1 byte) plus sequence number (2 bytes), which makes 3. When bit 7
        // is set, the extended flags byte sits at byte 3 and is skipped, so the data starts at 4.
        int offset = extendedFlagsPresent ? 4 : 3;

        measurementContext.setId(id);
        // Fields follow in flag-bit order and each one advances offset by its size. Reordering
        // these blocks or changing a size shifts every later field.
        if (carbohydratePresent) {
            // extract Carbohydrate ID and Carbohydrate Value 提取碳水化合物 ID 和碳水化合物值
            final int carbohydrateId = data.getIntValue(Data.FORMAT_UINT8, offset);
            final float carbohydrate = data.getFloatValue(Data.FORMAT_SFLOAT, offset + 1);

            measurementContext.setCarbohydrateType(getCarbohydrate(carbohydrateId));
            // BigDecimal(float) takes the float's exact binary value, and HALF_UP to two places
            // gives a fixed form, e.g. 12.5f -> "12.50".
            // A special SFLOAT value (NaN, NRes, infinity) carries no amount and leaves it unset.
            if (!Float.isNaN(carbohydrate) && !Float.isInfinite(carbohydrate)) {
                measurementContext.setCarbohydrate(new BigDecimal(carbohydrate).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }

            // 1-byte ID plus 2-byte SFLOAT.
            offset += 3;
        }

        if (mealPresent) {
            final int meal = data.getIntValue(Data.FORMAT_UINT8, offset);

            measurementContext.setMeal(meal);
            measurementContext.setMealText(getMeal(meal));

            offset += 1;
        }

        if (testerPresent) {
            final int testerHealth = data.getIntValue(Data.FORMAT_UINT8, offset);
            // The low nibble is the tester and the high nibble is the health status, e.g. 0x51
            // gives tester 1 and health 5.
            final int tester = testerHealth & 0x0F;
            final int health = (testerHealth & 0xF0) >> 4;

            measurementContext.setTester(getTester(tester));
            measurementContext.setHealth(getHealth(health));

            offset += 1;
        }

        if (exercisePresent) {
            // extract Exercise Duration and Exercise Intensity 提取锻炼持续时间和锻炼强度
            final int duration = data.getIntValue(Data.FORMAT_UINT16, offset);
            // Intensity sits after the 2-byte duration.
            final int intensity = data.getIntValue(Data.FORMAT_UINT8, offset + 2);

            measurementContext.setExerciseDuration(duration);
            measurementContext.setExerciseIntensity(intensity);

            // 2-byte duration plus 1-byte intensity.
            offset += 3;
        }

        if (medicationPresent) {
            final int medicationId = data.getIntValue(Data.FORMAT_UINT8, offset);
            final float medicationQuantity = data.getFloatValue(Data.FORMAT_SFLOAT, offset + 1);

            measurementContext.setMedication(getMedicationId(medicationId));
            if (!Float.isNaN(medicationQuantity) && !Float.isInfinite(medicationQuantity)) {
                measurementContext.setMedicationQuantity(new BigDecimal(medicationQuantity).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }
            // The unit comes from flag bit 5, not from this field.
            measurementContext.setMedicationUnit(medicationQuantityAndUnit == UNIT_kg ? "kg" : "l");

            offset += 3;
        }

        // This is the last optional field, so offset is not advanced after it.
        if (hbA1cPresent) {
            final float hbA1c = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            if (!Float.isNaN(hbA1c) && !Float.isInfinite(hbA1c)) {
                measurementContext.setHbA1c(new BigDecimal(hbA1c).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
        return measurementContext;
    }
}
