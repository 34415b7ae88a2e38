package weaver.monitor.infracore.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeUtil {

    /**
     * 两个日期（yyyy-MM-dd）之间的每一天，含首尾；结束早于开始时只有开始日
     */
    public static List<String> getDateRange(String start, String end) {
        List<String> dates = new ArrayList<>();
        LocalDate from = LocalDate.parse(start);
        LocalDate to = LocalDate.parse(end);
        for (LocalDate d = from; !d.isAfter(to) || d.equals(from); d = d.plusDays(1)) {
            dates.add(d.toString());
            if (!d.isBefore(to)) {
                break;
            }
        }
        return dates;
    }

    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
