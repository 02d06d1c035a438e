package com.bririvo.plugins.bluetooth_roche;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import no.nordicsemi.android.ble.common.callback.DateTimeDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * <p>
 * 血糖仪数据解析类 <br/>
 * Class used to parse the Glucose Measurement Characteristic data.
 * </p>
 * <p>
 * 每次通过通知响应发送血糖测量数据时，标志字段告诉我们应该从血糖数据字段中提取哪些信息。
 * Every time the meter sends glucose measurement data through a notification
 * the flag field tells us what information we should extract from the
 * glucose data fields.
 * </p>
 */
public class GlucoseMeasurementParser {
    // 单位
    // kg/l
    private static final int UNIT_kgpl = 0x00;
    // mol/l
    private static final int UNIT_molpl = 0x01;

    // 状态注释
    // Device battery low 设备电池电量低
    private static final int STATUS_DEVICE_BATTERY_LOW = 0x00000001;
    // Sensor Malfunction or faulting at time of sampling
    // 传感器故障或故障
    private static final int STATUS_SENSOR_MALFUNCTION = 0x00000002;
    // Sample size for blood or control solution insufficient at time of sampling
    // 样品不足
    private static final int STATUS_SAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT = 0x00000004;
    // Strip insertion error 插入错误
    private static final int STATUS_STRIP_INSERTION_ERROR = 0x00000008;
    // Strip type incorrect for device 不正确的设备
    private static final int STATUS_STRIP_TYPE_INCORRECT_FOR_DEVICE = 0x00000010;
    // Sensor result higher than device can process 传感器结果高于设备处理区间
    private static final int STATUS_SENSOR_RESULT_TOO_HIGH = 0x00000020;
    // Sensor result lower than the device can process 传感器结果低于设备处理区间
    private static final int STATUS_SENSOR_RESULT_TOO_LOW = 0x00000040;
    // Sensor temperature too high for valid test/result at time of sampling 采样时传感器温度太高，无法进行有效的测试/结果
    private static final int STATUS_SENSOR_TEMPERATURE_TOO_HIGH = 0x00000080;
    // Sensor temperature too low for valid test/result at time of sampling 采样时传感器温度过低，无法进行有效的测试/结果
    private static final int STATUS_SENSOR_TEMPERATURE_TOO_LOW = 0x00000100;
    // Read interrupted because strip was pulled too soon at time of sampling 采样时数据读取中断
    private static final int STATUS_SENSOR_READ_INTERRUPTED = 0x00000200;
    // General device fault has occurred in the sensor 传感器设备故障
    private static final int STATUS_GENERAL_DEVICE_FAULT = 0x00000400;
    // Time fault has occurred in the sensor and time may be inaccurate
    // 传感器故障且时间可能不准确
    private static final int STATUS_TIME_FAULT = 0x00000800;

    /**
     * Location is the high nibble (0-15). 0 and 5-14 give the reserved text with the number.
     */
    private static String getLocation(final int location) {
        switch (location) {
            // 指尖
            case 1:
                return "指尖";
            // 备用站点测试(AST)
            case 2:
                return "备用站点测试(AST)";
            // 耳垂
            case 3:
                return "耳垂";
            // 控制方案
            case 4:
                return "控制方案";
            // 无效数据
            case 15:
                return "无效数据";
            // 保留供将来使用
            default:
                return "保留供将来使用(" + location + ")";
        }
    }

    /**
     * Each set bit appends its text with no separator. Status 0 yields an empty string, and bits
     * above 0x0800 are ignored.
     */
    private static String getStatusAnnunciation(final int status) {
        final StringBuilder sb = new StringBuilder();
        if ((status & STATUS_DEVICE_BATTERY_LOW) > 0)
            sb.append("电池电量低");
        if ((status & STATUS_SENSOR_MALFUNCTION) > 0)
            sb.append("传感器故障或故障");
        if ((status & STATUS_SAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT) > 0)
            sb.append("样品不足");
        if ((status & STATUS_STRIP_INSERTION_ERROR) > 0)
            sb.append("插入错误");
        if ((status & STATUS_STRIP_TYPE_INCORRECT_FOR_DEVICE) > 0)
            sb.append("不正确的设备");
        if ((status & STATUS_SENSOR_RESULT_TOO_HIGH) > 0)
            sb.append("传感器结果高于设备处理区间");
        if ((status & STATUS_SENSOR_RESULT_TOO_LOW) > 0)
            sb.append("传感器结果低于设备处理区间");
        if ((status & STATUS_SENSOR_TEMPERATURE_TOO_HIGH) > 0)
            sb.append("传感器温度过高");
        if ((status & STATUS_SENSOR_TEMPERATURE_TOO_LOW) > 0)
            sb.append("传感器温度过低");
        if ((status & STATUS_SENSOR_READ_INTERRUPTED) > 0)
            sb.append("数据读取中断");
        if ((status & STATUS_GENERAL_DEVICE_FAULT) > 0)
            sb.append("传感器设备故障");
        if ((status & STATUS_TIME_FAULT) > 0)
            sb.append("传感器时间故障");
        return sb.toString();
    }

