package weaver.monitor.robot.core.util;

import java.io.File;

/**
 * 机器人运行目录。resinHome 取系统属性 weaver.monitor.robot.home，没有时取当前工作目录。
 */
public class MonitroConfig {

    private static volatile MonitroConfig instance;

    public final String resinHome;

    private MonitroConfig(String resinHome) {
        this.resinHome = resinHome;
    }

    public static MonitroConfig init() {
        if (instance == null) {
            synchronized (MonitroConfig.class) {
                if (instance == null) {
                    String home = System.getProperty("weaver.monitor.robot.home");
                    if (home == null || home.trim().isEmpty()) {
                        home = System.getProperty("user.dir");
                    }
                    instance = new MonitroConfig(new File(home.trim()).getAbsolutePath());
                }
            }
        }
        return instance;
    }
}
