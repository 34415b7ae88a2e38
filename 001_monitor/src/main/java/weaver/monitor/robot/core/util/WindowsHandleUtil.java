package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.util.UtilShell;

/**
 * Windows 下目录被占用时的处理：用 Sysinternals handle 工具（handle64.exe / handle.exe，需在 PATH 中）
 * 找出并关闭打开目录内文件的句柄；重命名目录时失败重试。非 Windows 系统上不需要释放句柄。
 */
public class WindowsHandleUtil {

    private static final Logger logger = LogManager.getLogger(WindowsHandleUtil.class.getName());

    /** handle 输出行：进程名 pid: 1234 type: File 1A0: C:\path */
    private static final Pattern HANDLE_LINE = Pattern.compile("pid:\\s*(\\d+)\\s+type:\\s*\\S+\\s+([0-9A-Fa-f]+):");

    private WindowsHandleUtil() {
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    /**
     * 关闭所有打开 path 内文件的句柄，全部关闭（或不需要关闭）时返回 true。
     */
    public static boolean forceReleaseDirectory(String path) {
        if (!isWindows()) {
            return true;
        }
        String tool = "handle64.exe";
        String output = UtilShell.getInstance().doLinuxShell(Arrays.asList(tool, "-accepteula", "-nobanner", path),
                null, "\n", 60000L, "handle");
        if (output == null || output.isEmpty()) {
            return true;
        }
        boolean ok = true;
        Matcher matcher = HANDLE_LINE.matcher(output);
        while (matcher.find()) {
            List<String> close = new ArrayList<>(Arrays.asList(tool, "-accepteula", "-nobanner", "-c", matcher.group(2),
                    "-p", matcher.group(1), "-y"));
            String result = UtilShell.getInstance().doLinuxShell(close, null, "\n", 60000L, "handle-close");
            logger.info("close handle {} of pid {}: {}", matcher.group(2), matcher.group(1), result);
            if (result == null || result.toLowerCase().contains("error")) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * 把 source 目录改名为 target，失败时释放句柄后重试，最多 retries 次。
     */
    public static void safeRenameDirectory(String source, String target, int retries) throws IOException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, retries); i++) {
            try {
                Files.move(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException e) {
                last = e;
                logger.warn("rename {} to {} failed, try {}: {}", source, target, i + 1, e.getMessage());
                forceReleaseDirectory(source);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last != null ? last : new IOException("rename failed: " + source);
    }
}
