package weaver.monitor.rule.common.commondetect.constant;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 监控端的配置文件与工作目录。目录常量以分隔符结尾，可直接拼文件名。
 */
public class ConfigPath {

    private ConfigPath() {
    }

    /** 监控端根目录 */
    public static final String EMONITOR_ROOT_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH;

    /** 本机 robot 目录 */
    public static final String EMONITOR_ROBOT_PATH = EMONITOR_ROOT_PATH + File.separator + "e-monitor-robot";

    /** 配置目录 app/conf/ */
    public static final String CONFIG_PATH = RuntimeUtil.getAppConfPath() + File.separator;

    /** 检测参数（closeServerEncodingCheck、nameSpace、update-tomcat 等） */
    public static final String PARAM_PATH = CONFIG_PATH + "param.properties";

    /** 升级设置（containerType 等） */
    public static final String UPGRADE_SETTING = CONFIG_PATH + "upgradeSetting.properties";

    /** ecology 备份设置（hutool Setting 格式） */
    public static final String ECOLOGY_BACKUP_PATH = CONFIG_PATH + "ecologyBackup.setting";

    /** 上传文件目录 */
    public static final String FILE_UPLOAD_PATH = RuntimeUtil.getUpgradeFilePath() + File.separator + "upload" + File.separator;

    /** 临时目录 */
    public static final String TEMP_DIR_PATH = RuntimeUtil.getAppPath() + File.separator + "temp" + File.separator;

    /** 容器部署的服务镜像目录 */
    public static final String DOCKER_SERVER_PATH = RuntimeUtil.getAppPath() + File.separator + "docker" + File.separator + "server" + File.separator;

    /** 命令输出追加写入的文件 */
    public static final String COMMAND_STANDARD_OUTPUT = RuntimeUtil.getAppLogPath() + File.separator + "command_output.log";
}