    /**
     * Type is the low nibble (0-15). 0 and 11-15 fall to the reserved text.
     */
    private static String getType(final int type) {
        switch (type) {
            // 毛细血管全血
            case 1:
                return "毛细血管全血";
            // 毛细血浆
            case 2:
                return "毛细血浆";
            // 静脉全血
            case 3:
                return "静脉全血";
            // 静脉血浆
            case 4:
                return "静脉血浆";
            // 动脉全血
            case 5:
                return "动脉全血";
            // 动脉血浆
            case 6:
                return "动脉血浆";
            case 7:
                return "未确定的全血";
            // 未确定的血血浆
            case 8:
                return "未确定的血血浆";
            // 间质液
            case 9:
                return "间质液";
            // 控制方案
            case 10:
                return "控制方案";
            // 保留供将来使用
            default:
                return "保留供将来使用(" + type + ")";
        }
    }


    /**
     * Parses the Glucose Measurement characteristic data.
     *
     * @param data the glucose measurement data.
     * @return the parsed glucose measurement
     */
    public static GlucoseMeasurement parse(final Data data) {
        final GlucoseMeasurement measurement = new GlucoseMeasurement();

        // 读取标志 (flags) - uint8
        final int flags = data.getIntValue(Data.FORMAT_UINT8, 0);
        final boolean timeOffsetPresent = (flags & 0x01) > 0; // bit0
        final boolean glucoseConcentrationTypeAndLocationPresent = (flags & 0x02) > 0; // bit1
        // Bit 2 clear means kg/l and bit 2 set means mol/l; both are converted to mmol/l below.
        final int unit = (flags & 0x04) > 0 ? UNIT_molpl : UNIT_kgpl; // bit2
        final boolean sensorStatusAnnunciationPresent = (flags & 0x08) > 0; // bit3
        // Only stored as hasContext. This parser reads nothing past the measurement fields.
        final boolean contextInfoFollows = (flags & 0x10) > 0; // bit4

        // read Sequence Number
        measurement.setId(data.getIntValue(Data.FORMAT_UINT16, 1));

        // 读取基础时间（Base Time） - 7 bytes
        // 存在时间偏移时，与偏移分钟数一起处理
        final Calendar calendar = DateTimeDataCallback.readDateTime(data, 3);
        // 3 header bytes (flags plus sequence number) plus the 7-byte base time give 10.
        int offset = 10;

        if (timeOffsetPresent) {
            final int timeOffset = data.getIntValue(Data.FORMAT_SINT16, offset); // minutes
            // The offset is signed minutes, so it can move the time backwards. A result outside
            // 0-59 is carried into hours and days only while the calendar is lenient, which is the
            // java.util.Calendar default. For example, 12:50 with +20 becomes 13:10.
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + timeOffset);
            offset += 2;
        }
        // Formatted with the default locale and time zone, always as "yyyy-MM-dd HH:mm:ss".
        measurement.setCreationTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()));

        if (glucoseConcentrationTypeAndLocationPresent) {
            final float value = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            final int typeAndLocation = data.getIntValue(Data.FORMAT_UINT8, offset + 2);
            // The low nibble is the sample type and the high nibble is the location, e.g. 0x12
            // gives type 2 and location 1.
            final int type = (typeAndLocation & 0x0F);
            final int location = (typeAndLocation & 0xF0) >> 4;

            float temp = value;
            // kg/l times 10^5 gives mg/dL, and dividing by 18 gives mmol/l. For example, 0.001
            // kg/l becomes 100 mg/dL, then 5.555..., which is stored as "5.56".
            if (unit == UNIT_kgpl) {
                // kg/l 转换为 mmol/l
                temp = (float) (temp * Math.pow(10, 5) / 18);
            } else {
                // mol/l 转换为 mmol/l
                temp = temp * 1000;
            }
            // Two-place string built from the float's exact binary value and rounded HALF_UP. A
            // special SFLOAT value (NaN, NRes, infinity) carries no reading and leaves it unset.
            if (!Float.isNaN(temp) && !Float.isInfinite(temp)) {
                measurement.setGlucose(new BigDecimal(temp).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }
            measurement.setTypeText(getType(type));
            measurement.setType(type);
            measurement.setLocationText(getLocation(location));
            measurement.setLocation(location);
            // 2-byte SFLOAT plus the type/location byte.
            offset += 3;
        }

        // This is the last optional field, so offset is not advanced after it.
        if (sensorStatusAnnunciationPresent) {
            // uint16 作为掩码
            final int status = data.getIntValue(Data.FORMAT_UINT16, offset);
            measurement.setStatus(status);
            measurement.setStatusText(getStatusAnnunciation(status));
        }

        measurement.setHasContext(contextInfoFollows);

        return measurement;
    }
}
