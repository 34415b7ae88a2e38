package weaver.monitor.robot.server.action.jstack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从采集的 jstack 文件目录中取一份线程栈
 */
public class JStackBatchParser {

    /** 文件名中的时间，如 jstack_20261217031449.log、2026-12-17_03-14-49.txt */
    private static final Pattern NAME_TIME = Pattern.compile("(\\d{4})-?(\\d{2})-?(\\d{2})[ _T-]?(\\d{2})[:-]?(\\d{2})[:-]?(\\d{2})");

    /**
     * 目录中采集时间不晚于 end 的最新一份文件的内容；采集时间取自文件名中的时间，文件名没有时间时取最后修改时间。
     * 没有符合的文件时返回 null。
     */
    public static String getOneStackContent(String dir, LocalDateTime end) throws IOException {
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        File best = null;
        LocalDateTime bestTime = null;
        for (File file : files) {
            LocalDateTime time = collectTime(file);
            if (time.isAfter(end)) {
                continue;
            }
            if (bestTime == null || time.isAfter(bestTime)) {
                best = file;
                bestTime = time;
            }
        }
        return best == null ? null : new String(Files.readAllBytes(best.toPath()), StandardCharsets.UTF_8);
    }

    static LocalDateTime collectTime(File file) {
        Matcher matcher = NAME_TIME.matcher(file.getName());
        if (matcher.find()) {
            try {
                return LocalDateTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                        Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
            } catch (RuntimeException ignored) {
                // 不是合法时间时按修改时间
            }
        }
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
    }
}
