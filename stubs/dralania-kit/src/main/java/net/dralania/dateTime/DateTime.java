/*
 * Wraps an Instant and formats it in the system default time zone.
 */
package net.dralania.dateTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/*
 * 描述： 时间点 —— 厂商工具库 net.dralania 的替身（stand-in），按系统默认时区格式化
 */

public class DateTime {

    private final Instant instant;

    DateTime(Instant instant) {
        this.instant = instant;
    }

    /**
     * @return 毫秒时间戳
     */
    public long getTime() {
        return instant.toEpochMilli();
    }

    public String toString(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant);
    }
}
