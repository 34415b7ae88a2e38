package weaver.monitor.robot.server.controller;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.server.docker.DockerEngineUpgradeService;

/**
 * Plugin controller that holds the shared settings for Tomcat, Windows service, nginx and Docker
 * engine upgrades.
 */
public class ControllerServer implements PluginController {

    //自定义salt
    private static String getSalt(){
        // The property value is cast to String, so a value of another type fails with
        // ClassCastException here.
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    /**
     * E-cology 10.0 文件名
     */
    private static final String E10_SERVICE_NAME = "E10";
    /**
     * E-cology 10.0 运行目录
     */
    private static final String E10_RUNTIME_DIR = "runtime";
    //配置中可追加的 Linux zip 跳过 code
    private static final String LINUX_ZIP_EXTRA_SKIP_CODES_KEY = "linuxZipExtraSkipCodes";
    //默认跳过的 Linux zip 返回码
    private static final int[] DEFAULT_LINUX_ZIP_SKIP_CODES = {0,1,12};
    //替换Tomcat目录
    private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx",
            "JvmMs",
            "CATALINA_BASE",
            "CATALINA_HOME",
            "JAVA_HOME",
            "JvmArgs"
    );
    // Windows 服务升级时需要从服务模板同步的配置项。
    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description",
            "Install",
            "Classpath",
            "StartMode",
            "StopMode",
            "StartPath",
            "StopPath",
            "StartClass",
            "StopClass",
            "StartParams",
            "StopParams",
            "StopTimeout",
            "JavaHome",
            "JvmOptions",
            "JvmOptions9",
            "JvmMs",
            "JvmMx"
    );
    // Windows 服务模板中特殊处理的 JVM 参数键（小写）。
    private static final java.util.Set<String> WINDOWS_TEMPLATE_JVM_OPTION_KEYS = new java.util.HashSet<>(Arrays.asList(
            "-dcatalina.home",
            "-dcatalina.base",
            "-dignore.endorsed.dirs",
            "-djava.endorsed.dirs",
            "-djava.io.tmpdir",
            "-djava.util.logging.manager",
            "-djava.util.logging.config.file"
    ));
    private static final String WINDOWS_TOMCAT_TEMPLATE_PORT = "85";
    private static final String WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT = "6666";
    // 正在升级的 Tomcat 路径，同一路径并发升级时只允许一个线程进入。
    private static final java.util.Set<String> TOMCAT_UPGRADING_PATHS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * This value is in minutes, while the query, poll, start and stability values below are in
     * seconds.
     */
    private static final long WINDOWS_COMMAND_TIMEOUT_MINUTES = 30;
    /**
     * Tied to the command timeout, so changing that constant also changes how long a service state
     * is awaited.
     */
    private static final long WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES = WINDOWS_COMMAND_TIMEOUT_MINUTES;
    private static final long WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS = 60;
    private static final long WINDOWS_SERVICE_POLL_INTERVAL_SECONDS = 5;
    private static final long WINDOWS_SERVICE_START_TIMEOUT_SECONDS = 120;
    private static final long WINDOWS_SERVICE_STABILITY_SECONDS = 10;
    private static final int WINDOWS_UPGRADE_PROTOCOL_VERSION = 2;
    private static final String WINDOWS_TRANSACTIONAL_UPGRADE_ACTION = "upgradeMiddlewareWindowsTransactional";

    /**
     * The constant is the receiver, so a null action returns false instead of throwing, and the
     * match is exact and case-sensitive.
     */
    static boolean isTransactionalWindowsUpgradeAction(String action) {
        return WINDOWS_TRANSACTIONAL_UPGRADE_ACTION.equals(action);
    }

    static boolean shouldStartWindowsServiceAfterUpgrade(String action) {
        // 仅事务升级动作在升级后拉起服务
        return isTransactionalWindowsUpgradeAction(action);
    }

    // Windows 服务 Java 参数对应的注册表值名
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
            "Options",
            "Options9",
            "JavaHome",
            "JvmMs",
            "JvmMx"
    );
    private static final long PROCESS_DESTROY_GRACE_SECONDS = 10;

   
	private final HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * Each controller instance creates its own Docker upgrade service.
     */
    private final DockerEngineUpgradeService dockerEngineUpgradeService = new DockerEngineUpgradeService();

    /**
     * The trailing slash lets a file name be appended directly.
     */
    private static final String FILE_PATH = "/tmp/arthasfile/";
    private static final Logger logger = LogManager.getLogger(ControllerServer.class.getName());

    /**
     * nginx 校验命令
     */
    public static final String NGINX_CONFIG_TEST_CMD = "./nginx -t";
    /**
     * nginx 热加载配置
     */
    public static final String NGINX_RELOAD_CMD = "./nginx -s reload";

    /*************** 避免重复初始化配置类对象 ****************/
    private static final DateTimeFormatter paramsTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * XXX prints the zone offset as +08:00, and as Z for a zero offset, so only an offset-carrying
     * value such as OffsetDateTime or ZonedDateTime can be formatted; a LocalDateTime throws
     * UnsupportedTemporalTypeException.
     */
    private static final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * ecology_backup_temp_
     */
    private static final String ECOLOGY_BACKUP_TEMP_DIR_PREFIX = "ecology_backup_temp_";
    /**
     * ecology_backup_temp_ 之后临时 ID 的最小长度
     */
    private static final int ECOLOGY_BACKUP_TEMP_ID_MIN_LEN = 32;
   
}
