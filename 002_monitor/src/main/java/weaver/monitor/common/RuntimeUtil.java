package weaver.monitor.common;

import java.io.File;

/**
 * 运行目录布局，监控端与 robot 端共用。根目录取系统属性 weaver.monitor.home，
 * 没有时取 weaver.monitor.robot.home，再没有时取当前工作目录：
 * <pre>
 * &lt;root&gt;/app/{conf, conf/ansible, conf/ext, logs, logs/custom, logs/toSubmit, logs/submited, data, download, upgrade, cmd}
 * &lt;root&gt;/app/WEB-INF/classes（监控端 web 应用目录即 app）
 * </pre>
 */
public class RuntimeUtil {

    public static final String E_MONITOR_ROOT_PATH = rootPath();

    private RuntimeUtil() {
    }

    private static String rootPath() {
        String root = System.getProperty("weaver.monitor.home");
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("weaver.monitor.robot.home");
        }
        if (root == null || root.trim().isEmpty()) {
            root = System.getProperty("user.dir");
        }
        return new File(root.trim()).getAbsolutePath();
    }

    private static String path(String... parts) {
        StringBuilder sb = new StringBuilder(rootPath());
        for (String part : parts) {
            sb.append(File.separator).append(part);
        }
        return sb.toString();
    }

    public static String getMonitorPath() {
        return rootPath();
    }

    public static String getAppPath() {
        return path("app");
    }

    public static String getAppConfPath() {
        return path("app", "conf");
    }

    public static String getMonitorAppConf() {
        return getAppConfPath();
    }

    public static String getAnsibleConfPath() {
        return path("app", "conf", "ansible");
    }

    public static String getExtConfigFilePath() {
        return path("app", "conf", "ext");
    }

    public static String getAppLogPath() {
        return path("app", "logs");
    }

    public static String getCustomLogPath() {
        return path("app", "logs", "custom");
    }

    public static String getToSubmitLogPath() {
        return path("app", "logs", "toSubmit");
    }

    public static String getSubmitedLogPath() {
        return path("app", "logs", "submited");
    }

    public static String getAppDataPath() {
        return path("app", "data");
    }

    public static String getAppDownLoadPath() {
        return path("app", "download");
    }

    public static String getUpgradeFilePath() {
        return path("app", "upgrade");
    }

    public static String getCmdPath() {
        return path("app", "cmd");
    }

    public static String getWebAppRootPath() {
        return path("app");
    }

    public static String getWebAppRootWEBINFClassesPath() {
        return path("app", "WEB-INF", "classes");
    }

    /**
     * 结束进程及其子进程，null 时什么也不做。
     */
    public static void destroy(Process process) {
        if (process == null) {
            return;
        }
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
