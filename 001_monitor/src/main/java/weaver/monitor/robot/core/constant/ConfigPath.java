package weaver.monitor.robot.core.constant;

import java.io.File;

import weaver.monitor.robot.core.util.MonitroConfig;

/**
 * 机器人目录常量：EMONITOR_ROBOT_PATH 为机器人主目录，COMMAND_STANDARD_OUTPUT 为命令输出追加写入的文件。
 */
public class ConfigPath {

    public static final String EMONITOR_ROBOT_PATH = MonitroConfig.init().resinHome;

    public static final String COMMAND_STANDARD_OUTPUT = EMONITOR_ROBOT_PATH + File.separator + "app" + File.separator
            + "logs" + File.separator + "command" + File.separator + "command.log";

    private ConfigPath() {
    }
}
