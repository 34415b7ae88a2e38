package weaver.monitor.robot.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 读取系统消息日志(默认 /var/log/messages，可由 robot 配置 messageLog.path 指定)中某段时间的内容
 */
public class MessageLogReader {

    private static final String DEFAULT_PATH = "/var/log/messages";

    /** 最多返回的行数 */
    private static final int MAX_LINES = 10000;

    /** 传统 syslog 行首，如 "Dec 17 03:14:49" */
    private static final Pattern BSD_TIME = Pattern.compile("^([A-Z][a-z]{2})\\s+(\\d{1,2}) (\\d{2}:\\d{2}:\\d{2})");

    /** RFC 3339 行首，如 "2026-12-17T03:14:49.123456+08:00" */
    private static final Pattern ISO_TIME = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2}))");

    private static final DateTimeFormatter BSD_FORMATTER = DateTimeFormatter.ofPattern("yyyy MMM d HH:mm:ss", Locale.ENGLISH);

    /**
     * start 到 end(含)之间的日志行；没有时间的续行跟随上一行。传统格式行首没有年份，按 start 的年份计。
     */
    public static String read(Date start, Date end) throws IOException {
        String path = (String) UtilProperties.getInstance().get("messageLog.path");
        File file = new File(path == null || path.trim().isEmpty() ? DEFAULT_PATH : path.trim());
        if (!file.isFile()) {
            return "";
        }
        LocalDateTime from = LocalDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
        LocalDateTime to = LocalDateTime.ofInstant(end.toInstant(), ZoneId.systemDefault());
        StringBuilder sb = new StringBuilder();
        int count = 0;
        boolean include = false;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null && count < MAX_LINES) {
                LocalDateTime time = parseTime(line, from.getYear());
                if (time != null) {
                    include = !time.isBefore(from) && !time.isAfter(to);
                }
                if (include) {
                    sb.append(line).append('\n');
                    count++;
                }
            }
        }
        return sb.toString();
    }

    static LocalDateTime parseTime(String line, int year) {
        Matcher iso = ISO_TIME.matcher(line);
        if (iso.find()) {
            return OffsetDateTime.parse(iso.group(1)).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        }
        Matcher bsd = BSD_TIME.matcher(line);
        if (bsd.find()) {
            try {
                return LocalDateTime.parse(year + " " + bsd.group(1) + " " + bsd.group(2) + " " + bsd.group(3), BSD_FORMATTER);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
