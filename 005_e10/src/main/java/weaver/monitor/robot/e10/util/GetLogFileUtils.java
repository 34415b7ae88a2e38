package weaver.monitor.robot.e10.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

/**
 * 按时间段截取日志：日志行以 yyyy-MM-dd HH:mm:ss 开头（前面可有[]等符号），
 * 没有时间的行跟随上一行。
 */
public class GetLogFileUtils {

    private static final Pattern TIME = Pattern.compile("^\\W{0,3}(\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2})");

    static String lineTime(String line) {
        Matcher m = TIME.matcher(line);
        return m.find() ? m.group(1).replace('T', ' ') : null;
    }

    /**
     * 第一行时间不早于 start（且不晚于 end）的行的字节位置，没有则 -1
     */
    public static Long getIndexFindTime(String start, String end, File file, String key) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = raf.getFilePointer();
            String raw;
            while ((raw = raf.readLine()) != null) {
                String time = lineTime(raw);
                if (time != null && time.compareTo(start) >= 0) {
                    return time.compareTo(end) <= 0 ? pos : -1L;
                }
                pos = raf.getFilePointer();
            }
        }
        return -1L;
    }

    /**
     * 从 index 开始把不晚于 end 的行写入 zos 的当前条目
     */
    public static void getIndexListByKeys(Long index, String end, File file, ZipOutputStream zos, String start) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(index == null || index < 0 ? 0 : index);
            String raw;
            while ((raw = raf.readLine()) != null) {
                String line = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String time = lineTime(line);
                if (time != null && time.compareTo(end) > 0) {
                    break;
                }
                if (time != null && time.compareTo(start) < 0) {
                    continue;
                }
                zos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
