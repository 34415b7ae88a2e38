package weaver.monitor.robot.core.helper;

import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * 机器人目录：主目录（resin home）与机器人根目录都是 MonitroConfig.resinHome，
 * JDK 目录为运行机器人的 JVM 的 java.home。
 */
public class HelperRobot {

    private static final HelperRobot INSTANCE = new HelperRobot();

    private HelperRobot() {
    }

    public static HelperRobot getInstance() {
        return INSTANCE;
    }

    public String getRobotResinHome() {
        return MonitroConfig.init().resinHome;
    }

    public String getRobotRootPath() {
        return MonitroConfig.init().resinHome;
    }

    public String getRobotJDKPath() {
        return System.getProperty("java.home");
    }
}
