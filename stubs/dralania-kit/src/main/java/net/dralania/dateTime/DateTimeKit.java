/*
 * Builds a DateTime from the current instant, or from local text read in the system default zone.
 */
package net.dralania.dateTime;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/*
 * 描述： 时间工具 —— 厂商工具库 net.dralania 的替身（stand-in）
 */

public class DateTimeKit {

    /**
     * @return 当前时间
     */
    public static DateTime date() {
        return new DateTime(Instant.now());
    }

    /**
     * 按格式解析系统默认时区的时间文本
     */
    public static DateTime parse(String text, String pattern) {
        LocalDateTime dateTime = LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
        return new DateTime(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
