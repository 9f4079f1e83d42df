/*
 * Formats values for the sensor payload: times as date-time text with milliseconds, and floats
 * with two decimals. Both use Locale.US, so digits and the decimal point stay the same whatever
 * the device language.
 */
package com.garravo.keyboard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 触屏数据格式化类。<br>
 * 
 */
final class FormatUtils {

    /**
     * 格式化时间戳，如 2026-12-16 09:30:15.042。<br>
     * 
     * @param millis
     *            毫秒时间戳。
     * @return 日期时间文本。
     */
    static String formatTimestamp(long millis) {
        // A new SimpleDateFormat is made on every call, and it uses the device's default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /**
     * 格式化浮点数，保留两位小数。<br>
     * 
     * @param value
     *            浮点数。
     * @return 文本。
     */
    static String formatFloat(float value) {
        // Example: 3.14159f becomes "3.14".
        return String.format(Locale.US, "%.2f", value);
    }
}
