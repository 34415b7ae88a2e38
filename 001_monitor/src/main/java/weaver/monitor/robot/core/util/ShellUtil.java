package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weaver.monitor.util.SecurityProcessProxy;

/**
 * 在指定目录下执行命令（经 sh -c），输出写入日志；退出码非 0 或无法启动时抛出 RuntimeException。
 */
public class ShellUtil {

    private ShellUtil() {
    }

    public static void execute(File dir, String[] cmds) throws InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("/bin/sh", "-c", String.join(" ", cmds)));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        int exit;
        try {
            Process process = SecurityProcessProxy.processStart(builder);
            String output = new String(process.getInputStream().readAllBytes());
            exit = process.waitFor();
            LogUtil.writeLog("shell", String.join(" ", cmds) + " -> " + exit + "\n" + output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (exit != 0) {
            throw new RuntimeException("command exit " + exit + ": " + String.join(" ", cmds));
        }
    }
}
