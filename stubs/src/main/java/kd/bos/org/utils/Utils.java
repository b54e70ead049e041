// Stand-in for the host's org Utils: start of a day relative to today, the default end date and a list emptiness check.
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class Utils {

    public static Date getDate(int dayOffset) {
        LocalDate day = LocalDate.now().plusDays(dayOffset);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getEndDate() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
