package weaver.monitor.dbmanager.util.helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 运维平台服务的工作目录检查与启停
 * <p>
 * 启停使用运维平台根目录下自带的 start.sh / stop.sh（Windows: start.bat / stop.bat）。
 * 运行中的判定：除本进程外，有 java 进程的命令行参数指向根目录（如 -Dweaver.monitor.home=&lt;根目录&gt;），
 * 或（Linux）其工作目录就是根目录。
 */
public class EmonitorRuntimeHelper {

    private static final long START_TIMEOUT_MS = 60_000;
    private static final long STOP_TIMEOUT_MS = 60_000;
    private static final long SCRIPT_TIMEOUT_MS = 120_000;
    private static final String SELF_MAIN = "weaver.monitor.dbmanager.DBManagerApplication";

    /**
     * 当前工作路径必须是运维平台根目录（有数据源配置或默认H2库，且能识别为MySQL或H2），否则提示后退出
     */
    public static void verifyWorkPath() {
        Config config = Config.getInstance();
        File root = new File(config.getEmonitorPath());
        String problem = null;
        if (!root.isDirectory()) {
            problem = "运维平台目录不存在: " + root;
        } else if (!new File(config.getEmonitorDataSourceXmlPath()).isFile() && !new File(config.getEmonitorDbPath()).isFile()) {
            problem = "当前目录不是运维平台根目录，找不到数据源配置: " + config.getEmonitorDataSourceXmlPath() + " 或H2数据库: " + config.getEmonitorDbPath();
        } else if (!config.isUseMysql() && !config.isUseH2()) {
            problem = "无法识别数据源配置中的数据库类型（仅支持MySQL和H2）: " + config.getEmonitorDataSourceXmlPath();
        }
        if (problem != null) {
            ConsoleOutput.println(AnsiUtil.error(problem));
            ConsoleOutput.println(AnsiUtil.info("请在运维平台根目录下运行，或用 -D" + Config.ROOT_PROPERTY + "=<运维平台根目录> 指定"));
            System.exit(1);
        }
    }

    public static boolean isRunning() {
        return !findEmonitorProcesses().isEmpty();
    }

    /**
     * 执行停止脚本并等待服务退出
     */
    public static void stopEmonitor() {
        runScript("stop");
        if (!waitFor(false, STOP_TIMEOUT_MS)) {
            ConsoleOutput.println(AnsiUtil.error("运维平台服务在 " + STOP_TIMEOUT_MS / 1000 + " 秒内未停止，请手动检查"));
        }
    }

    /**
     * 执行启动脚本并等待服务进程出现
     */
    public static boolean startEmonitor() {
        if (!runScript("start")) {
            return false;
        }
        return waitFor(true, START_TIMEOUT_MS);
    }

    private static boolean waitFor(boolean running, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (isRunning() != running) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static boolean runScript(String name) {
        File root = new File(Config.getInstance().getEmonitorPath());
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        File script = new File(root, name + (windows ? ".bat" : ".sh"));
        if (!script.isFile()) {
            ConsoleOutput.println(AnsiUtil.error("找不到运维平台脚本: " + script));
            return false;
        }
        List<String> cmd = new ArrayList<>();
        if (windows) {
            cmd.add("cmd");
            cmd.add("/c");
        } else {
            cmd.add("/bin/sh");
        }
        cmd.add(script.getAbsolutePath());
        try {
            Process process = new ProcessBuilder(cmd).directory(root).inheritIO().start();
            if (!process.waitFor(SCRIPT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                ConsoleOutput.println(AnsiUtil.warning("脚本 " + script.getName() + " 未在 " + SCRIPT_TIMEOUT_MS / 1000 + " 秒内结束"));
                return true;
            }
            if (process.exitValue() != 0) {
                ConsoleOutput.println(AnsiUtil.error("脚本 " + script.getName() + " 执行失败，退出码: " + process.exitValue()));
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            ConsoleOutput.println(AnsiUtil.error("执行脚本失败: " + script + ", " + e.getMessage()));
            return false;
        }
    }

    /**
     * 运维平台服务进程（本进程和其它 dbmanager 进程除外）
     */
    public static List<ProcessHandle> findEmonitorProcesses() {
        String configured = Config.getInstance().getEmonitorPath();
        String root = realPath(configured);
        long self = ProcessHandle.current().pid();
        List<ProcessHandle> result = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(p -> {
            if (p.pid() == self || !p.isAlive()) {
                return;
            }
            ProcessHandle.Info info = p.info();
            String command = info.command().orElse("");
            String exe = Paths.get(command.isEmpty() ? "x" : command).getFileName().toString();
            if (!"java".equals(exe) && !"java.exe".equalsIgnoreCase(exe)) {
                return;
            }
            String[] args = info.arguments().orElse(new String[0]);
            boolean mentionsRoot = false;
            for (String arg : args) {
                if (SELF_MAIN.equals(arg)) {
                    return;
                }
                mentionsRoot |= pointsTo(arg, root) || pointsTo(arg, configured);
            }
            if (mentionsRoot || root.equals(workingDir(p.pid()))) {
                result.add(p);
            }
        });
        return result;
    }

    private static String realPath(String path) {
        try {
            return Paths.get(path).toRealPath().toString();
        } catch (Exception e) {
            return path;
        }
    }

    private static boolean pointsTo(String arg, String root) {
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : arg;
        return value.equals(root) || value.startsWith(root + File.separator);
    }

    private static String workingDir(long pid) {
        try {
            Path cwd = Paths.get("/proc", String.valueOf(pid), "cwd");
            return Files.exists(cwd) ? cwd.toRealPath().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
