/*
 * Receives encrypted remote commands for a host agent and runs them. execute decrypts the action
 * field with the salt from UtilProperties, picks a branch by comparing the action name as a
 * string, decrypts that branch's own fields the same way, and returns a map built by buildResult
 * with status, msg and data. The branches run scripts, read and write files and properties, report
 * host metrics, build backup archives and clean directories. The largest branch upgrades a Tomcat
 * install in place: a move-based path on Linux, and on Windows a copy-based path that also stops,
 * reconfigures and restarts a Procrun service and rolls back from a backup on failure. A static
 * set of normalized install paths keeps two upgrades from running on the same Tomcat at once.
 */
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
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.system.SystemUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Element;
import oshi.SystemInfo;
import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.robot.core.helper.WeaverImHelper;
import weaver.monitor.robot.core.split.SplitCommonHelper;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.DiskUtil;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.ImUtil;
import weaver.monitor.robot.core.util.LogUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.util.PropUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.core.util.WindowsHandleUtil;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.server.action.ActionServer;
import weaver.monitor.robot.server.action.EnvCheckService;
import weaver.monitor.robot.server.action.FileAccessHelper;
import weaver.monitor.robot.server.action.FilePermissionHelper;
import weaver.monitor.robot.server.action.OtherJavaProcessMonitorService;
import weaver.monitor.robot.server.action.jstack.JStackBatchParser;
import weaver.monitor.robot.server.constant.ConstantServerCmd;
import weaver.monitor.robot.server.entity.FileAccessCheckResponse;
import weaver.monitor.robot.server.entity.FilePermissionInfoVO;
import weaver.monitor.robot.server.system.cmd.CommandStatisticsService;
import weaver.monitor.robot.server.util.JarUtils;
import weaver.monitor.robot.server.util.LargeDirectoryFinder;
import weaver.monitor.robot.server.util.LargeSizeFinder;
import weaver.monitor.robot.server.util.LinuxOP;
import weaver.monitor.robot.server.util.MessageLogReader;
import weaver.monitor.robot.server.util.MigrationUtil;
import weaver.monitor.robot.server.util.MonitorConfigUtils;
import weaver.monitor.robot.server.util.NginxLogArchiver;
import weaver.monitor.robot.server.util.PortUtil;
import weaver.monitor.robot.server.util.XmlUtil;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import org.apache.commons.lang3.ArrayUtils;
import weaver.monitor.robot.core.util.ShellUtil;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.SystemUtils;
import weaver.monitor.robot.core.util.JdbcUtil;
import weaver.monitor.robot.core.util.YamlUtil;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import cn.hutool.core.io.file.FileCopier;
import java.nio.charset.Charset;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import java.util.AbstractMap;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.FutureTask;

public class ControllerServer implements PluginController {
    //自定义salt
    private static String getSalt(){
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    // systemd 单元目录与 /opt，robot 配置 weaver.monitor.robot.systemdUnitPath / weaver.monitor.robot.optPath 可改
    private static String systemdUnitPath(){
        // The property is read on each call, so a changed value takes effect without a restart.
        Object path = UtilProperties.getInstance().get("weaver.monitor.robot.systemdUnitPath");
        // Used by the migration branches to copy gateway unit files in and out of the node
        // directory. With no property set, the systemd default is used.
        return path == null ? "/usr/lib/systemd/system" : (String) path;
    }

    /**
     * Root directory that shLibreofficeClear scans for libreoffice* entries and that shClear uses
     * to find weaverdb/mysql. Defaults to /opt when the property is absent.
     */
    private static String optPath(){
        Object path = UtilProperties.getInstance().get("weaver.monitor.robot.optPath");
        return path == null ? "/opt" : (String) path;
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
     * Default limit for execWindowsDirectCommand. Thirty minutes becomes 1,800,000 ms passed to
     * the timeout variant, after which the child process is destroyed and the call throws.
     */
    private static final long WINDOWS_COMMAND_TIMEOUT_MINUTES = 30;
    /**
     * stopWindowsService builds one deadline from this budget. The existence check, the state
     * query, the sc stop call and all the polling share that deadline instead of each getting 30
     * minutes.
     */
    private static final long WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES = WINDOWS_COMMAND_TIMEOUT_MINUTES;
    /**
     * Upper bound for any single sc.exe query. serviceQueryTimeoutMillis takes the smaller of this
     * and what is left of the stage deadline, so a query issued 20 s before the deadline gets 20
     * s, not 60.
     */
    private static final long WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS = 60;
    /**
     * Sleep between state polls. Callers cap it at the time left, so the last sleep never
     * overshoots the deadline.
     */
    private static final long WINDOWS_SERVICE_POLL_INTERVAL_SECONDS = 5;
    /**
     * Budget for startWindowsServiceAndWaitRunning from the first query until the service reports
     * RUNNING. The stability window below is timed separately, after RUNNING is seen.
     */
    private static final long WINDOWS_SERVICE_START_TIMEOUT_SECONDS = 120;
    /**
     * After RUNNING, the service must keep answering RUNNING for this long. With a 5 s poll
     * interval that gives two extra queries, and any non-RUNNING answer fails the start.
     */
    private static final long WINDOWS_SERVICE_STABILITY_SECONDS = 10;
    /**
     * Reported by getTomcatWindowsUpgradeCapabilities and added to the result of a successful
     * transactional Windows upgrade, next to windowsServiceRunning.
     */
    private static final int WINDOWS_UPGRADE_PROTOCOL_VERSION = 2;
    /**
     * Selects the same upgrade branch as upgradeMiddleware, but on Windows only: the service is
     * started and watched for stability after the swap, and rollback also starts the old service
     * again.
     */
    private static final String WINDOWS_TRANSACTIONAL_UPGRADE_ACTION = "upgradeMiddlewareWindowsTransactional";

    /**
     * Exact, case-sensitive match. execute uses it to send both upgrade action names into one
     * branch and to refuse the transactional one on non-Windows agents.
     */
    static boolean isTransactionalWindowsUpgradeAction(String action) {
        return WINDOWS_TRANSACTIONAL_UPGRADE_ACTION.equals(action);
    }

    /**
     * The result becomes transactionalWindowsUpgrade. upgradeMiddlewareWindows uses it to start
     * the service after success and passes it as startOldService to the rollback.
     */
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
    /**
     * destroyProcess waits this long after a normal destroy before it forces the process down.
     */
    private static final long PROCESS_DESTROY_GRACE_SECONDS = 10;

   
	/**
	 * Supplies the agent root used by configAction when the file name is the e-monitor-robot
	 * alias.
	 */
	private final HelperRobot helperRobot = HelperRobot.getInstance();
    /**
     * Receives the raw request and the salt for the three docker actions, which are checked before
     * any other action name.
     */
    private final DockerEngineUpgradeService dockerEngineUpgradeService = new DockerEngineUpgradeService();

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
     * Parses the local_time values pulled from access-log lines, for example
     * yyyy-MM-ddTHH:mm:ss+08:00. The offset is kept, so the parsed times compare correctly with
     * the zoned start and end built from paramsTimeFormatter.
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
   

    /**
     * Single entry point for all requests. The action name is decrypted first; a decrypt failure
     * or an empty result returns status 0 before any branch runs. Docker actions come first, then
     * a long else-if chain. Many branches only log a failed decrypt of their own fields and carry
     * on with the still-encrypted value. A branch that ends without returning, such as
     * configAction with an unknown operation or readFile on a missing file, reaches the shared
     * "not supported" reply at the end, exactly like an unknown action.
     */
    @Override
	public Map<String, Object> execute(Object object) {

		// The request must be a fastjson JSONObject; anything else fails here with
		// ClassCastException.
		JSONObject jsonObject = (JSONObject) object;
		String action = jsonObject.getString("action");

		try {
			action = AESCoder.decrypt(action, getSalt());
		} catch (Exception e) {
			logger.error("AESCoder.decrypt action error ", e);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("status", 0);
			result.put("msg", "decrypt action error");

			return result;
		}

		// An action that decrypts to an empty string gets the same status 0 shape as a decrypt
		// failure, with its own message.
		if (UtilString.isEmpty(action)) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("status", 0);
			result.put("msg", "Please set the action parameter");

			return result;
		}
		// Shared singleton that serves the metric, disk, log-clearing and config actions below.
		ActionServer actionServer = ActionServer.getInstance();
		// These three are matched before the metric names. They receive the salt so the docker
		// service can decrypt its own fields.
		if ("detectWeaverDockerEngine".equals(action)) {
			return dockerEngineUpgradeService.detect(jsonObject, getSalt());
		}
		if ("verifyDockerUpgradePackage".equals(action)) {
			return dockerEngineUpgradeService.verify(jsonObject, getSalt());
		}
		if ("upgradeWeaverDockerEngine".equals(action)) {
			return dockerEngineUpgradeService.upgrade(jsonObject, getSalt());
		}
		// Metric names from ConstantServerCmd are compared ignoring case. The named string actions
		// further down need an exact match, and so does DISK.
		if (ConstantServerCmd.CPU.getName().equalsIgnoreCase(action)) {
			return actionServer.getCpu();
		} else if (ConstantServerCmd.MEM.getName().equalsIgnoreCase(action)) {
			Map<String, Object> result = new HashMap<String, Object>();
			result = actionServer.getMem();
			return result;
		} else if (ConstantServerCmd.IO.getName().equalsIgnoreCase(action)) {
			return actionServer.getIOInfo();
		} else if (ConstantServerCmd.USER.getName().equalsIgnoreCase(action)) {
			return actionServer.getLoginUsers();
		} else if (ConstantServerCmd.PORT.getName().equalsIgnoreCase(action)) {
			return actionServer.getUsePorts();
		} else if (ConstantServerCmd.THREAD.getName().equalsIgnoreCase(action)) {
			return actionServer.getThreads();
		} else if (ConstantServerCmd.NET.getName().equalsIgnoreCase(action)) {
			return actionServer.getNetInfo();
		} else if (ConstantServerCmd.LOADAVG.getName().equalsIgnoreCase(action)) {
			return actionServer.getLoadAvg();
		} else if (ConstantServerCmd.TIME.getName().equalsIgnoreCase(action)) {
			return actionServer.getTime();
		} else if ("changeJstackOpen".equals(action)) {
			String jstackOpen = jsonObject.getString("jstackOpen");
			logger.info("changeJstackOpen jstackOpen="+jstackOpen);
			// A failed decrypt is ignored, so a value sent in plain text is stored as is. saveProp
			// persists the property, and the reply reads the stored value back instead of echoing
			// the input.
			try {
				jstackOpen = AESCoder.decrypt(jstackOpen, getSalt());
			} catch (Exception e) {
			}
			UtilProperties.getInstance().setProperty("jstackOpen", jstackOpen);
			UtilProperties.saveProp();
			Map<String, Object> data = new HashMap<>();
			data.put("isOpen", UtilProperties.getInstance().get("jstackOpen"));
			data.put("succeed", true);
			return data;
		} else if (ConstantServerCmd.DISK.getName().equals(action)) {
			return actionServer.getDiskSpace();
		}

		else if ("UNZIP".equals(action)) {
			String srcPath = jsonObject.getString("srcPath");
			String dest = jsonObject.getString("dest");

			// Both paths must decrypt; any failure, including during the unzip or the chmod,
			// returns status 0 with the exception message.
			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());

				UtilZip.unzip(srcPath, dest);
				// Outside Windows the extracted tree gets chmod -R +755 so that scripts inside it
				// can be run. chmod is a no-op on Windows.
				chmod(dest);

				return buildResult(1, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
		}

		else if ("UNZIP2PATH".equals(action)) {
			String source = jsonObject.getString("source");
			String dest = jsonObject.getString("dest");

			try {
				// Same steps as UNZIP but through UtilZip.unzipFileNatively, which takes File
				// objects for the source and the destination.
				source = AESCoder.decrypt(source, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());

				UtilZip.unzipFileNatively(new File(source), new File(dest));
				chmod(dest);

				return buildResult(1, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
		}

		else if ("FREE_MACHINE_MEM".equals(action)) {
			Long machineFreeMem = LinuxOP.getMachineFreeMem();
			return buildResult(1, "", machineFreeMem);

		} else if ("CLEAR_LIBREOFFICE_SERVER".equals(action)) {

			try {
				// shLibreofficeClear returns false only when listing optPath or running an
				// uninstall script throws. That maps to status 0 with msg "error" here.
				boolean success = shLibreofficeClear();
				if (success)
					return buildResult(1, "", true);
				else
					return buildResult(0, "error", false);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("CLEAR_AROUND_SERVER".equals(action)) {
			String paths = jsonObject.getString("paths");
			String physicallyDelete = jsonObject.getString("physicallyDelete");

			try {
				// paths is a comma-separated list and physicallyDelete must decrypt to the string
				// true for any rm -rf to happen.
				paths = AESCoder.decrypt(paths, getSalt());
				physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());

				String[] pathArr = paths.split(",");

				// allCleared starts true and is ANDed with each shClear result. One failed path
				// turns the whole reply to status 0 while the loop still clears the rest. Example:
				// paths a,b with results true,false gives status 0 and data false.
				boolean allCleared = true;
				for (int i = 0; i < pathArr.length; i++) {
					String path = pathArr[i];

					// An entry ending in redis is widened to every sibling in the same parent
					// whose name contains redis, and each sibling is cleared on its own.
					if (path.endsWith("redis")) {
						File file = new File(path);
						File parentFile = file.getParentFile();
						File[] files = parentFile.listFiles();

						// A redis entry whose parent lists as null or empty is skipped and does
						// not count as a failure.
						if (null == files || files.length == 0)
							continue;

						for (File redisFile : files) {
							if (redisFile.getName().contains("redis")) {
								allCleared &= shClear(redisFile.getPath(), physicallyDelete);
							}
						}
					} else {
						allCleared &= shClear(pathArr[i], physicallyDelete);
					}
				}

				return buildResult(allCleared ? 1 : 0, "", allCleared);

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("CLEAR_E10_SERVER".equals(action)) {
			String paths = jsonObject.getString("paths");
			String physicallyDelete = jsonObject.getString("physicallyDelete");

			try {
				// Both fields must decrypt, or the reply is status 0 with the exception message.
				paths = AESCoder.decrypt(paths, getSalt());
				physicallyDelete = AESCoder.decrypt(physicallyDelete, getSalt());

				String[] pathArr = paths.split(",");

				for (int i = 0; i < pathArr.length; i++) {
					// shE10Clear results are not read. The reply is status 1 unless decrypting or
					// splitting throws.
					shE10Clear(pathArr[i], physicallyDelete);
				}

				return buildResult(1, "", true);

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), false);
			}

		} else if ("DELETE_JAR_WAR".equals(action)) {

			String destDir = jsonObject.getString("destDir");
			boolean success = false;
			try {
				// Decrypt or delete failures are only printed. The reply status is 1 either way;
				// only data carries deleteJarWar's boolean, which stays false after an exception.
				destDir = AESCoder.decrypt(destDir, getSalt());
				success = LinuxOP.deleteJarWar(destDir);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", success);

		} else if ("ADD_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");
			String type = jsonObject.getString("type");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());
				type = AESCoder.decrypt(type, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			// type picks one of two operations. Any other type leaves the branch without a return
			// and falls through to the "not supported" reply.
			if (type.equals("checkFileExist")) {// 判断资源是否存在
				if (!new File(catalinaPath).exists()) {
					return buildResult(0, "文件不存在", false);
				}
				return buildResult(1, "文件存在", true);
			} else if (type.equals("addConfig")) {// 替换文件配置
				// The reply status is 1 even when addConfig returns false; the boolean appears in
				// msg and data.
				boolean flag = MigrationUtil.addConfig(catalinaPath, value);
				return buildResult(1, "替换操作结束是否成功:" + flag, flag);
			}

		} else if ("UPDATE_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			// Status is 1 whatever updateConfig returned. Callers must read data, or the text in
			// msg, to see the outcome.
			boolean flag = MigrationUtil.updateConfig(catalinaPath, value);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("DELETE_CONFIG".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			// As with UPDATE_CONFIG, status stays 1 and the result of deleteConfig is only in msg
			// and data.
			boolean flag = MigrationUtil.deleteConfig(catalinaPath, value);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("UPDATE_CONFIG_TOMCAT".equals(action)) {
			String catalinaPath = jsonObject.getString("catalinaPath");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			// Rewrites the Tomcat config under catalinaPath. The result is reported in data, with
			// status 1 either way.
			boolean flag = MigrationUtil.updateConfigForTomcat(catalinaPath);
			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("NGINX_HOTFIX".equals(action)) {// 更新nginx配置
			// The path is read from the weappPath field. isStandAlone and the path are decrypted
			// in separate try blocks, so each can fail on its own with status 0.
			String catalinaPath = jsonObject.getString("weappPath");
			String isStandAlone = jsonObject.getString("isStandAlone");

			try {
				isStandAlone = AESCoder.decrypt(isStandAlone, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}

			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			boolean flag = MigrationUtil.nginxFixweapp(catalinaPath, isStandAlone);

			return buildResult(1, "替换操作结束是否成功:" + flag, flag);

		} else if ("GET_NGINX_CONFIG".equals(action)) {// 获取nginx配置的内容
			String catalinaPath = jsonObject.getString("catalinaPath");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			// The whole config text is returned both in msg, after the fixed prefix, and in data.
			String nginxConfig = MigrationUtil.getNginxConfig(catalinaPath);

			return buildResult(1, "替换操作结束是否成功:" + nginxConfig, nginxConfig);

		}

		else if ("GET_CONFIG_VALUE".equals(action)) {// 匹配字段获取值
			String catalinaPath = jsonObject.getString("catalinaPath");
			String value = jsonObject.getString("value");
			try {
				catalinaPath = AESCoder.decrypt(catalinaPath, getSalt());
				value = AESCoder.decrypt(value, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}

			// value names the field to match. MigrationUtil.getConfigValue's result is returned as
			// data under a fixed msg.
			return buildResult(1, "替换操作结束是否成功:", MigrationUtil.getConfigValue(catalinaPath, value));

		}

		else if ("NETTY_SEND".equals(action)) {// 发送文件给节点
			String sourcePath = jsonObject.getString("sourcePath");
			String destPath = jsonObject.getString("destPath");
			String overTimeStr = jsonObject.getString("overTime");

			long overTime = -1;
			int state = 0;
			try {
				sourcePath = AESCoder.decrypt(sourcePath, getSalt());
				destPath = AESCoder.decrypt(destPath, getSalt());
				// overTime must decrypt to a whole number or the branch returns status 0. state
				// becomes 1 only when sendFileToServer reports success; a false result gives
				// status 0 with null msg and data.
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				boolean success = SendMsgProcessor.getInstance().sendFileToServer(sourcePath, destPath, overTime);
				if (success) {
					state = 1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, e.getMessage(), null);
			}
			return buildResult(state, null, null);

		}

		else if ("EXEC_SCRIPT_PRECHECK".equals(action)) {// 环境检查用

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String javaHome = jsonObject.getString("javaHome");
			String targetPath = jsonObject.getString("targetPath");

			// overTime stays -1 if its decrypt or parse fails. The fields are decrypted in order,
			// so a failure leaves that field and all later ones still encrypted, and the failure
			// is only printed.
			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				javaHome = AESCoder.decrypt(javaHome, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The check runs once per install entry that has both serverName and serverPort. A
			// script reply with status true ends at once with success. A reply whose inner data
			// also fails checkResp ends with failure. Otherwise the next entry is tried, and
			// running out of entries, or having none, counts as success.
			List<Map<String, String>> listMap = MigrationUtil.parseInstallConf();
			String response = "";
			if (null != listMap && listMap.size() > 0) {
				for (int i = 0; i < listMap.size(); i++) {
					Map<String, String> map = listMap.get(i);
					String serverName = map.get("serverName");
					String serverPort = map.get("serverPort");
					if (serverName == null || serverName.length() <= 0 || serverPort == null || serverPort.length() <= 0)
						continue;

					// 先执行文件更新
					MigrationUtil.buidConfigForCheckEnv(targetPath, serverName, serverPort, "", javaHome);
					// A blank execPath means no working directory is given to the script runner.
					File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
					// The separator argument is the two characters backslash and n, not a newline
					// character.
					response = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);

					// The reply must be JSON with a status field; its string form is compared with
					// true.
					JSONObject resObj = JSON.parseObject(response);
					if (resObj.get("status").toString().equals("true")) {
						return buildResult(1, "", true);
					} else {

						String data = resObj.getString("data");
						// The script's data field is itself parsed as JSON, and its status decides
						// whether to stop with failure.
						boolean success = checkResp(data, targetPage, dataType);
						if (!success)
							return buildResult(0, "", false);

					}

				}
			}

			return buildResult(1, "", true);
		} else if ("MigrationRenameFile".equals(action)) {// 节点迁移功能
			String installPath = jsonObject.getString("installPath");
			String dataStr = jsonObject.getString("dataStr");

			try {
				// Decrypt failures are only printed. The rename below then works on whatever value
				// the fields hold.
				installPath = AESCoder.decrypt(installPath, getSalt());
				dataStr = AESCoder.decrypt(dataStr, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			File source = new File(installPath);
			try {
				if (source.exists() && source.isDirectory()) {
					// The directory is renamed inside its own parent to bak_<dataStr>_<name>.
					// Example: /srv/app with dataStr x1 becomes /srv/bak_x1_app.
					File newDir = new File(source.getParent() + File.separator + "bak_" + dataStr + "_" + source.getName());
					source.renameTo(newDir);
					return buildResult(1, "", "OK");
				}

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("节点迁移功能重命名源节点文件夹抛出异常MigrationRenameFile:" + e);
			}
			// Reached when the path is not an existing directory or when the rename throws.
			return buildResult(0, "", "failed");

		} else if ("MODIFY_SERVER".equals(action)) {// 节点迁移功能
			String installPath = jsonObject.getString("installPath");
			String sourceIp = jsonObject.getString("sourceIp");
			String jdkPath = jsonObject.getString("jdkPath");
			String targetIp = jsonObject.getString("targetIp");
			String sourceInstallPath = jsonObject.getString("sourceInstallPath");
			try {
				installPath = AESCoder.decrypt(installPath, getSalt());
				sourceIp = AESCoder.decrypt(sourceIp, getSalt());
				targetIp = AESCoder.decrypt(targetIp, getSalt());
				jdkPath = AESCoder.decrypt(jdkPath, getSalt());
				sourceInstallPath = AESCoder.decrypt(sourceInstallPath, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Values are logged after decrypting. A failed decrypt shows up here as the
			// still-encrypted text.
			logger.info("installPath:" + installPath + "//sourceIp:" + sourceIp + "//targetIp:" + targetIp + "//sourceInstallPath:" + sourceInstallPath);
			// Rewrites catalina.sh under installPath, swapping the old IP and install path for the
			// new ones and pointing at jdkPath.
			boolean flag = MigrationUtil.modifyServerCatalinaSh(installPath, sourceIp, targetIp, sourceInstallPath,jdkPath);
			if (flag) {
				return buildResult(1, "", "OK");
			}
			return buildResult(0, "", "failed");

		} else if ("EXEC_SCRIPT".equals(action)) {// 节点迁移用

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String serverName = jsonObject.getString("serverName");
			String installPath = jsonObject.getString("installPath");
			String port = jsonObject.getString("port");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				// null2String turns a missing field into an empty string before decrypting, so an
				// absent field is decrypted from an empty string instead of from null.
				shellPath = AESCoder.decrypt(StringUtil.null2String(shellPath), getSalt());
				execPath = AESCoder.decrypt(StringUtil.null2String(execPath), getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(StringUtil.null2String(overTimeStr), getSalt()));
				mark = AESCoder.decrypt(StringUtil.null2String(mark), getSalt());
				serverName = AESCoder.decrypt(StringUtil.null2String(serverName), getSalt());
				port = AESCoder.decrypt(StringUtil.null2String(port), getSalt());
				installPath = AESCoder.decrypt(StringUtil.null2String(installPath), getSalt());
				targetPage = AESCoder.decrypt(StringUtil.null2String(targetPage), getSalt());
				dataType = AESCoder.decrypt(StringUtil.null2String(dataType), getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 删除安装目录下已有的迁移打包文件
			File dir = new File(installPath);
			// Only regular files in installPath whose names end in -PreMigrate.tar.gz are removed.
			// Directories and other files are left in place.
			if (dir.exists() && dir.isDirectory()) {
				File[] fils = dir.listFiles();
				if (null != fils) {
					for (File file : fils) {
						if (file.getName().endsWith("-PreMigrate.tar.gz") && file.isFile()) {
							file.delete();
						}
					}
				}
			}

			// 生产环境的gateway相关文件打包，服务名称加端口号
			if (null != serverName && serverName.length() > 0) {
				// For gateway nodes the systemd unit named after the port, for example
				// weaver-gateway_8080.service, is copied from systemdUnitPath() into installPath.
				// The two name tests do not overlap, since weaver-open-gateway does not contain
				// weaver-gateway as one piece.
				if (serverName.contains("weaver-gateway")) {
					String servicePath = systemdUnitPath() + File.separator + "weaver-gateway_" + port + ".service";
					String newServicePath = installPath + File.separator + "weaver-gateway_" + port + ".service";
					// The copy result is only logged. A missing unit file does not stop the script
					// below.
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
					logger.info("打包" + newServicePath + ":" + newFlag);

				}
				if (serverName.contains("weaver-open-gateway")) {
					String servicePath = systemdUnitPath() + File.separator + "weaver-open-gateway_" + port + ".service";
					String newServicePath = installPath + File.separator + "weaver-open-gateway_" + port + ".service";
					boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
					logger.info("打包" + newServicePath + ":" + newFlag);
				}
			}
			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			String dataMsg = null;
			try {
				logger.info("开始调用张三打包接口execPath:" + execPath + "//shellPath:" + shellPath);
				dataMsg = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			} catch (Exception e) {
				e.printStackTrace();
				logger.info("服务节点复制张三打包接口返回值:" + dataMsg);
			}

			// Status is 1 even when the script call threw; data is then null.
			return buildResult(1, "", dataMsg);

		}

		else if ("EXEC_SCRIPT_INSTALL".equals(action)) {// 开始迁移节点

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String serverName = jsonObject.getString("serverName");
			String targetPath = jsonObject.getString("targetPath");
			String targetPort = jsonObject.getString("targetPort");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String lastIp = jsonObject.getString("lastIp");
			String newIp = jsonObject.getString("newIp");
			String lastPort = jsonObject.getString("lastPort");
			String lastPath = jsonObject.getString("lastPath");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				serverName = AESCoder.decrypt(serverName, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				targetPort = AESCoder.decrypt(targetPort, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
				lastIp = AESCoder.decrypt(lastIp, getSalt());
				newIp = AESCoder.decrypt(newIp, getSalt());
				lastPort = AESCoder.decrypt(lastPort, getSalt());
				lastPath = AESCoder.decrypt(lastPath, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each required field is checked after decrypting and a blank one returns the same
			// message. execPath, mark, targetPage, dataType and lastPath are not required.
			if (null == shellPath || shellPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == serverName || serverName.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == targetPath || targetPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}

			if (null == targetPath || targetPath.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == targetPort || targetPort.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == lastIp || lastIp.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == newIp || newIp.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			if (null == lastPort || lastPort.length() < 1) {
				logger.info("入参为空，请检查入参");
				return buildResult(0, "", "入参为空，请检查入参");
			}
			String installPath = "";
			// Joins targetPath and serverName without doubling the separator. Example: /data plus
			// svc and /data/ plus svc both give /data/svc.
			if (targetPath.endsWith(File.separator)) {
				installPath = targetPath + serverName;
			} else {
				installPath = targetPath + File.separator + serverName;
			}
			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;

			// 解压文件
			String shellExecuteStr = UtilShell.getInstance().executeScript(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			logger.info("解压文件返回值shellExecuteStr:" + shellExecuteStr);
			// gateway服务重命名，获取文件名
			if (serverName.contains("weaver-gateway")) {

				// handlerGateWay rewrites the gateway config for the new port, IP and path. Then
				// every file in installPath whose name contains weaver-gateway_ is copied to the
				// unit named after targetPort, so several matching files all land on the same
				// target and the last one copied wins.
				logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
				File[] files = new File(installPath).listFiles();
				for (File fi : files) {
					if (fi.isFile() && fi.getName().contains("weaver-gateway_")) {
						String newServicePath = systemdUnitPath() + File.separator + "weaver-gateway_" + targetPort + ".service";
						boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
						logger.info("复制" + newServicePath + ":" + newFlag);
					}
				}
			}

			if (serverName.contains("weaver-open-gateway")) {

				// Same steps for the open gateway, with its own unit-name pattern.
				logger.info("修改gateway相关配置:" + MigrationUtil.handlerGateWay(serverName, lastPort, targetPort, lastIp, newIp, lastPath, installPath));
				File[] files = new File(installPath).listFiles();
				for (File fi : files) {
					if (fi.isFile() && fi.getName().contains("weaver-open-gateway_")) {
						String newServicePath = systemdUnitPath() + File.separator + "weaver-open-gateway_" + targetPort + ".service";
						boolean newFlag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), newServicePath);
						logger.info("复制" + newServicePath + ":" + newFlag);
					}
				}
			}

			// data is the raw script reply, returned with status 1 whatever the script reported.
			return buildResult(1, "", shellExecuteStr);

		} else if ("EXEC_SCRIPT_PUSH_MSG".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Decrypt failures above are only printed. The push-message runner receives whatever
			// values remain.
			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			return buildResult(1, "",
			        UtilShell.getInstance().executeScriptPushMsg(shellPath, director, "\\n", overTime, mark, targetPage, dataType));

		} else if ("getRandomFreePort".equals(action)) {
			String start = jsonObject.getString("start");
			String end = jsonObject.getString("end");
			try {
				start = AESCoder.decrypt(start, getSalt());
				end = AESCoder.decrypt(end, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// start and end must parse as integers after decrypting; text that is still encrypted
			// makes parseInt throw out of execute.
			return buildResult(1, "", PortUtil.getRandomFreePort(Integer.parseInt(start), Integer.parseInt(end)));

		} else if ("CHECK".equals(action)) {
			// Liveness probe with no input fields.
			return buildResult(1, "", "OK");
		} else if ("ENV_CHECK".equals(action)) {
			// Runs a new EnvCheckService on each call and returns its report as data.
			return buildResult(1, "", new EnvCheckService().check());
		} else if ("GET_JAVAHOME".equals(action)) {
			// Reports the java.home of the JVM running this agent, not of any managed Tomcat.
			return buildResult(1, "", System.getProperties().getProperty("java.home"));
		} else if ("EXEC_SCRIPT_JAVA".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;

			XcShellResult result = UtilShell.getInstance().executeScriptJavaWithResult(shellPath, director);
			logger.info("EXEC_SCRIPT_JAVA---{}---{}", shellPath, result.toString());

			// Status follows XcShellResult.isSuccess, and data carries its result text.
			return buildResult(result.isSuccess() ? 1 : 0, "", result.getResult());

		} else if ("EXEC_SCRIPT_NORMAL".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");
			String writeLog = jsonObject.getString("writeLog");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());
				// writeLog is optional and is decrypted only when present. Only the value 1 turns
				// on logging before and after the command.
				if (StringUtils.isNotBlank(writeLog)) {
					writeLog = AESCoder.decrypt(writeLog, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			if ("1".equals(writeLog)) {
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", "开始执行命令：" + shellPath + ",director=" + director);
			}

			// Returns status 1 with the runner's text; success or failure of the script shows only
			// inside that text.
			String result = UtilShell.getInstance().executeScriptNormal(shellPath, director, "\\n", overTime, mark, targetPage, dataType);
			if ("1".equals(writeLog)) {
				LogUtil.writeLog("EXEC_SCRIPT_NORMAL", shellPath + " 执行结果：" + result);
			}

			return buildResult(1, "", result);

		}

		else if ("EXEC_BAT".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String hasResponse = jsonObject.getString("hasResponse");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());

				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				if (StringUtils.isNotBlank(hasResponse)) {
					hasResponse = AESCoder.decrypt(hasResponse, getSalt());
				}
				LogUtil.writeLog("EXEC_BAT", "开始执行命令：" + shellPath + ",execPath:" + execPath);
				String result = "";
				// hasResponse 1 selects the runner that waits for and returns output; any other
				// value, or an absent field, uses the plain runner.
				if ("1".equals(hasResponse)) {
					result = UtilShell.getInstance().doWindowsBatHasResponse(shellPath, overTime, mark, execPath);

				} else {
					result = UtilShell.getInstance().doWindowsBat(shellPath, overTime, mark, execPath);

				}

				LogUtil.writeLog("EXEC_BAT", shellPath + "执行结果：" + result);
				return buildResult(1, "", result);

			} catch (Exception e) {
				// Any failure, including a decrypt or parse of overTime, is logged and returned as
				// status 0 with empty data.
				LogUtil.writeErrorLog("EXEC_BAT", "EXEC_BAT发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT发生异常", "");
			}

		} else if ("EXEC_BAT_IM".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String overTimeStr = jsonObject.getString("overTime");

			long overTime = 1000 * 60;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				// overTime must decrypt and parse; any failure in this block returns status 0.
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				String result = UtilShell.getInstance().doWindowsBat(shellPath, overTime);
				return buildResult(1, "", result);

			} catch (Exception e) {
				LogUtil.writeErrorLog("EXEC_BAT_IM", "EXEC_BAT_IM发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT_IM发生异常", "");
			}

		} else if ("EXEC_BAT_SILENCE".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				// Fixed 60,000 ms limit and a null mark for this quiet variant.
				String result = UtilShell.getInstance().doWindowsBat(shellPath, 60 * 1000L, null);
				return buildResult(1, "", result);

			} catch (Exception e) {
				LogUtil.writeErrorLog("EXEC_BAT_SILENCE", "EXEC_BAT_SILENCE发生异常,原因：", e);
				return buildResult(0, "EXEC_BAT_SILENCE发生异常", "");
			}

		}

		else if ("NettyShutdown".equals(action)) {
			// Marks the agent off and stops the socket client before killing the process.
			actionServer.nettyMarkOff();
			NettyCommon nettyCommon = NettyCommon.getInstance();
			nettyCommon.getSocketClient().stop();

			List<String> cmds = new ArrayList<String>();

			String name = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime name has the form pid@host on common JVMs, so 12345@node1 gives pid
			// 12345. The kill -9 below targets this JVM itself.
			String pid = name.split("@")[0];
			logger.info("update：当前运维平台代理pid:{}", pid);

			cmds.add("kill");
			cmds.add("-9");
			cmds.add(pid);
			UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 10 * 1000L, "kill monitor");
			return buildResult(1, "", 1);

		} else if ("configAction".equals(action)) {

			String fileName = (String) jsonObject.get("fileName");
			String operation = (String) jsonObject.get("operation");

			// Emptiness is checked on the encrypted values, before decrypting.
			if (StringUtil.isEmpty(fileName) || StringUtil.isEmpty(operation)) {
				return buildResult(0, "参数异常", null);
			}
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				operation = AESCoder.decrypt(operation, getSalt());

				// The alias e-monitor-robot maps to the agent's own conf/systemSetting.properties;
				// if that file is missing the reply is status 0.
				if ("e-monitor-robot".equals(fileName)) {
					fileName = helperRobot.getRobotRootPath() + File.separator + "conf" + File.separator + "systemSetting.properties";
					File file = new File(fileName);
					if (!file.exists()) {
						return buildResult(0, "systemSetting.properties文件不存在", "systemSetting.properties文件不存在");

					}

				}
				// The file extension picks the handler: .yaml or .yml go to ymlAction, everything
				// else to propAction. A null result (unknown operation) or an exception falls
				// through to the "not supported" reply.
				if (fileName.endsWith(".yaml") || fileName.endsWith(".yml")) {
					Map<String, Object> result = ymlAction(jsonObject, fileName, operation);
					if (result != null) {
						return result;
					}
				} else {
					Map<String, Object> value = propAction(jsonObject, fileName, operation);
					if (value != null) {
						return value;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if ("DiskCapacity".equals(action)) {

			String path = (String) jsonObject.get("path");

			if (StringUtil.isEmpty(path)) {
				return buildResult(0, "参数异常", null);
			}

			try {
				path = AESCoder.decrypt(path, getSalt());
				// msg is the string 1 here. An exception from decrypting or measuring falls
				// through to the "not supported" reply.
				return buildResult(1, "1", actionServer.getDiskCapacity(path));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		else if ("getMemInfo".equals(action)) {// 查询java进程内存消耗
			String pid = (String) jsonObject.get("pid");
			if (StringUtil.isEmpty(pid)) {
				return buildResult(0, "参数异常", null);
			}

			try {
				pid = AESCoder.decrypt(pid, getSalt());

				// The jstat used is <agent JDK>/bin/jstat, run against the decrypted pid.
				return buildResult(1, "1",
						OtherJavaProcessMonitorService
								.getJvmInfoByCmd(Paths.get(HelperRobot.getInstance().getRobotJDKPath(), "bin/jstat").toString(), pid));

			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "getMemInfo异常", e.getMessage());
			}
		}

		else if ("readFile".equals(action)) {// 按行读取纯文本文件

			String fileName = (String) jsonObject.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					// A missing file or an exception leaves the branch without a return, so the
					// caller gets the "not supported" reply. The read branch below returns status
					// 0 instead.
					return buildResult(1, "", FileUtil.getLineContendByChart(file, "utf-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("read".equals(action)) {// 读取文件

			String fileName = (String) jsonObject.get("fileName");
			try {
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				if (file.exists()) {
					// The whole file content is returned as data. A missing file or any exception
					// gives status 0 with null data.
					return buildResult(1, "", FileUtil.read(file.getAbsolutePath()));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("checkPort".equals(action)) {
			String port = (String) jsonObject.get("port");
			try {
				port = AESCoder.decrypt(port, getSalt());
				// Looks the port up through netstat output; decrypt failures give status 0.
				return buildResult(1, "", WeaverImHelper.checkPortByNetStat(port));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("netstat".equals(action)) {
			try {
				return buildResult(1, "", WeaverImHelper.getNetStat());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("tcp".equals(action)) {
			String host = (String) jsonObject.get("host");
			String port = (String) jsonObject.get("port");
			String input = (String) jsonObject.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				port = AESCoder.decrypt(port, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				// Sends input to host:port over TCP and returns the reply. port must parse as an
				// integer.
				return buildResult(1, "", WeaverImHelper.tcp(host, Integer.parseInt(port), input));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("webSocket".equals(action)) {
			String url = (String) jsonObject.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				return buildResult(1, "", WeaverImHelper.webSocket(url));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("tcps".equals(action)) {
			String host = (String) jsonObject.get("host");
			String ports = (String) jsonObject.get("ports");
			String input = (String) jsonObject.get("input");
			try {
				host = AESCoder.decrypt(host, getSalt());
				ports = AESCoder.decrypt(ports, getSalt());
				input = AESCoder.decrypt(input, getSalt());
				// ports is a JSON array of integers, and the same input is sent to each one.
				return buildResult(1, "", WeaverImHelper.tcps(host, JSON.parseArray(ports, Integer.class), input));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(0, "", null);

		} else if ("clearLog".equals(action)) {

			Long timeDiff = null;
			String fileName = "";
			String logPath = "";
			String serverName = "";
			String warringClear = "";
			try {
				// A decrypt or parse failure stops this sequence, so that field and all later ones
				// keep their initial null or empty values. Those values are still passed to
				// doClear below.
				timeDiff = Long.parseLong(AESCoder.decrypt((String) jsonObject.get("timeDiff"), getSalt()));
				fileName = AESCoder.decrypt((String) jsonObject.get("fileName"), getSalt());
				logPath = AESCoder.decrypt((String) jsonObject.get("logPath"), getSalt());
				serverName = AESCoder.decrypt((String) jsonObject.get("serverName"), getSalt());
				warringClear = AESCoder.decrypt((String) jsonObject.get("warringClear"), getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return buildResult(1, "", actionServer.doClear(timeDiff, fileName, logPath, serverName, warringClear));
		} else if ("getConfigValue".equals(action)) {// 获取配置值

			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");
			String fileType = (String) jsonObject.get("fileType");

			// Extra request keys prefixed cmr_ become replacement entries and keys prefixed cms_
			// become split entries, both stored without the prefix. Example: cmr_port becomes
			// port. The LinkedHashMap keeps the order in which the request's key set lists them.
			Map<String, String> configMatchReplace = new LinkedHashMap<String, String>();
			Iterator<String> keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) jsonObject.get(key));
				}
			}

			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) jsonObject.get(key));
				}
			}

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
				if (fileType != null)
					fileType = AESCoder.decrypt(fileType, getSalt());

				// Values are decrypted in place. Putting a new value under an existing key is not
				// a structural change, so iterating keySet while doing it does not throw.
				keys = configMatchReplace.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}

				keys = configMatchSplit.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fileType must parse as an int, so a missing or undecryptable fileType makes parseInt
			// throw out of execute.
			return buildResult(1, "",
					actionServer.getConfigValue(configMatch, configMatchReplace, configMatchSplit, filePath, Integer.parseInt(fileType)));
		} else if ("getMonitorConfigValue".equals(action)) {// 获取监控配置值

			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<String> result = new ArrayList<String>();
			// configMatch is a comma list, and the values found for each match are appended in
			// list order. A null configMatch throws here.
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs) {
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if (!CollectionUtils.isEmpty(monitorConfigValue)) {
					result.addAll(monitorConfigValue);
				}
			}
			return buildResult(1, "", result);

		}

		else if ("deleteDump".equals(action)) {// 清理HeapDumpPath目录下的hprof文件
			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<String> result = new ArrayList<String>();
			String[] configMatchs = configMatch.split(",");
			for (String match : configMatchs) {
				List<String> monitorConfigValue = MonitorConfigUtils.getMonitorConfigValue(match, filePath);
				if (!CollectionUtils.isEmpty(monitorConfigValue)) {

					for (String varValue : monitorConfigValue) {
						if (varValue.contains("-XX:HeapDumpPath=")) {

							// Captures the path after -XX:HeapDumpPath=, dropping one optional
							// opening quote and stopping at whitespace or a quote. Example:
							// -XX:HeapDumpPath="/data/dump" yields /data/dump.
							Pattern pattern = Pattern.compile("-XX:HeapDumpPath=[\"']?([^\\s\"']+)");

							Matcher matcher = pattern.matcher(varValue);
							String value = null;

							if (matcher.find()) {
								value = matcher.group(1);
							}

							File path = new File(value);
							// A directory value is scanned directly. A value naming a file, or a
							// path that does not exist, is replaced by its parent.
							File parentFile = path.isDirectory() ? path : path.getParentFile();

							File[] files = parentFile.listFiles();
							for (File file : files) {
								// Every file ending in .hprof in that directory is deleted,
								// whichever JVM wrote it.
								if (file.getName().endsWith(".hprof")) {
									System.out.println("hprof日志清理" + file.getName());
									file.delete();
								}
							}

						}

					}

				}
			}

			return buildResult(1, "", result);

		} else if ("updateMonitorConfigValue".equals(action)) {// 修改监控配置值

			String oldValue = (String) jsonObject.get("oldValue");
			String filePath = (String) jsonObject.get("filePath");
			String newValue = (String) jsonObject.get("newValue");

			try {
				if (newValue != null)
					newValue = AESCoder.decrypt(newValue, getSalt());
				if (oldValue != null)
					oldValue = AESCoder.decrypt(oldValue, getSalt());
				else {
					// When oldValue is absent it is set to the decrypted newValue, so the update
					// matches on the new value itself.
					oldValue = newValue;
				}
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "", MonitorConfigUtils.updateMonitorConfigValue(oldValue, newValue, filePath));

		} else if ("modifyConfig".equals(action)) {
			String configMatch = (String) jsonObject.get("configMatch");
			String filePath = (String) jsonObject.get("filePath");
			String fileType = (String) jsonObject.get("fileType");
			String value = (String) jsonObject.get("value");
			String configVerify = (String) jsonObject.get("configVerify");

			// Same prefix gathering as getConfigValue, except the cmr_ map is a HashMap, so its
			// entries reach modifyConfig in no fixed order. The cms_ map keeps request order.
			Map<String, String> configMatchReplace = new HashMap<String, String>();
			Iterator<String> keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cmr_")) {
					configMatchReplace.put(key.replace("cmr_", ""), (String) jsonObject.get(key));
				}
			}

			Map<String, String> configMatchSplit = new LinkedHashMap<String, String>();
			keys = jsonObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("cms_")) {
					configMatchSplit.put(key.replace("cms_", ""), (String) jsonObject.get(key));
				}
			}

			try {
				if (configMatch != null)
					configMatch = AESCoder.decrypt(configMatch, getSalt());
				if (filePath != null)
					filePath = AESCoder.decrypt(filePath, getSalt());
				if (fileType != null)
					fileType = AESCoder.decrypt(fileType, getSalt());
				if (value != null)
					value = AESCoder.decrypt(value, getSalt());
				if (configVerify != null)
					configVerify = AESCoder.decrypt(configVerify, getSalt());

				keys = configMatchReplace.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchReplace.put(key, AESCoder.decrypt(configMatchReplace.get(key), getSalt()));
				}

				keys = configMatchSplit.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					configMatchSplit.put(key, AESCoder.decrypt(configMatchSplit.get(key), getSalt()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// fileType must parse as an int, and configVerify may be null when it was not sent.
			return buildResult(1, "", actionServer.modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath,
					Integer.parseInt(fileType), configVerify));

		} else if ("CollectApiJarInfo".equals(action)) {
			return buildResult(1, "", actionServer.collectLocalData());

		} else if ("copyFile".equals(action)) {
			String source = (String) jsonObject.get("source");
			String target = (String) jsonObject.get("target");
			String type = (String) jsonObject.get("type");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，source：" + source, "");
				}

				target = AESCoder.decrypt(target, getSalt());
				type = AESCoder.decrypt(type, getSalt());

				// Type dir, or a source that is a directory, copies the whole tree with
				// copyDirectory; otherwise a single file is copied to the target path.
				if (!"dir".equals(type) && !sourceFile.isDirectory()) {
					FileUtils.copyFile(sourceFile, new File(target));

				} else {
					FileUtils.copyDirectory(sourceFile, new File(target));
				}
				File targetFile = new File(target);
				// Success is judged only by the target existing afterwards. An exception is logged
				// and falls through to the "not supported" reply.
				if (targetFile.exists()) {
					return buildResult(1, "复制成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "复制失败,source:" + source + ",target:" + target, "");
				}

			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件复制失败，原因：", e);
			}

		} else if ("covertFile".equals(action)) {
			String source = (String) jsonObject.get("source");

			try {
				source = AESCoder.decrypt(source, getSalt());
				// A failure returns status 0 with the source path in msg.
				ImUtil.covertFile(source);

			} catch (Exception e) {
				LogUtil.writeErrorLog("covertFile", "文件转换失败，原因：", e);
				return buildResult(0, "转换失败,source:" + source, "");
			}
			return buildResult(1, "转换成功,source:" + source, "");

		} else if ("getDiskUsage".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If decrypting fails, the still-encrypted string is measured as a path.
			return buildResult(1, "1", DiskUtil.getDiskUsage(dirPath));

		}

		else if ("getDiskFree".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buildResult(1, "1", DiskUtil.getDiskFree(dirPath));
		}
		else if("split_test".equals(action)){
			String jarname = (String) jsonObject.get("jarname");
			String libPath = (String) jsonObject.get("libPath");
			try {
				jarname = AESCoder.decrypt(jarname,getSalt());
			} catch (Exception e){
				// Decrypt failures in this branch are rethrown as RuntimeException out of execute,
				// unlike most branches.
				throw new RuntimeException(e);
			}
			try {
				libPath = AESCoder.decrypt(libPath,getSalt());
			} catch (Exception e){
				throw new RuntimeException(e);
			}
			// jarname is a comma list, passed as a mutable list to checkJarUpgrade together with
			// libPath.
			List<String> jarnames = new ArrayList<>(Arrays.asList(jarname.split(",")));
			return buildResult(1,"", SplitCommonHelper.checkJarUpgrade(jarnames, libPath));
		}
		else if("systemProp".equals(action)){
			String key = (String) jsonObject.get("key");
			try {
				key = AESCoder.decrypt(key,getSalt());
				// Reads a system property of the agent JVM; an unknown key gives null data with
				// status 1.
				String value = System.getProperty(key);
				return buildResult(1,"", value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}
		else if("COPY_DIR".equals(action)){
			String srcPath = (String) jsonObject.get("srcPath");
			String zipPath = (String) jsonObject.get("zipPath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				srcPath = AESCoder.decrypt(srcPath,getSalt());
				zipPath = AESCoder.decrypt(zipPath,getSalt());
				targetPath = AESCoder.decrypt(targetPath,getSalt());
				File srcServerDir = new File(srcPath);
				// ${monitor.home} in zipPath and targetPath is replaced by the application path.
				// Example: ${monitor.home}/bak/a.zip becomes <app path>/bak/a.zip.
				File zipFile = new File(zipPath.replace("${monitor.home}", RuntimeUtil.getAppPath()));
				if(!zipFile.getParentFile().exists()){
					zipFile.getParentFile().mkdirs();
				}
				zipFile.createNewFile();
				// The zip is written before the move, so a failed move leaves the archive in place
				// but the source where it was.
				UtilZip.toZip(srcServerDir.getAbsolutePath(),zipFile.getAbsolutePath(),true);

				// The source directory is moved under targetPath and keeps its name. A false
				// rename throws, and every failure here leaves execute as RuntimeException.
				boolean mv = srcServerDir.renameTo(new File(targetPath.replace("${monitor.home}", RuntimeUtil.getAppPath()),srcServerDir.getName()));
				if(!mv){
					throw new Exception("move file error");
				}
				return buildResult(1,"", mv);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else if ("checkFileAccess".equals(action)) {//检查文件读写
			String filePath = (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				logger.error("checkFileAccess 参数解密失败", e);
				return this.buildResult(0, "参数解密失败", null);
			}
			// Decrypt failure is answered with status 0; otherwise the access check result is
			// returned as data.
			FileAccessCheckResponse response = FileAccessHelper.check(filePath);
			return this.buildResult(1, "", response);
		} else if ("exists".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				// Reports existence only; it does not tell files from directories.
				return buildResult(1, "", file.exists());
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常,原因：", e);
				return buildResult(0, "", "判断文件是否存在发送异常");
			}
		}else if ("filesExists".equals(action)) {
			String paths = (String) jsonObject.get("paths");
			try {
				paths = AESCoder.decrypt(paths, getSalt());
				// paths is a JSON array. Each path maps to its existence flag, and duplicate paths
				// collapse into one key.
				List<String> pathss = JSON.parseArray(paths,String.class);
				Map<String,Boolean> rs =new HashMap<>();
				for(String path :pathss){
					rs.put(path,new File(path).exists());
				}
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断文件是否存在发送异常1,原因：", e);
				return buildResult(0, "", "判断文件是否存在发送异常1");
			}
		}else if ("listFileLengthGt0".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				// A path that exists but is a file makes listFiles return null. The resulting
				// exception is caught and answered with status 0.
				return buildResult(1, "", file.exists() && file.listFiles().length > 0);
			} catch (Exception e) {
				LogUtil.writeErrorLog("判断路径下是否存在文件发送异常,原因：", e);
				return buildResult(0, "", "判断路径下是否存在文件发送异常");
			}
		} else if ("agentConnect".equals(action)) {
			// Fixed reply used to test that the agent is reachable and decrypting works.
			return buildResult(1, "", "代理连通性正常！");
		}
		else if("registerServerDet".equals(action)){
			String installPathParam = (String) jsonObject.get("installPath");
			String  signClassParam= (String) jsonObject.get("signClassStr");
			try {
				String installPath = AESCoder.decrypt(installPathParam, getSalt());
				String signClassStr = AESCoder.decrypt(signClassParam, getSalt());
				// Any failure, including decrypt, leaves execute as RuntimeException.
				return buildResult(1,"",registerServerDet(installPath,signClassStr));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if("unregisteredServerDet".equals(action)){
			String  basePathParam= (String) jsonObject.get("basePath");
			try {
				String basePath = AESCoder.decrypt(basePathParam, getSalt());
				return buildResult(1,"",unregisteredServerDet(basePath));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if ("fileList".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				// Returns bare names in listing order. A path that is a file gives a null list,
				// and the resulting exception becomes status 0.
				return buildResult(1, "",Arrays.asList(file.list()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：", e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}
		else if ("fileDetailList".equals(action)) {
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					return buildResult(0, "", "文件不存在，路径：" + path);
				}
				String finalPath = path;
				// Each entry reports name, lastModified in epoch milliseconds and length in bytes.
				// A plain file path makes requireNonNull throw, which is answered with status 0.
				return buildResult(1, "",Arrays.stream(Objects.requireNonNull(file.list())).map(fileName -> {
					File childFile = new File(finalPath, fileName);
					Map<String,Object> detail = new HashMap<>();
					detail.put("fileName",fileName);
					detail.put("lastModifyTime",childFile.lastModified());
					detail.put("fileSize",childFile.length());
					return detail;
				}).collect(Collectors.toList()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("获取文件列表异常,原因：", e);
				return buildResult(0, "", "获取文件列表异常");
			}
		}

		else if ("updateFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String source = (String) jsonObject.get("source");
			String target = (String) jsonObject.get("target");
			String check = (String) jsonObject.get("check");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				source = AESCoder.decrypt(source, getSalt());
				target = AESCoder.decrypt(target, getSalt());
				check = AESCoder.decrypt(check, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			String contend = FileUtil.getContend(new File(filePath), "utf-8");
			// The file must contain source. This test runs before the check test, so a file
			// lacking source fails even if check is already present.
			if(!contend.contains(source)){
				LogUtil.writeLog("updateFile","更新失败，文件中不包含需要更新的内容");
				return buildResult(0, "", "更新失败，文件中不包含需要更新的内容");
			}
			// A non-empty check string that is already in the file means the edit was applied
			// before. The file is left untouched and reported as success.
			if(StringUtil.isNotEmpty(check) && contend.contains(check)){
				LogUtil.writeLog("updateFile","文件中已包含需要更新的内容");
				return buildResult(1, "", true);
			}
			// Every occurrence of source is replaced, not just the first. Example: source a and
			// target b turn "a=a" into "b=b".
			String replace = contend.replace(source, target);
			List<String> contentList = new ArrayList<>();
			contentList.add(replace);
			try {
				// The whole updated text is written back as one list element.
				FileUtil.writeToFile(filePath,contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("writeToFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String content = (String) jsonObject.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				// The decrypted content is written as the file's entire content.
				FileUtil.writeToFile(filePath,contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("writeToFilePreservePermissions".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String content = (String) jsonObject.get("content");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				content = AESCoder.decrypt(content, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			List<String> contentList = new ArrayList<>();
			contentList.add(content);
			try {
				// Same as writeToFile but through the permission-keeping writer, in UTF-8.
				FileUtil.writeToFilePreservePermissions(filePath,"utf-8",contentList);
			} catch (IOException e) {
				LogUtil.writeErrorLog("写入文件失败，原因：", e);
				return buildResult(0, "", "写入文件失败");
			}
			return buildResult(1, "", true);
		}
		else if ("power".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "", "参数转换失败");
			}
			try {
				// FileUtil.power changes the permissions of the decrypted path; any exception
				// becomes status 0.
				FileUtil.power(new File(filePath));
			} catch (Exception e) {
				LogUtil.writeErrorLog("文件赋权失败，原因：", e);
				return buildResult(0, "", "文件赋权失败");
			}
			return buildResult(1, "", true);
		}
		else if ("getServerTimeZone".equals(action)) {
			// Status is 0 here even on success; callers read the zone from data.
			return buildResult(0, "", getServerTimeZone());
		} else if ("PropUtilRemoveKey".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			String key = (String) jsonObject.get("key");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				key = AESCoder.decrypt(key, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数转换失败，原因：", e);
				return buildResult(0, "参数转换失败", false);
			}
			File file = new File(filePath);
			if (!file.exists()) {
				// The log line records the absolute path and the false existence flag.
				LogUtil.writeLog("", file.getAbsolutePath() + "文件不存在：" + file.exists());
				return buildResult(0, "文件不存在", false);
			}
			boolean flag = PropUtil.remove(filePath, key);
			// Status is 0 on this path too; data carries PropUtil.remove's boolean.
			return buildResult(0, "", flag);
		}else if ("backupAndDelFile".equals(action)) {
			String filePath =  (String) jsonObject.get("filePath");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				File file = new File(filePath);
				if(!file.exists()){
					// A missing file is answered with status 1 and data -1, not with an error.
					logger.info("备份删除文件{},{}", file.getAbsolutePath(),"文件不存在");
					return buildResult(1, "", "-1");
				}
				// The file is copied into <resinHome>/app/fusionTmp/<path with separators replaced
				// by _>/. Example: /opt/a/b.txt on Linux goes to fusionTmp/_opt_a_b.txt/b.txt,
				// then the original is deleted quietly.
				FileUtils.copyFileToDirectory(file,new File(MonitroConfig.init().resinHome,
						"app/fusionTmp/"+filePath.replace(File.separator,"_")));
				boolean rs = FileUtils.deleteQuietly(file);
				logger.info("备份删除文件{},{}", file.getAbsolutePath(),rs? "成功":"失败");
				return buildResult(1, "", rs);
			} catch (Exception e) {
				LogUtil.writeErrorLog("备份删除文件异常,原因：", e);
				return buildResult(0, "", "备份删除文件异常");
			}
		}
		else if("getDiskSpace".equals(action)){
			String directory = (String) jsonObject.get("directory");
			try {
				directory = AESCoder.decrypt(directory, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(directory);
			if(file.exists() && file.isDirectory()){
				Path dir = Paths.get(directory);
				FileStore fileStore = null;
				try {
					fileStore = Files.getFileStore(dir);
					// Usable space in MiB by integer division. Example: 5,368,709,120 bytes gives
					// 5120.
					Long space = fileStore.getUsableSpace()/1024/1024;
					return buildResult(1, "",space);
				} catch (Exception e) {
					LogUtil.writeErrorLog("getDiskSpace","获取磁盘空间异常，原因：",e);
					return buildResult(0, "", "获取磁盘空间异常");
				}
			}
			LogUtil.writeLog("getDiskSpace","",directory+"目录不存在或不是一个目录");
			// A missing or non-directory path returns null instead of a result map.
			return null;
		}
		else if("getOneStackContent".equals(action)){
			String dir = (String) jsonObject.get("dir");
			try {
				dir = AESCoder.decrypt(dir, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String endTime = (String) jsonObject.get("endTime");
			try {
				endTime = AESCoder.decrypt(endTime, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			// Thread dumps are read from <app path>/collect/monitor-robot-ecology/thread/<dir>.
			String path = Paths.get(RuntimeUtil.getAppPath(),"collect/monitor-robot-ecology/thread/",dir).toString();
			// endTime must be yyyy-MM-dd HH:mm:ss; a value that is still encrypted or malformed
			// makes parse throw out of execute.
			LocalDateTime localDateTime = LocalDateTime.parse(endTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			try {
				return buildResult(1, "", JStackBatchParser.getOneStackContent(path,localDateTime));
			} catch (IOException e) {
				return buildResult(0, "", "getOneStackContent解析堆栈内容异常");
			}
		}
		else if("getFileSize".equals(action)){
			String filePath = (String) jsonObject.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				// Uses hutool's size for the decrypted path, whether a file or a directory.
				return buildResult(1, "", cn.hutool.core.io.FileUtil.size(file));
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}
		else if("isDirectory".equals(action)){
			String filePath = (String) jsonObject.get("file");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File file = new File(filePath);
			try {
				// The message in the catch is shared text; isDirectory itself returns false for a
				// missing path rather than throwing.
				return buildResult(1, "", file.isDirectory());
			} catch (Exception e) {
				return buildResult(0, "", "getFileSize获取磁盘空间异常");
			}
		}
		else if("deleteFile".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
				File file = new File(path);
				if(!file.exists()){
					LogUtil.writeLog("deleteFile","要删除的文件不存在，路径：" + path);
					return buildResult(0, "", "要删除的文件不存在");
				}
				// Directories are removed recursively; plain files through File.delete, whose
				// boolean is not checked.
				if(file.isDirectory()){
					FileUtils.deleteDirectory(file);
				}else {
					file.delete();
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				LogUtil.writeErrorLog("deleteFile","删除文件发生异常,原因：", e);
				return buildResult(0, "", "删除文件发生异常");
			}
		}
		else if ("clearDirectoryRetain1Day".equals(action)) {
			String dirPath = (String) jsonObject.get("dirPath");
			String test = (String) jsonObject.get("test");

			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				test = AESCoder.decrypt(test, getSalt());
				File file = new File(dirPath);
				if (!file.exists()) {
					logger.info("要清理的文件夹不存在{}", dirPath);
					return buildResult(0, "", "要清理的文件夹不存在");
				}
				if (StringUtils.isEmpty(dirPath)) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				// Several guards refuse the job: a missing path, the root /, a path whose absolute
				// form contains the test string, and a non-directory.
				if (new File(dirPath).getAbsolutePath().equals("/")) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (new File(dirPath).getAbsolutePath().contains(test)) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				if (!file.isDirectory()) {
					logger.error("要清理的不是文件夹{}", dirPath);
					return buildResult(0, "", "要清理的不是文件夹");
				}
				// Only top-level entries are judged, each by its own last-modified date. A
				// directory is removed whole if that date is not today, whatever the dates of the
				// files inside it.
				for (File f : file.listFiles()) {
					try {
						// "Today" is the calendar date in the default zone. An entry modified at
						// 23:59 the previous day is deleted at 00:01, although it is only minutes
						// old.
						if (!isToDay(new Date(f.lastModified()))) {
							if (f.isDirectory()) {
								FileUtils.deleteDirectory(f);
							} else {
								f.delete();
							}
						}
					} catch (Exception e) {
						// A failure on one entry is logged and the loop continues with the rest.
						logger.error("清理文件夹异常继续{}", e);
					}
				}
				return buildResult(1, "", true);
			} catch (Exception e) {
				logger.error("清理文件夹异常", e);
				return buildResult(0, "", "清理文件夹异常");
			}
		}
		else if("moveFile".equals(action)){
			String source = (String) jsonObject.get("path");
			String target = (String) jsonObject.get("targetPath");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，path：" + source, "");
				}

				target = AESCoder.decrypt(target, getSalt());

				// moveDirectory needs a directory source; a file source throws and falls through
				// to the "not supported" reply.
				FileUtils.moveDirectory(sourceFile, new File(target));

				File targetFile = new File(target);
				if (targetFile.exists()) {
					return buildResult(1, "移动成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "移动失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件移动失败，原因：", e);
			}

		}

		else if ("executeShell".equals(action)) {

			String executePath = (String) jsonObject.get("executePath");
			String executeCmd = (String) jsonObject.get("executeCmd");
			try {
				executePath = AESCoder.decrypt(executePath, getSalt());
				executeCmd = AESCoder.decrypt(executeCmd, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			// The boolean from executeShell is returned as data with status 1.
			return buildResult(1, "", executeShell(executePath, executeCmd));
		}

		else if("zipFile".equals(action)){
			String source = (String) jsonObject.get("path");
			String target = (String) jsonObject.get("targetPath");

			try {
				source = AESCoder.decrypt(source, getSalt());
				File sourceFile = new File(source);
				if (!sourceFile.exists()) {
					return buildResult(0, "文件不存在，path：" + source, "");
				}
				target = AESCoder.decrypt(target, getSalt());
				// The target's parent directories are created before zipping.
				File parent = new File(target).getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
				// true asks toZip to keep the source's directory structure; success is then judged
				// by the archive existing.
				UtilZip.toZip(source, target, true);
				File targetFile = new File(target);
				if (targetFile.exists()) {
					return buildResult(1, "压缩成功,source:" + source + ",target:" + target, "");
				} else {
					return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("copyFile", "文件移动失败，原因：", e);
				return buildResult(0, "压缩失败,source:" + source + ",target:" + target, "");
			}
		}
		else if("mvLib".equals(action)){
			String libPath = (String) jsonObject.get("libPath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				libPath = AESCoder.decrypt(libPath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				File lib = new File(libPath);
				File target = new File(targetPath);
				if (!target.exists()) {
					target.mkdirs();
				}
				logger.info("Tools:mvLib:libPath:"+ libPath + ",target:" + targetPath);
				// Lists the names in lib. Those not returned by JarUtils.removeDuplicateJars are
				// renamed into targetPath; rename results are not checked.
				List<String> all = Arrays.stream(lib.listFiles()).map(File::getName).collect(Collectors.toList());
				List<String> high = JarUtils.removeDuplicateJars(all);
				List<String> low = new ArrayList<>(all);
				low.removeAll(high);

				low.forEach(lo->logger.info("Tools:mvLib:"+lo));
				String finalLibPath = libPath;
				String finalTargetPath = targetPath;
				low.forEach(lo->new File(finalLibPath,lo).renameTo(new File(finalTargetPath,lo)));
				return buildResult(1, "", 1);
			} catch (Exception e) {
				return buildResult(0, "Tools:mvLib失败,libPath:" + libPath + ",target:" + targetPath, "");
			}
		}
		else if ("getHttp".equals(action)) {
			String url = (String) jsonObject.get("url");
			try {
				url = AESCoder.decrypt(url, getSalt());
				// Performs an HTTP GET with a 5000 ms timeout and returns the response body as
				// data.
				return buildResult(1, "getHttp",HttpUtil.get(url, 5000));
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "getHttp错误", false);
			}
		}else if ("getOsProcesses".equals(action)) {
			String filterNames = (String) jsonObject.get("filterNames");
			try {
				filterNames = AESCoder.decrypt(filterNames, getSalt());
			} catch (Exception e) {
				logger.error("获取所有进程异常",e);
			}
			String filterPaths = (String) jsonObject.get("filterPaths");
			try {
				filterPaths = AESCoder.decrypt(filterPaths, getSalt());
			} catch (Exception e) {
				logger.error("获取所有进程异常",e);
			}
			try {
				// Filter values that fail to decrypt are logged and passed on still encrypted.
				return buildResult(1, "获取所有进程",OshiScanHelper.getOsProcesses(filterNames,filterPaths));
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取所有进程错误", false);
			}
		}else if ("getProcessMemTop10".equals(action)) {
			try {
				return buildResult(1, "获取进程内存top10",actionServer.getProcessMemTop10());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程内存top10异常", false);
			}
		}else if ("getProcessCpuTop10".equals(action)) {
			try {
				return buildResult(1, "获取进程Cputop10",actionServer.getProcessCpuTop10());
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "获取进程Cputop10异常", false);
			}
		}
		else if ("setMonitorProp".equals(action)) {
			String config = (String) jsonObject.get("config");
			String key = (String) jsonObject.get("key");
			String value = (String) jsonObject.get("value");
			File propFile;
			try {
				config = AESCoder.decrypt(config, getSalt());
				key = AESCoder.decrypt(key, getSalt());
				value = AESCoder.decrypt(value, getSalt());
				// config is a file name under the application conf path, created with its parents
				// when missing, before the key is written.
				propFile = new File(RuntimeUtil.getAppConfPath(),config);
				if(!propFile.exists()){
					propFile.getParentFile().mkdirs();
					propFile.createNewFile();
				}
				PropUtil.writeProperties(propFile.getAbsolutePath(),key,value);
			} catch (Exception e) {
				e.printStackTrace();
				return buildResult(0, "保存配置错误", false);
			}
			return buildResult(1, "保存配置成功",true);
		}
		else if("unzipFile".equals(action)){
			String srcPath = (String) jsonObject.get("srcPath");
			String dest = (String) jsonObject.get("dest");
			try {
				srcPath = AESCoder.decrypt(srcPath, getSalt());
				dest = AESCoder.decrypt(dest, getSalt());
				LogUtil.writeLog("unzipFile",
						"开始解压文件，source=" + srcPath + ",target=" + dest);
				// Extracted with ZipUtils.unpack, then made executable by chmod on non-Windows.
				// Success is judged only by dest existing.
				ZipUtils.unpack(new File(srcPath),new File(dest));
				chmod(dest);
				File file = new File(dest);
				if (file.exists()) {
					LogUtil.writeLog("unzipFile", "解压文件成功");
					return buildResult(1, "解压文件成功", true);
				}
				LogUtil.writeLog("unzipFile", "解压文件失败");
				return buildResult(0, "解压文件失败", false);
			} catch (Exception e) {
				LogUtil.writeErrorLog("unzipFile", "解压文件异常，原因：", e);
				return buildResult(0, "解压文件异常", false);
			}
		}
		else if ("execSystemCommand".equals(action)) {
			String path = (String) jsonObject.get("installPath");
			String command = (String) jsonObject.get("command");
			try {
				command = AESCoder.decrypt(command, getSalt());
				// Blank installPath, tested before decrypting, runs the command and returns its
				// output lines. Otherwise the command runs in that directory and only true is
				// returned.
				if(StrUtil.isBlank(path)){
					List<String> lines = CommandUtil.execSystemCommand(command, Boolean.valueOf(true));
					return buildResult(1, "执行成功", lines);
				}else{
					path = AESCoder.decrypt(path, getSalt());
					CommandUtil.execSystemCommand(command, path);
					return buildResult(1, "执行成功", true);
				}

			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败"+e, false);
			}
		} else if ("safeRenameDirectory".equals(action)) {
			String sourcePath = (String) jsonObject.get("sourcePath");
			String targetPath = (String) jsonObject.get("targetPath");
			try {
				sourcePath = AESCoder.decrypt(sourcePath, getSalt());
				targetPath = AESCoder.decrypt(targetPath, getSalt());
				// The third argument is passed through as the attempt count for the rename helper.
				WindowsHandleUtil.safeRenameDirectory(sourcePath,targetPath, 3);
				return buildResult(1, "移动文件成功", true);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e,"移动文件失败");
				return buildResult(0, "移动文件失败"+e, false);
			}
		}
		else if("arthasCreateJavaFileEdit".equals(action)){
			String filepath = jsonObject.get("filepath").toString();
			String type = jsonObject.getString("type");
			try {
				filepath = AESCoder.decrypt(filepath, getSalt());
				type = AESCoder.decrypt(type, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.error("action"+action);
			logger.error("filepath"+filepath);
			logger.error("type"+type);
			// type selects get, add, delete or addByLineNum. Every reply in this branch uses
			// status 0, and a delete of a missing file falls through to the "not supported" reply.
			if ("get".equals(type)) {
				BufferedReader br = null;
				StringBuffer fileContent =new StringBuffer();
				File file =new File(filepath);
				if (file!=null){
					try {
						br = new BufferedReader(new FileReader(file));
						String line = null;
						int lineNumber = 0;
						while ((line = br.readLine()) != null) {
							// Each line is prefixed with its 0-based number. Example: the first
							// line comes back as 行号:0|package a;.
							fileContent.append("行号:" + lineNumber++).append("|").append(line).append("\n");
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
				return buildResult(0, "文件获取正常", fileContent.toString());
			} else if ("add".equals(type)) {
				String logContent = jsonObject.getString("logContent");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// Overwrites the whole file with logContent in UTF-8.
				writeFilecontent(new File(filepath),logContent);
				return buildResult(0, "文件修改成功", true);
			}
			else if("delete".equals(type)){
				File file = new File(filepath);
				if(file.exists()){
					try {
						file.delete();
						return buildResult(0, "删除成功", true);
					}catch (Exception e){
						logger.info("错误文件：" + filepath + ";错误信息：{}", e.getMessage(), e);
						return this.buildResult(0,"删除失败"+e,false);
					}
				}
			}
			else if ("addByLineNum".equals(type)) {
				String logContent = jsonObject.getString("logContent");
				String lineNumStr = jsonObject.getString("lineNum");
				try {
					logContent = AESCoder.decrypt(logContent, getSalt());
					lineNumStr = AESCoder.decrypt(lineNumStr, getSalt());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// lineNum is a 0-based index into the file's lines. 0 inserts before the first
				// line and the line count appends at the end; a larger value makes List.add throw
				// out of execute.
				int lineNum = Integer.parseInt(lineNumStr);
				File file = new File(filepath);
				if (file.exists()) {
					// 读取文件中的内容
					List<String> lines = new ArrayList<>();
					try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
						String line;
						while ((line = reader.readLine()) != null) {
							lines.add(line);
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}
					// 在指定行号插入内容
					lines.add(lineNum, logContent);

					// 写回修改后的内容
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
						for (String line : lines) {
							writer.write(line);
							writer.newLine();
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
					}

					return buildResult(0, "修改文件成功", "修改文件成功");
				} else {
					return buildResult(0, "修改文件失败", "未找到文件");
				}
			}

		} else if ("getAllClassName".equals(action)) {
			String serverName = (String) jsonObject.get("serverName");
			String className = (String) jsonObject.get("className");
			try {
				serverName = AESCoder.decrypt(serverName, getSalt());
				className = AESCoder.decrypt(className, getSalt());
				String result = null;
				// Searches under /tmp/arthasfile/<serverName> recursively.
				File folder = new File("/tmp/arthasfile/" + serverName);
				List<String> filePaths = new ArrayList<>();
				// 调用方法递归搜索类名
				searchClassFiles(folder, className.replace(".java", ""), filePaths);
				// 将上述filePaths中的对应内容转为String
				result = String.join(",", filePaths);
				// Matches .class files whose names contain className without .java, so inner
				// classes such as Foo$1.class match Foo too. The paths are joined with commas.
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		} else if("editNginxConfig".equals(action)){
			//   获取nginx.conf的路径和需要改变的状态
			String result = "";
			String nginxConfPath = (String) jsonObject.get("nginxConfPath");
			String editStatus = (String) jsonObject.get("editStatus");
			try {
				nginxConfPath = AESCoder.decrypt(nginxConfPath, getSalt());
				editStatus = AESCoder.decrypt(editStatus, getSalt());
				// Boolean.valueOf gives true only for true in any case; anything else comments the
				// directive out.
				boolean status = Boolean.valueOf(editStatus);
				try {
					// 读取文件中的所有行
					List<String> lines = Files.readAllLines(Paths.get(nginxConfPath));

					// 用于存储修改后的行
					List<String> modifiedLines = lines.stream()
							.map(line -> {
								// 包含access_log的行按状态改为开启或注释掉
								if (StringUtils.isNotBlank(line) && line.contains("access_log") && status) {
									// Every non-blank line containing access_log, including ones
									// already commented or inside other blocks, is replaced whole
									// by this fixed directive. Its original indentation and log
									// path are lost.
									return "access_log logs/access.log main;";
								} else if (StringUtils.isNotBlank(line) && line.contains("access_log") && !status) {
									return "#access_log logs/access.log main;";
								} else {
									return line;
								}
							})
							.collect(Collectors.toList());

					// 将修改后的行写回到同一个文件中
					Files.write(Paths.get(nginxConfPath), modifiedLines);

					result = "nginx.conf has been modified successfully.";
				} catch (IOException e) {
					// 处理文件读写异常
					e.printStackTrace();
					result = "nginx.conf has been modified failure.";
				}
				// Status is 0 whether the file was rewritten or not; result holds the outcome
				// text.
				return buildResult(0, "true", result);
			} catch (Exception e) {
				LogUtil.writeErrorLog("执行系统命令失败,原因：", e);
				return buildResult(0, "执行系统命令失败" + e, false);
			}
		} else if ("getRobotPID".equals(action)){
			try {
				// 获取系统的信息
				SystemInfo systemInfo = new SystemInfo();
				// 获取当前进程的pid
				int pid = systemInfo.getOperatingSystem().getProcessId();
				// The pid comes from OSHI's view of the current process.
				return buildResult(1,"true",pid);
			} catch (Exception e){
				logger.error("获取pid错误",e);
				return buildResult(0,"获取pid错误"+e,false);
			}
		} else if ("getFilePermissionInfo".equals(action)){
			try {
				String fileName = jsonObject.getString("file");
				fileName = AESCoder.decrypt(fileName, getSalt());
				File file = new File(fileName);
				FilePermissionInfoVO filePermissionInfoVO = new FilePermissionInfoVO();
				filePermissionInfoVO.setPath(fileName);
				// Records the owner of the path and of each direct child, plus the user the agent
				// runs as. A path that is not a directory makes requireNonNull throw, which is
				// answered with status 0.
				filePermissionInfoVO.setUser(FilePermissionHelper.getOwnerForPath(fileName));
				filePermissionInfoVO.setRobotUser(FilePermissionHelper.getOwner());
				List<FilePermissionInfoVO> childs = new ArrayList<>();
				for (File childFile: Objects.requireNonNull(file.listFiles())){
					FilePermissionInfoVO child = new FilePermissionInfoVO();
					child.setPath(childFile.getAbsolutePath());
					child.setUser(FilePermissionHelper.getOwnerForPath(childFile.getAbsolutePath()));
					childs.add(child);
				}
				filePermissionInfoVO.setChildUser(childs);
				return buildResult(1,"true",filePermissionInfoVO);
			} catch (Exception e){
				logger.error("获取目录权限异常",e);
				return buildResult(0,"获取目录权限异常"+e,false);
			}
		} else if ("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER".equals(action)) {

			String shellPath = jsonObject.getString("shellPath");
			String execPath = jsonObject.getString("execPath");
			String overTimeStr = jsonObject.getString("overTime");
			String mark = jsonObject.getString("mark");
			String targetPage = jsonObject.getString("targetPage");
			String dataType = jsonObject.getString("dataType");

			long overTime = -1;
			try {
				shellPath = AESCoder.decrypt(shellPath, getSalt());
				execPath = AESCoder.decrypt(execPath, getSalt());
				overTime = Long.parseLong(AESCoder.decrypt(overTimeStr, getSalt()));
				mark = AESCoder.decrypt(mark, getSalt());
				targetPage = AESCoder.decrypt(targetPage, getSalt());
				dataType = AESCoder.decrypt(dataType, getSalt());

			} catch (Exception e) {
				e.printStackTrace();
			}

			File director = StringUtil.hasText(execPath) ? new File(execPath) : null;
			// 获取系统的 Java 安装路径
			String javaHome = System.getProperty("java.home");
			// Removing /jre turns a JRE home such as /usr/jdk/jre into /usr/jdk, where bin/javac
			// lives.
			javaHome = javaHome.replace("/jre","");
			// 获取shellpath中 /bin/javac 及其之后的内容
			String binPart = shellPath.substring(shellPath.indexOf("/bin/javac"));

			// 将系统路径和 /bin/javac 及其之后的内容拼接起来
			shellPath = javaHome + binPart;

			// shellPath is rebuilt as that JDK plus everything from /bin/javac on. Example:
			// java.home /usr/jdk/jre and shellPath /x/bin/javac A.java give /usr/jdk/bin/javac
			// A.java. A shellPath without /bin/javac makes substring throw. This runner gets a
			// real newline as separator, unlike the other script branches.
			return buildResult(1, "",
					UtilShell.getInstance().executeScriptNormal(shellPath, director, "\n", overTime, mark, targetPage, dataType));
		} else if ("queryConfigList".equals(action)){
			String configPath = (String) jsonObject.get("configPath");
			try {
				configPath = AESCoder.decrypt(configPath, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			File file = new File(configPath);
			if(!file.exists()){
				return this.buildResult(0,"获取配置失败", "未找到配置文件");
			}
			String[] list = file.list();

			// Returns the bare names in the config directory.
			return this.buildResult(1,"获取配置成功", CollUtil.toList(list));
		} else if ("serviceCompression".equals(action)){
			// 源目录
			String serverDir = (String) jsonObject.get("serverDir");
			String serverName = (String) jsonObject.get("serverName");
			// 备份目录
			String realBakPath = (String) jsonObject.get("realBakPath");
			//是否有附加skipPaths
			boolean hasLinuxZipExtraSkipCodes = jsonObject.containsKey("linuxZipExtraSkipCodes");
			// Whether linuxZipExtraSkipCodes is decrypted depends on the key being present, not on
			// its value. When absent it stays null and is passed on as an empty string.
			String linuxZipExtraSkipCodes = (String) jsonObject.get("linuxZipExtraSkipCodes");

			try {
				serverDir = AESCoder.decrypt(serverDir, getSalt());
				serverName = AESCoder.decrypt(serverName, getSalt());
				realBakPath = AESCoder.decrypt(realBakPath, getSalt());
				if(hasLinuxZipExtraSkipCodes){
					linuxZipExtraSkipCodes = AESCoder.decrypt(linuxZipExtraSkipCodes, getSalt());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// 验证源服务是否存在
			if (!cn.hutool.core.io.FileUtil.exist(serverDir)) {
				LoggerUtil.writeInfoLog("Ecology Backup: 服务文件 " + serverDir + " 不存在");
				return this.buildResult(0,"文件不存在", "fileNotExists");
			}
			// A null result means the backup directory exists and is writable. Any other value is
			// an error reply returned as is.
			Map<String, Object> dirResult = createDirectorySecurely(realBakPath,"Ecology Backup");
			if (dirResult != null) return dirResult;

			try {
					// Entries are relative to serverDir, and isExcluded matches an entry or
					// anything under it. The top-level names are always listed; the deeper classes
					// paths are added only when they exist.
					List<String> excludeFolders = new ArrayList<>(Arrays.asList("log", "logs", "temp", "versionupgrade", "commondb", "sqlupgrade", "data", "languagepack"));

					// classes下的可选目录，仅当目录存在时才加入排除
					List<String> classpathExcludes = Arrays.asList(
							"webapps/ROOT/WEB-INF/classes/commondb",
							"webapps/ROOT/WEB-INF/classes/sqlupgrade",
							"webapps/ROOT/WEB-INF/classes/data",
							"webapps/ROOT/WEB-INF/classes/languagepack"
					);
					for (String rel : classpathExcludes) {
						if (StringUtils.isBlank(rel)) {
							continue;
						}
						if (new File(serverDir, rel).exists() && !excludeFolders.contains(rel)) {
							excludeFolders.add(rel);
						}
					}

					// E10业务服务备份排除runtime目录
					boolean excludeE10Runtime = isE10BusinessServiceRoot(serverDir, serverName)
							&& StringUtils.isNotBlank(serverDir)
							&& new File(serverDir, "runtime").exists();
					// runtime is excluded only when isE10BusinessServiceRoot matches the service
					// name or directory and serverDir/runtime exists.
					if (excludeE10Runtime && !excludeFolders.contains("runtime")) {
						excludeFolders.add("runtime");
						LoggerUtil.writeInfoLog("Ecology Backup: E10业务服务备份排除runtime目录");
					}

					// 集成部署weaver-im服务（名称不含leveldb）时，排除db目录
					if (serverName != null && serverName.contains("weaver-im") && !serverName.contains("leveldb")) {
					// For weaver-im services whose name lacks leveldb, db and weaver-im/db are
					// excluded when they exist.
					List<String> weaverImExcludes = Arrays.asList(
							"db",
							"weaver-im/db"
					);
					for (String rel : weaverImExcludes) {
						if (StringUtils.isBlank(rel)) {
							continue;
						}
						if (new File(serverDir, rel).exists() && !excludeFolders.contains(rel)) {
							excludeFolders.add(rel);
						}
					}
					LoggerUtil.writeInfoLog("Ecology Backup: 集成部署weaver-im服务，排除leveldb相关目录");
				}


					// The archive path is realBakPath/serverName with no extension added. Example:
					// /bak plus svc gives /bak/svc. compressFolder retries once and throws if both
					// attempts fail.
					compressFolder(serverDir, realBakPath + File.separator + serverName, excludeFolders, StrUtil.emptyToDefault(linuxZipExtraSkipCodes,""));
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩备份文件 " + serverName + " 失败");
				return this.buildResult(0,"压缩备份文件" + serverName + " 失败", "backupFailed");
			}

			// data is the archive path, for the caller to locate or clean up later.
			return this.buildResult(1,"备份成功", realBakPath + File.separator + serverName);
		} else if ("getTomcatWindowsUpgradeCapabilities".equals(action)){
			// All three capability flags mirror whether this agent runs on Windows; the protocol
			// version is sent regardless.
			boolean windowsPlatform = SystemUtil.getOsInfo().isWindows();
			Map<String, Object> capabilities = new HashMap<String, Object>();
			capabilities.put("windowsUpgradeProtocolVersion", WINDOWS_UPGRADE_PROTOCOL_VERSION);
			capabilities.put("windowsPlatform", windowsPlatform);
			capabilities.put("transactionalServiceLifecycle", windowsPlatform);
			capabilities.put("scmRunningVerification", windowsPlatform);
			return buildResult(1, "success", capabilities);
		} else if ("upgradeMiddleware".equals(action) || isTransactionalWindowsUpgradeAction(action)){
			// 中间件升级
			boolean transactionalWindowsUpgrade = shouldStartWindowsServiceAfterUpgrade(action);
			// The transactional action needs Windows service control, so it is refused before any
			// field is decrypted on other systems.
			if (transactionalWindowsUpgrade && !SystemUtil.getOsInfo().isWindows()){
				return buildResult(0, "Windows Tomcat事务升级仅支持Windows代理", null);
			}
			String installPath = (String) jsonObject.get("installPath");
			String tomcatFile = (String) jsonObject.get("tomcatFile");
			String targetId = (String) jsonObject.get("targetId");
			String ip = (String) jsonObject.get("ip");
			String backupTimestamp = (String) jsonObject.get("backupTimestamp");
			String serverName = (String) jsonObject.get("serverName");
			String serverPort = (String) jsonObject.get("serverPort");
			try {
				LoggerUtil.writeInfoLog("开始解密升级参数");
				installPath = AESCoder.decrypt(installPath, getSalt());
				tomcatFile = AESCoder.decrypt(tomcatFile, getSalt());
				targetId = AESCoder.decrypt(targetId, getSalt());
				ip = AESCoder.decrypt(ip, getSalt());
				backupTimestamp = AESCoder.decrypt(backupTimestamp, getSalt());
				// serverName/serverPort 为可选参数，仅在非空时解密
				serverName = StrUtil.isNotBlank(serverName) ? AESCoder.decrypt(serverName, getSalt()) : serverName;
				// serverName and serverPort may be blank. Blank ones are passed through
				// undecrypted and later fall back to candidates derived from the directory and to
				// the port read from the backup.
				serverPort = StrUtil.isNotBlank(serverPort) ? AESCoder.decrypt(serverPort, getSalt()) : serverPort;
				LoggerUtil.writeInfoLog("解密参数成功: installPath=" + installPath + ", tomcatFile=" + tomcatFile);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "解密参数失败");
				return buildResult(0, "参数解密失败", e.getMessage());
			}
			
			// 安装路径不能为空
			if (StrUtil.isBlank(installPath)) {
				return buildResult(0, "Tomcat安装路径不能为空", null);
			}
			// 同一安装路径同时只允许一个升级在执行
			String upgradePathKey = normalizeTomcatUpgradePathKey(installPath);
			// add returns false when another request already holds this normalized path. The
			// rejected request returns before the try, so the finally below removes the key only
			// for the request that added it.
			if (!TOMCAT_UPGRADING_PATHS.add(upgradePathKey)) {
				String errorMsg = "Tomcat安装路径正在执行升级，本次请求已阻断: " + installPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, errorMsg, null);
			}

			try {
				// The OS of the agent picks the path. The Linux path ignores serverName and
				// serverPort, as its signature shows.
				if (SystemUtil.getOsInfo().isWindows()) {
					// Windows版本升级
					return upgradeMiddlewareWindows(installPath, tomcatFile, targetId, ip, backupTimestamp, serverName, serverPort, transactionalWindowsUpgrade);
				} else {
					// Linux版本升级
					return upgradeMiddlewareLinux(installPath, tomcatFile, targetId, ip, backupTimestamp);
				}
			} finally {
				// Released on every exit from the upgrade, including exceptions, so a failed
				// upgrade does not block the next one on the same path.
				TOMCAT_UPGRADING_PATHS.remove(upgradePathKey);
			}
		}
		else if("createDir".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Status is 1 whatever mkdir did; a decrypt failure makes it create the
			// still-encrypted string as a path.
			cn.hutool.core.io.FileUtil.mkdir(path);
			return this.buildResult(1, "创建文件夹成功", "file creation complete");
		}
		else if("cleanTempFiles".equals(action)){
			// 兼容两个参数：
			// 1) 清理备份功能传来的 tempFolderPath（指向具体备份目录）
			// 2) 清理备份临时目录传来的 bakupPath（备份根目录）
			String path = (String) jsonObject.get("tempFolderPath");
			String bakupPath = (String) jsonObject.get("bakupPath");
			String tempDirPrefix = (String) jsonObject.get("tempDirPrefix");

			try {
				if (StringUtils.isNotBlank(path)) {
					path = AESCoder.decrypt(path, getSalt());
				}
				if (StringUtils.isNotBlank(bakupPath)) {
					bakupPath = AESCoder.decrypt(bakupPath, getSalt());
				}
				if (StringUtils.isNotBlank(tempDirPrefix)) {
					tempDirPrefix = AESCoder.decrypt(tempDirPrefix, getSalt());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When bakupPath is given it takes precedence over tempFolderPath. Only the direct
			// children of bakupPath that pass isEcologyBackupTempDirName are removed.
			if (StringUtils.isNotBlank(bakupPath)) {
				// tempDirPrefix is only logged when it differs from the fixed prefix; it never
				// changes what is scanned.
				if (StringUtils.isNotBlank(tempDirPrefix)
						&& !"ecology_backup_temp_".equals(tempDirPrefix)) {
					LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 收到不安全的临时目录前缀，已忽略 -> " + tempDirPrefix);
				}
				LoggerUtil.writeInfoLog("Ecology Backup: 待清理备份临时目录(按前缀扫描)，备份目录 " + bakupPath);
				int deletedCount = cleanBackupTempDirectories(Paths.get(bakupPath));
				LoggerUtil.writeInfoLog("Ecology Backup: 备份临时目录清理完成，删除数量 " + deletedCount + "，备份目录 " + bakupPath);
				return this.buildResult(1, "备份临时目录清理完成", deletedCount);
			}

			if (StringUtils.isBlank(path)) {
				LoggerUtil.writeInfoLog("Ecology Backup: cleanTempFiles 参数为空，跳过清理");
				return this.buildResult(0, "清理失败：参数为空", "tempFolderPath/bakupPath is blank");
			}

			LoggerUtil.writeInfoLog("Ecology Backup: 待清理临时文件目录 " + path);
			// Deletes exactly the given path through cleanTempFile's fallback strategies. A path
			// that does not exist counts as success.
			boolean success = cleanTempFile(Paths.get(path));
			if(success) {
				LoggerUtil.writeInfoLog("Ecology Backup: 文件清理成功 " + path);
				return this.buildResult(1, "文件清理成功", path);
			}
			LoggerUtil.writeInfoLog("Ecology Backup: 文件清理失败，请检查日志 " + path);
			return this.buildResult(0, "文件清理失败", path);
		}
		else if("getFileContent".equals(action)){
			String path = (String) jsonObject.get("path");
			try {
				path = AESCoder.decrypt(path, getSalt());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String string = "";
			// A missing file gives an empty string with status 1, not an error.
			if(cn.hutool.core.io.FileUtil.exist(path)) {
				string = cn.hutool.core.io.FileUtil.readUtf8String(path);
			}
			return this.buildResult(1, "获取内容成功", string);
		}
		else if("getAllCommands".equals(action)){
			return this.buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getAllCommands());
		}
		else if("getRealTimeCmdLogs".equals(action)){
			String pageCode = (String) jsonObject.get("page");
			String pageSizeCode = (String) jsonObject.get("pageSize");
			Integer page = null;
			Integer pageSize = null;
			try {
				page = Integer.parseInt(AESCoder.decrypt(pageCode, getSalt()));
				pageSize = Integer.parseInt(AESCoder.decrypt(pageSizeCode, getSalt()));
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			// page and pageSize stay null when their decrypt or parse fails, and are still passed
			// to the service.
			return this.buildResult(1, "获取内容成功", CommandStatisticsService.getInstance().getRealTimeCmdLogs(page,pageSize));
		}
		else if ("getFileSizeBatch".equals(action)){
			String filePaths = (String) jsonObject.get("files");
			String dirPath = (String) jsonObject.get("dirPath");
			try {
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				dirPath = AESCoder.decrypt(dirPath, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			Map<String,Long> fileSizeMap = new HashMap<>();
			String finalDirPath = dirPath;
			// files is a comma list of paths relative to dirPath, used as the map keys. Entries
			// whose size lookup throws are logged and left out of the map.
			Arrays.stream(filePaths.split(",")).forEach(n -> {
				try {
					Path filePath = Paths.get(finalDirPath).resolve(n);
					fileSizeMap.put(n, cn.hutool.core.io.FileUtil.size(filePath.toFile()));
				} catch (Exception e) {
					LogUtil.writeErrorLog("文件读取异常：", e);
				}
			});
			return this.buildResult(1, "", fileSizeMap);
		}
		else if ("getLargeDirectory".equals(action)){
			String path = (String) jsonObject.get("path");
			String threshold = (String) jsonObject.get("threshold");
			String currentPartitionOnly = (String) jsonObject.get("currentPartitionOnly");
			try {
				path = AESCoder.decrypt(path, getSalt());
				threshold = AESCoder.decrypt(threshold, getSalt());
				currentPartitionOnly = AESCoder.decrypt(currentPartitionOnly, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			// threshold must parse as a long. currentPartitionOnly parses to true only for the
			// text true.
			return this.buildResult(1, "", LargeDirectoryFinder.find(path, Long.parseLong(threshold), Boolean.parseBoolean(currentPartitionOnly)));
		}
		else if ("getLargeSize".equals(action)){
			String path = (String) jsonObject.get("path");
			String topN = (String) jsonObject.get("topN");
			String skipPaths = (String) jsonObject.get("skipPaths");
			try {
				path = AESCoder.decrypt(path, getSalt());
				topN = AESCoder.decrypt(topN, getSalt());
				skipPaths = AESCoder.decrypt(skipPaths, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			// skipPaths is a JSON array of DirectoryInfo objects, and topN must parse as an int.
			return this.buildResult(1, "", LargeSizeFinder.find(path, Integer.parseInt(topN), JSON.parseArray(skipPaths, LargeDirectoryFinder.DirectoryInfo.class)));
		}
		else if ("messageLogReader".equals(action)){
			String start = (String) jsonObject.get("start");
			String end = (String) jsonObject.get("end");
			try {
				start = AESCoder.decrypt(start, getSalt());
				end = AESCoder.decrypt(end, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			String rs;
			try {
				// start and end use hutool's datetime parsing; a parse or read failure leaves
				// execute as RuntimeException.
				rs = MessageLogReader.read(DateUtil.parseDateTime(start), DateUtil.parseDateTime(end));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return this.buildResult(1, "", rs);
		}
		else if("compressFrontResource".equals(action)){
			String dirPath = (String) jsonObject.get("dirPath");
			String filePaths = (String) jsonObject.get("files");
			String fileType = (String) jsonObject.get("fileType");
			String packName = (String) jsonObject.get("packName");
			String pageHash = (String) jsonObject.get("pageHash");
			try {
				dirPath = AESCoder.decrypt(dirPath, getSalt());
				filePaths = AESCoder.decrypt(filePaths, getSalt());
				fileType = AESCoder.decrypt(fileType, getSalt());
				packName = AESCoder.decrypt(packName, getSalt());
				pageHash = AESCoder.decrypt(pageHash, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			try {
				// Creates dirPath/build/.merge-dist/<pageHash>/<fileType>/<packName> with its
				// parents, and leaves an existing file in place for truncation below.
				File packFile = createFileWithDirs(dirPath, "build", ".merge-dist", pageHash, fileType, packName);
				logger.info(packFile.getAbsolutePath());
				try (PrintWriter printWriter = new PrintWriter(new FileWriter(packFile))) {
					for (String filePathStr : filePaths.split(",")) {
						// Version suffixes of ?v= followed by 8 digits or lowercase letters are
						// stripped for the lookup but kept in the header comment. Example:
						// a.js?v=1a2b3c4d reads a.js.
						Path filePath = Paths.get(dirPath).resolve(filePathStr.replaceAll("\\?v=([0-9a-z]{8})",""));
						File file = filePath.toFile();
						if (!file.exists()) {
							logger.error("Front-end resource does not exist, path: {}", file.getAbsolutePath());
							continue;
						}
						printWriter.println("/*" + filePathStr + "*/");
						try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
							String line;
							while ((line = reader.readLine()) != null) {
								printWriter.println(line);
							}
						} catch (IOException e) {
							LogUtil.writeErrorLog("Error reading file: " + file.getAbsolutePath(), e);
						}
					}
					// Only js packs get the loader callback from generateJsAppend appended at the
					// end.
					if ("js".equals(fileType)){
						String append = generateJsAppend(filePaths, pageHash, fileType, packName);
						printWriter.println(append);
					}
				}
			} catch (Exception e) {
				LogUtil.writeErrorLog("Error compressing front resource", e);
				jsonObject.put("status", 0);
				jsonObject.put("message", "Error compressing front resource: " + e.getMessage());
				return this.buildResult(0, "Error compressing front resource: " + e.getMessage(), "");
			}
			return this.buildResult(1, "", "");
		}
		else if ("writeFile".equals(action)){
			String filePath = (String) jsonObject.get("filePath");
			String fileContent = (String) jsonObject.get("fileContent");
			try {
				filePath = AESCoder.decrypt(filePath, getSalt());
				fileContent = AESCoder.decrypt(fileContent, getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File targetFile = new File(filePath);
			if (!targetFile.getParentFile().exists()){
				targetFile.getParentFile().mkdirs();
			}
			if (!targetFile.exists()){
				try {
					targetFile.createNewFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			// println adds a trailing line separator, and the file is truncated before writing.
			try (PrintWriter write = new PrintWriter(targetFile)) {
				write.println(fileContent);
			} catch (Exception e){
				e.printStackTrace();
			}
			return this.buildResult(1,"","");
		}

		else if ("nginxAccessRequestMonitor".equals(action)){
			String logFilePath = (String) jsonObject.get("logFilePath");
			String startTimeStr = (String) jsonObject.get("startTimeStr");
			String endTimeStr = (String) jsonObject.get("endTimeStr");
			try {
				logFilePath = AESCoder.decrypt(logFilePath,getSalt());
				startTimeStr = AESCoder.decrypt(startTimeStr,getSalt());
				endTimeStr = AESCoder.decrypt(endTimeStr,getSalt());
				// Times are yyyy-MM-dd HH:mm:ss in the system zone; the result is the top URIs by
				// count within the window.
				List<Map<String,Object>> results = getURICountMap(logFilePath, startTimeStr, endTimeStr);
				return buildResult(1,"true",results);
			}catch (Exception e){
				logger.error("读取nginx access异常",e);
				return buildResult(0,"读取nginx access异常"+e,false);
			}
		}
		else if ("clearDirtyNginxDir".equals(action)){
			new NginxLogArchiver().clearDirtyDir();
			logger.info("脏目录清理完成");
			// Status is 0 with data true after the cleanup.
			return buildResult(0, "脏目录清理完成", true);
		}

		else if ("getTomcatXmlTag".equals(action)) {
			String contextXmlPath = (String) jsonObject.get("contextXmlPath");
			String attributeName = (String) jsonObject.get("attributeName");
			String tagName = (String) jsonObject.get("tagName");
			String attributeValue = (String) jsonObject.get("attributeValue");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath,getSalt());
				attributeName = AESCoder.decrypt(attributeName,getSalt());
				tagName = AESCoder.decrypt(tagName,getSalt());
				attributeValue = AESCoder.decrypt(attributeValue,getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				// Finds the tagName element whose attributeName equals attributeValue and returns
				// its port attribute.
				Element shutdownTag = XmlUtil.getTag(contextXmlPath,
						tagName,attributeName,attributeValue);
				if(shutdownTag!=null){
					value = shutdownTag.getAttribute("port");
				}
			}
			// Status is 0 on both outcomes; only msg tells success from failure.
			if("获取失败".equals(value)){
				return this.buildResult(0,"获取失败",value);
			}
			return this.buildResult(0,"获取成功",value);
		} else if ("getTomcatXmlAttribute".equals(action)) {
			String contextXmlPath = (String) jsonObject.get("contextXmlPath");
			String attributeName = (String) jsonObject.get("attributeName");
			String tagName = (String) jsonObject.get("tagName");
			try {
				contextXmlPath = AESCoder.decrypt(contextXmlPath,getSalt());
				attributeName = AESCoder.decrypt(attributeName,getSalt());
				tagName = AESCoder.decrypt(tagName,getSalt());
			} catch (Exception e) {
				LogUtil.writeErrorLog("参数解析异常,原因：", e);
			}
			File contextXmlFile = new File(contextXmlPath);
			String value = "获取失败";
			if(contextXmlFile.exists()){
				// Reads attributeName of the tagName element. Status is 0 either way; msg tells
				// the outcomes apart.
				value = XmlUtil.getAttribute(contextXmlPath,tagName,attributeName);
			}
			if("获取失败".equals(value)){
				return this.buildResult(0,"获取失败",value);
			}
			return this.buildResult(0,"获取成功",value);
		}else if ("diskPerformanceCheck".equals(action)){
			String ip = jsonObject.getString("ip");
			String esInstallPath = jsonObject.getString("esInstallPath");
			// These fields are passed to ActionServer as received, without decrypting, and its map
			// is returned directly.
			return actionServer.diskPerformanceCheck(ip, esInstallPath);
		}else if ("getDiskHardwareId".equals(action)) {
			String esInstallPath = jsonObject.getString("esInstallPath");
			return actionServer.queryDiskHardwareId(esInstallPath);
		}
		// Shared reply for unknown actions and for branches that finished without returning.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", 0);
		logger.error("$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&&$$$$$$$$$$$$$$$$$$$$$$&&&&&&&&&&&&&&&&&&&&&&$:" + action);
		result.put("msg", "The Action : " + action + " is not supported");

		return result;

	}

	/**
	 * 判断日期是否为今天
	 */
	private boolean isToDay(Date date) {
		// Compares yyyy-MM-dd strings in the default zone, so "today" means the calendar day, not
		// the last 24 hours.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateFormat = sdf.format(date);
		String toDay = sdf.format(new Date());
		return dateFormat.equals(toDay);
	}

	/**
	 * 在指定目录下执行脚本
	 */
	private Boolean executeShell(String executePath, String executeCmd) {
		try {
			// true means ShellUtil.execute returned without throwing. Only InterruptedException
			// and RuntimeException are turned into false.
			ShellUtil.execute(new File(executePath), new String[]{executeCmd});
		} catch (InterruptedException e) {
			LogUtil.writeErrorLog("脚本执行中断,原因：", e);
			return false;
		} catch (RuntimeException e) {
			LogUtil.writeErrorLog("脚本执行失败,原因：", e);
			return false;
		}
		return true;
	}

	/**
	 * 收集基础目录下各服务目录中的子目录名称
	 */
	private List<String> unregisteredServerDet(String basePath) {
		List<String> list = new ArrayList<>();
		File file = new File(basePath);
		// Keeps entries whose name contains e10-server or does not contain weaver-im. For each
		// kept entry, the names of its subdirectories are collected. A plain file in basePath
		// lists as null and adds nothing.
		File[] files = file.listFiles(path -> path.getName().contains("e10-server")
				|| !path.getName().contains("weaver-im"));
		if (ArrayUtils.isEmpty(files)) {
			return list;
		}
		for (File e10File : files) {
			File[] serverFile = e10File.listFiles(File::isDirectory);
			if (ArrayUtils.isEmpty(serverFile)) {
				continue;
			}
			Arrays.stream(serverFile).forEach(subFile -> list.add(subFile.getName()));
		}
		return list;
	}

	/**
	 * 检查安装目录的 classes 下是否存在任一标识类文件
	 */
	private boolean registerServerDet(String installPath, String signClassStr) {
		// signClassStr is a comma list of class names ending in .class. Dots become separators,
		// then the separator before class is turned back into .class. Example: a.b.C.class on
		// Linux becomes a/b/C.class.
		List<String> signClassList = Arrays.stream(signClassStr.replace(".", File.separator)
				.replace(File.separator + "class", ".class").split(",")).collect(Collectors.toList());
		String basePath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator
				+ "WEB-INF" + File.separator + "classes";
		for (String signClass : signClassList) {
			String signClassPath = basePath + File.separator + signClass;
			String compatiblePath = basePath + File.separator + "com" + File.separator + signClass;
			// A class counts if it exists directly under WEB-INF/classes or under an extra com
			// directory there; the first hit returns true.
			if (!new File(signClassPath).exists() && !new File(compatiblePath).exists()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * 校验响应中的 status 是否为 true
	 */
	private boolean checkResp(String response, String targetPage, String dataType) {
		// True only when the text parses to a JSON object whose status string is exactly true.
		// Blank or non-object text gives false.
		boolean success = false;
		String message = "";
		if (StringUtil.hasText(response)) {
			JSONObject jsonObject = JSON.parseObject(response);
			if (jsonObject != null) {
				String status = jsonObject.getString("status");
				message = (String) jsonObject.get("reason");
				if (StringUtil.hasText(status) && "true".equals(status)) {
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * 创建目录 所有相关操作安全化
	 */
	private Map<String, Object> createDirectorySecurely(String dirPath, String purpose) {
		// 1. 检查路径是否为空
		if (StringUtil.isEmpty(dirPath)) {
			// The method returns null when dirPath is usable and an error reply otherwise, so
			// callers return any non-null result directly. A blank path is refused first.
			String errorMsg = purpose + ":" + dirPath + " 目录路径为空，无法创建目录";
			LoggerUtil.writeInfoLog(errorMsg);
			return buildResult(0, "目录路径为空", "invalidPath");
		}

		// 2. 安全路径验证
		File targetDir = new File(dirPath);
		try {
			// 获取规范路径进行比对
			String canonicalPath = targetDir.getCanonicalPath();
			String normalizedInput = new File(dirPath).getCanonicalPath();

			if (!canonicalPath.equals(normalizedInput)) {
				String errorMsg = purpose + ": 检测到不安全路径 " + dirPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, "路径不安全", "unsafePath");
			}
		} catch (IOException e) {
			String errorMsg = purpose + ": 路径验证失败 " + dirPath;
			LoggerUtil.writeErrorLog(e, errorMsg);
			return buildResult(0, "路径验证失败", "pathValidationFailed");
		}

		// 3. 检查目录是否已存在且有写权限
		if (targetDir.exists()) {
			// An existing path must be a writable directory; a file, or a directory without write
			// permission, is refused without any attempt to change it.
			if (targetDir.isDirectory()) {
				if (targetDir.canWrite()) {
					LoggerUtil.writeInfoLog(purpose + ": 目录已存在且可写 " + dirPath);
					return null; // 目录已存在且可写，无需创建
				} else {
					String errorMsg = purpose + ": 目录已存在但没有写权限 " + dirPath;
					LoggerUtil.writeInfoLog(errorMsg);
					return buildResult(0, "目录没有写权限", "noWritePermission");
				}
			} else {
				String errorMsg = purpose + ": 路径已存在但不是目录 " + dirPath;
				LoggerUtil.writeInfoLog(errorMsg);
				return buildResult(0, "路径不是目录", "notDirectory");
			}
		}

		// 4. 多层目录创建，依次尝试
		boolean dirCreated = false;
		// Three creation methods run in turn, each only if the previous one did not yield the
		// directory. lastException keeps the most recent failure for the final message.
		Exception lastException = null;

		// 方法1: hutool
		if (!dirCreated) {
			try {
				cn.hutool.core.io.FileUtil.mkdir(dirPath);
				if (cn.hutool.core.io.FileUtil.exist(dirPath)) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用hutool成功创建目录 " + dirPath);
				}
			} catch (Exception e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": hutool创建目录失败 " + dirPath);
			}
		}

		// 方法2: Apache Commons IO（备选方案1）
		if (!dirCreated) {
			try {
				FileUtils.forceMkdir(targetDir);
				if (targetDir.exists() && targetDir.isDirectory()) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用Apache Commons IO成功创建目录 " + dirPath);
				}
			} catch (IOException e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": Apache Commons IO创建目录失败 " + dirPath);
			}
		}

		// 方法3: Java原生API（备选方案2）
		if (!dirCreated) {
			try {
				boolean result = targetDir.mkdirs();
				if (result && targetDir.exists() && targetDir.isDirectory()) {
					dirCreated = true;
					LoggerUtil.writeInfoLog(purpose + ": 使用Java原生API成功创建目录 " + dirPath);
				}
			} catch (Exception e) {
				lastException = e;
				LoggerUtil.writeErrorLog(e, purpose + ": Java原生API创建目录失败 " + dirPath);
			}
		}

		// 5. 所有创建方法都失败
		if (!dirCreated) {
			String errorMsg = "所有目录创建方法均失败";
			if (lastException != null) {
				errorMsg += "，最后错误: " + lastException.getMessage();
			}
			LoggerUtil.writeInfoLog(purpose + ": " + errorMsg + " 路径: " + dirPath);
			return buildResult(0, "目录创建失败", "dirCreationFailed");
		}

		// 6. 验证目录创建成功且有写权限
		if (!targetDir.canWrite()) {
			// The new directory must also be writable, or the call still fails with
			// noWritePermission.
			String errorMsg = purpose + ": 目录 " + dirPath + " 没有写权限";
			LoggerUtil.writeInfoLog(errorMsg);
			return buildResult(0, "目录没有写权限", "noWritePermission");
		}

		// 创建成功，返回null表示无错误
		return null;
	}

	/**
	 * 构建标准化返回结果 统一响应格式
	 */
	private Map<String, Object> buildResult(int status, String msg, Object data) {
		// Reply shape used by almost every branch: status (1 success, 0 failure in most branches),
		// msg and data. Null values are kept as entries of the HashMap.
		Map<String, Object> result = new HashMap<>();
		result.put("status", status);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	/**
	 * 判断当前服务目录是否为E10业务主目录
	 *
	 * @param serverDir 备份源路径
	 * @param serverName 服务名称
	 * @return 是否为E10业务主目录
	 */
	private boolean isE10BusinessServiceRoot(String serverDir, String serverName) {
	 	// Matches serverName E10 or E10_ followed by anything, ignoring case, or a serverDir whose
	 	// last segment is E10. Example: e10_node2 matches, E10-x does not.
	 	if (StringUtils.equalsIgnoreCase("E10", serverName)) {
	 		return true;
	 	}
	 	if (StringUtils.startsWithIgnoreCase(serverName, "E10_")) {
	 		return true;
	 	}
	 	return StringUtils.isNotBlank(serverDir)
	 			&& StringUtils.equalsIgnoreCase("E10", new File(serverDir).getName());
	 }

	/**
	 * 压缩文件夹
	 */
	private void compressFolder(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) throws IOException {
		// 最多尝试2次
		int maxRetries = 2;
		// Each of the two attempts must leave a non-empty file at targetPath. After a failed first
		// attempt the partial archive is deleted and the thread sleeps 2 s before retrying. Only
		// IOException triggers a retry; a RuntimeException from the zip step escapes at once.
		IOException lastException = null;

		for (int attempt = 1; attempt <= maxRetries; attempt++) {
			try {
				if (SystemUtil.getOsInfo().isWindows()) {
					zipFolderWithZip4j(sourcePath, targetPath, excludeFolders);
				} else {
					zipFolderWithLinuxCommand(sourcePath, targetPath, excludeFolders, linuxZipExtraSkipCodes);
				}

				// 验证压缩文件完整性
				File zipFile = new File(targetPath);
				// A zero-length file counts as failure, so an empty archive is retried like a
				// missing one.
				if (zipFile.exists() && zipFile.length() > 0) {
					LoggerUtil.writeInfoLog("Ecology Backup: 压缩文件创建成功，大小: " + FileUtils.byteCountToDisplaySize(zipFile.length()));
					return; // 压缩成功，退出重试循环
				} else {
					throw new IOException("压缩文件创建失败或为空文件: " + targetPath);
				}
			} catch (IOException e) {
				lastException = e;
				LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩尝试 %d/%d 失败: %s", attempt, maxRetries, e.getMessage()));

				if (attempt < maxRetries) {
					// 清理可能已创建的不完整文件
					File incompleteFile = new File(targetPath);
					if (incompleteFile.exists()) {
						try {
							Files.delete(incompleteFile.toPath());
							LoggerUtil.writeInfoLog("Ecology Backup: 清理不完整的压缩文件，准备重试");
						} catch (IOException cleanupException) {
							LoggerUtil.writeErrorLog(cleanupException, "Ecology Backup: 清理不完整压缩文件失败");
						}
					}

					try {
						Thread.sleep(2000); // 等待2秒后重试
					} catch (InterruptedException ie) {
						// The interrupt flag is restored before aborting, so callers up the stack
						// can still see it.
						Thread.currentThread().interrupt();
						throw new IOException("压缩过程被中断", ie);
					}
				}
			}
		}

		// 所有重试都失败
		LoggerUtil.writeErrorLog(lastException, "Ecology Backup: 压缩最终失败，已尝试 " + maxRetries + " 次");
		// lastException is always set when this line is reached, since every failed attempt stores
		// its exception.
		throw new IOException("压缩过程最终失败: " + lastException.getMessage(), lastException);
	}

	private void zipFolderWithZip4j(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
		// Fast mode runs first unless it is switched off. Any exception from it deletes the
		// partial archive and falls back to the legacy walker on the live tree.
		if (isWindowsFastModeEnabled()) {
			try {
				zipFolderWithZip4jFast(sourcePath, targetPath, excludeFolders);
				return;
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: Windows 快速压缩失败，回退普通压缩");
				try {
					Files.deleteIfExists(Paths.get(targetPath));
				} catch (Exception ignore) {
					LoggerUtil.writeInfoLog("Ecology Backup: 清理失败的压缩文件 " + targetPath);
				}
			}
		}
		zipFolderWithZip4jLegacy(sourcePath, targetPath, excludeFolders);
	}

	private void zipFolderWithZip4jFast(String sourcePath, String targetPath, List<String> excludeFolders)
			throws IOException {
		// Optionally zips a robocopy staging copy instead of the live tree. Entry names are then
		// relative to the staging directory, which is deleted in the finally block whether zipping
		// succeeded or not.
		long startTime = System.currentTimeMillis();
		String actualSourcePath = sourcePath;
		String stagingPath = null;
		if (isWindowsStagingCopyEnabled()) {
			try {
				stagingPath = performWindowsStagingCopy(sourcePath, excludeFolders);
				if (StringUtils.isNotBlank(stagingPath)) {
					actualSourcePath = stagingPath;
				}
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退直接压缩");
			}
		}
		File sourceFile = new File(actualSourcePath);
		if (!sourceFile.exists()) {
			throw new IOException("源路径不存在: " + actualSourcePath);
		}
		String finalSourcePath = actualSourcePath;
		Path rootPath = sourceFile.toPath();
		List<String> skippedSamples = new ArrayList<>();
		AtomicInteger skippedCount = new AtomicInteger(0);
		AtomicInteger totalCount = new AtomicInteger(0);
		AtomicLong totalSize = new AtomicLong(0L);
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.FAST);
		// Files.walk streams regular files in walk order. Excluded paths are filtered out relative
		// to rootPath.
		try (ZipFile zipFile = new ZipFile(targetPath); Stream<Path> stream = Files.walk(rootPath)) {
			stream.filter(Files::isRegularFile)
					.filter(path -> !isExcluded(path, rootPath, excludeFolders))
					.forEach(path -> {
						totalCount.incrementAndGet();
						try {
							totalSize.addAndGet(Files.size(path));
						} catch (IOException ignore) {
							// ignore size collection error
						}
						String relativePath = getRelativePathSafely(finalSourcePath, path.toString());
						// Each file gets its own copy of the parameters, so its entry name does
						// not carry over to the next file.
						ZipParameters fileParams = new ZipParameters(zipParameters);
						if (StringUtils.isNotBlank(relativePath)) {
							fileParams.setFileNameInZip(relativePath);
						}
						int maxRetry = getWindowsLockRetryCount();
						long retryInterval = getWindowsLockRetryIntervalMs();
						// With the default count of 1 there are two tries. After a lock or access
						// error the thread sleeps and retries; on the last try the file is counted
						// as skipped, with the first five messages kept as samples, instead of
						// failing the archive. Other errors are wrapped and abort the walk.
						for (int i = 0; i <= maxRetry; i++) {
							try {
								zipFile.addFile(path.toFile(), fileParams);
								return;
							} catch (Exception e) {
								if (isLockOrAccessError(e)) {
									if (i < maxRetry) {
										sleepQuietly(retryInterval);
										continue;
									}
									skippedCount.incrementAndGet();
									if (skippedSamples.size() < 5) {
										skippedSamples.add(relativePath + " (" + e.getMessage() + ")");
									}
									LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用或拒绝访问，已跳过 " + relativePath);
									return;
								}
								throw new RuntimeException(e);
							}
						}
					});
		} catch (RuntimeException e) {
			// Unwraps IOException causes so that compressFolder, which retries only on
			// IOException, sees the real failure.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw e;
		} finally {
			if (StringUtils.isNotBlank(stagingPath)) {
				try {
					FileUtils.deleteDirectory(new File(stagingPath));
					LoggerUtil.writeInfoLog("Ecology Backup: 清理 staging 目录 " + stagingPath);
				} catch (Exception e) {
					LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理 staging 目录失败 " + stagingPath);
				}
			}
		}
		long cost = System.currentTimeMillis() - startTime;
		// Throughput in MB/s from the bytes counted before adding. Example: 200 MiB in 4,000 ms
		// gives 50.00; a zero duration reports 0.
		double speed = cost > 0 ? (totalSize.get() / 1024.0 / 1024.0) / (cost / 1000.0) : 0.0;
		LoggerUtil.writeInfoLog(String.format(
				"Ecology Backup: Windows 快速压缩完成，耗时 %d ms，文件数 %d，跳过 %d，吞吐 %.2f MB/s",
				cost, totalCount.get(), skippedCount.get(), speed));
		if (!skippedSamples.isEmpty()) {
			LoggerUtil.writeInfoLog("Ecology Backup: 被跳过文件示例: " + String.join(", ", skippedSamples));
		}
	}

    // 压缩指定目录，排除指定目录
    private void zipFolderWithZip4jLegacy(String sourcePath, String targetPath, List<String> excludeFolders) throws IOException {
        // Uses NORMAL compression, slower than the FAST level of the fast path.
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

        // 用于记录跳过的文件
        List<String> skippedFiles = new ArrayList<>();
        AtomicInteger totalFiles = new AtomicInteger(0);
        AtomicInteger successFiles = new AtomicInteger(0);

        File sourceFile = new File(sourcePath);

        // 检查源路径是否存在
        if (!sourceFile.exists()) {
            throw new IOException("源路径不存在: " + sourcePath);
        }

        // Directories are walked recursively by processDirectoryManually and failures are recorded
        // per file. Any exception escaping the walk, including from opening the ZipFile, becomes
        // IOException, so compressFolder retries it.
        try (ZipFile zipFile = new ZipFile(targetPath)) {

            if (sourceFile.isDirectory()) {
                // 如果源路径是目录，手动遍历并添加文件，跳过失败的文件
                processDirectoryManually(sourceFile, zipFile, zipParameters,
                        excludeFolders, skippedFiles, totalFiles, successFiles, sourcePath);
            } else {
                // 如果源路径是文件，直接添加
                totalFiles.set(1);
                // A single-file source is added with an empty relative path, which leaves the
                // entry name to zip4j.
                if (addSingleFileToZip(zipFile, sourceFile, zipParameters, skippedFiles, "")) {
                    successFiles.set(1);
                }
            }

            // 输出压缩统计信息
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 压缩完成 - 总文件数: %d, 成功: %d, 跳过: %d",
                    totalFiles.get(), successFiles.get(), skippedFiles.size()));

            // 输出跳过的文件列表（前10个）
            if (!skippedFiles.isEmpty()) {
                // Only the first ten skipped paths are logged, followed by a total when there are
                // more.
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过的文件列表（前10个）: " +
                        skippedFiles.stream().limit(10).collect(Collectors.joining(", ")));
                if (skippedFiles.size() > 10) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 总共跳过 " + skippedFiles.size() + " 个文件");
                }
            }

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 压缩过程发生异常");
            throw new IOException("压缩失败: " + e.getMessage(), e);
        }
    }

    // ========= 工具与配置读取 =========
    /** 是否启用 Windows 快速模式（默认 true，设置 windowsFastMode=false 关闭）*/
    private boolean isWindowsFastModeEnabled() {
        // Any value other than false, ignoring case, keeps fast mode on. An error while reading
        // the property also keeps it on.
        try {
            Object val = UtilProperties.getInstance().get("windowsFastMode");
            if (val == null) return true; // 默认开启
            return !"false".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return true;
        }
    }

    /** 是否启用 staging 预复制旁路（默认 false，可设置为 true）*/
    private boolean isWindowsStagingCopyEnabled() {
        // Staging is off unless the property is exactly true, ignoring case.
        try {
            Object val = UtilProperties.getInstance().get("windowsStagingCopy");
            if (val == null) return false;
            return "true".equalsIgnoreCase(val.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /** 读取 Windows 文件被占用时的重试次数（默认 1 次）*/
    private int getWindowsLockRetryCount() {
        // A non-numeric value falls back to 1. A negative value makes the retry loop in the fast
        // path run zero times, so the file is neither added nor counted as skipped.
        try {
            Object val = UtilProperties.getInstance().get("windowsLockRetryCount");
            if (val == null) return 1;
            return Integer.parseInt(val.toString());
        } catch (Exception e) {
            return 1;
        }
    }

    /** 读取 Windows 文件重试的时间间隔（默认 300ms）*/
    private long getWindowsLockRetryIntervalMs() {
        // Milliseconds slept between retries of a locked file; a non-numeric value falls back to
        // 300.
        try {
            Object val = UtilProperties.getInstance().get("windowsLockRetryIntervalMs");
            if (val == null) return 300L;
            return Long.parseLong(val.toString());
        } catch (Exception e) {
            return 300L;
        }
    }

    /** 判断是否为锁/不可访问错误 */
    private boolean isLockOrAccessError(Exception e) {
        // Classifies by message text only. A blank message never counts, and errors in other
        // languages without these phrases are treated as fatal.
        String msg = e.getMessage();
        if (StringUtils.isBlank(msg)) {
            return false;
        }
        String lower = msg.toLowerCase();
        return lower.contains("in use")
                || lower.contains("being used")
                || lower.contains("cannot access")
                || lower.contains("access is denied")
                || msg.contains("被占用")
                || msg.contains("拒绝访问")
                || msg.contains("另一个程序正在使用此文件")
                || msg.contains("正在使用此文件")
                || msg.contains("进程无法访问");
    }

    /** 安静休眠 */
    private void sleepQuietly(long intervalMs) {
        // An interrupt ends the sleep early and restores the flag; the waiting loops check
        // isInterrupted before their next query.
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ========= Windows 旁路预复制（robocopy） =========
    /**
     * 使用 robocopy 将源目录镜像到“同级目录下的临时 staging 目录”，并排除指定的目录。
     * 成功返回 staging 目录的路径；失败返回 null。
     */
    private String performWindowsStagingCopy(String sourcePath, List<String> excludeFolders) {
        // 检查 robocopy 可用性
        if (!robocopyAvailable()) {
            // Without robocopy the caller zips the live tree directly.
            LoggerUtil.writeInfoLog("Ecology Backup: robocopy 不可用，跳过 staging 旁路");
            return null;
        }

        File src = new File(sourcePath);
        if (!src.exists()) {
            return null;
        }

        // A source with no parent uses its own absolute path as the parent, so the staging
        // directory is created inside it.
        String parent = src.getParent();
        if (StringUtils.isBlank(parent)) {
            parent = src.getAbsolutePath();
        }

        // 规范化目录名，避免非法字符
        String sanitizedName = src.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        if (StringUtils.isBlank(sanitizedName)) {
            sanitizedName = "root";
        }

        // Example: source C:\srv\app gives C:\srv\ecology_backup_temp_app_<millis>_staging, beside
        // the source directory.
        String stagingDir = parent + File.separator + "ecology_backup_temp_" + sanitizedName + "_" + System.currentTimeMillis() + "_staging";
        try {
            Files.createDirectories(Paths.get(stagingDir));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 创建 staging 目录失败 " + stagingDir);
            return null;
        }

        // Excludes are turned into absolute paths, and only those that exist are passed to
        // robocopy as /XD.
        List<String> existingExcludePaths = new ArrayList<>();
        if (CollUtil.isNotEmpty(excludeFolders)) {
            for (String entry : excludeFolders) {
                String normalized = normalizeExcludeEntry(entry);
                if (StringUtils.isBlank(normalized)) {
                    continue;
                }
                File excludedDir = new File(sourcePath, normalized);
                if (excludedDir.exists()) {
                    existingExcludePaths.add(excludedDir.getAbsolutePath());
                }
            }
        }

        // Any path that cannot be quoted as one argument cancels staging. The empty staging
        // directory is removed and the caller zips the live tree.
        if (!isQuotableWindowsArgument(sourcePath) || !isQuotableWindowsArgument(stagingDir)
                || existingExcludePaths.stream().anyMatch(path -> !isQuotableWindowsArgument(path))) {
            LoggerUtil.writeInfoLog("Ecology Backup: 路径包含无法用于 robocopy 参数的字符，跳过 staging 旁路");
            try {
                FileUtils.deleteDirectory(new File(stagingDir));
            } catch (Exception ignore) {}
            return null;
        }

        String exclude = existingExcludePaths.stream()
                .map(path -> "/XD \"" + path + "\"")
                .collect(Collectors.joining(" "));

        // robocopy 说明：/MIR 镜像（新增删除旧文件），/ZB 可重启，/R:1 /W:1 重试参数，/MT:16 多线程
        String cmd = String.format("robocopy \"%s\" \"%s\" /MIR /ZB /R:1 /W:1 /MT:16 %s", sourcePath, stagingDir, exclude);
        // A thrown command failure deletes the staging tree and returns null, so the caller falls
        // back to zipping the source directly.
        long begin = System.currentTimeMillis();
        try {
            CommandUtil.execSystemCommand(cmd);
            long cost = System.currentTimeMillis() - begin;
            LoggerUtil.writeInfoLog("Ecology Backup: staging 预复制完成，耗时 " + cost + " ms -> " + stagingDir);
            return stagingDir;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: staging 预复制失败，回退主路径");
            // 清理失败目录
            try {
                FileUtils.deleteDirectory(new File(stagingDir));
            } catch (Exception ignore) {}
            return null;
        }
    }

    // 判断路径能否放入双引号作为单个命令行参数
    private static boolean isQuotableWindowsArgument(String value) {
        // A double quote, CR or LF would end or split a quoted command-line argument, so such
        // paths are rejected.
        return value != null
                && value.indexOf('"') < 0
                && value.indexOf('\r') < 0
                && value.indexOf('\n') < 0;
    }

    // 检查 robocopy 是否可用
    private boolean robocopyAvailable() {
        // Availability is judged only by the command not throwing.
        try {
            // 命令执行失败则视为不可用
            CommandUtil.execSystemCommand("where robocopy");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns a relativized path into slash form with no leading / or ./ and no trailing /. Example:
     * \conf\ becomes conf, so it compares with exclude entries normalized the same way.
     */
    private static String normalizeRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        String rel = path.toString().replace("\\", "/");
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        while (rel.startsWith("./")) {
            rel = rel.substring(2);
        }
        while (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return rel;
    }

    /**
     * Same normalization as normalizeRelativePath, plus trimming, applied to the configured
     * exclude entries.
     */
    private static String normalizeExcludeEntry(String entry) {
        if (StringUtils.isBlank(entry)) {
            return "";
        }
        String normalized = entry.trim().replace("\\", "/");
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Matches whole path segments. The entry log matches log and log/a.txt but not logs or
     * catalog; the root itself is never excluded.
     */
    private boolean isExcluded(Path path, Path root, List<String> excludeFolders) {
        if (CollUtil.isEmpty(excludeFolders) || path == null || root == null) {
            return false;
        }
        Path relative;
        try {
            // Paths on different roots cannot be relativized, so they are never excluded.
            relative = root.relativize(path);
        } catch (Exception e) {
            return false;
        }
        String rel = normalizeRelativePath(relative);
        if (StringUtils.isBlank(rel)) {
            return false; // 根路径本身不排除
        }
        for (String entry : excludeFolders) {
            String exclude = normalizeExcludeEntry(entry);
            if (StringUtils.isBlank(exclude)) {
                continue;
            }
            if (rel.equals(exclude) || rel.startsWith(exclude + "/")) {
                return true;
            }
        }
        return false;
    }

    // 手动处理目录，跳过失败的文件
    private void processDirectoryManually(File directory, ZipFile zipFile, ZipParameters zipParameters,
                                          List<String> excludeFolders, List<String> skippedFiles,
                                          AtomicInteger totalFiles, AtomicInteger successFiles,
                                          String basePath) {

        // 先获取文件列表
        File[] files = directory.listFiles();
        // A directory that cannot be listed is logged and left out; the rest of the archive
        // continues.
        if (files == null) {
            // 目录无法读取
            LoggerUtil.writeInfoLog("Ecology Backup: 无法读取目录内容: " + directory.getAbsolutePath());
            return;
        }

        // Exclusions are judged against basePath, not the current directory, so multi-segment
        // entries such as webapps/ROOT/WEB-INF/classes/data match at any depth of the recursion.
        Path rootPath = Paths.get(basePath).normalize();
        for (File file : files) {
            // 检查是否在排除列表中
            if (isExcluded(file.toPath(), rootPath, excludeFolders)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 跳过排除目录: " + file.getAbsolutePath());
                continue;
            }

            try {
                if (file.isDirectory()) {
                    // 递归处理子目录
                    processDirectoryManually(file, zipFile, zipParameters, excludeFolders,
                            skippedFiles, totalFiles, successFiles, basePath);
                } else {
                    // 处理文件
                    totalFiles.incrementAndGet();

                    // The entry name is relative to basePath with forward slashes, so the archive
                    // mirrors the source layout.
                    String relativePath = getRelativePathSafely(basePath, file.getAbsolutePath());
                    if (addSingleFileToZip(zipFile, file, zipParameters, skippedFiles, relativePath)) {
                        successFiles.incrementAndGet();
                    }
                }

            } catch (Exception e) {
                // 捕获任何异常，包括在获取文件属性时的异常
                skippedFiles.add(file.getAbsolutePath() + " (处理异常: " + e.getMessage() + ")");
                LoggerUtil.writeInfoLog("Ecology Backup: 处理文件时发生异常，跳过: " + file.getAbsolutePath() + " - " + e.getMessage());
            }
        }
    }

    // 安全地将单个文件添加到ZIP，处理各种异常
    private boolean addSingleFileToZip(ZipFile zipFile, File file, ZipParameters zipParameters,
                                       List<String> skippedFiles, String relativePath) {

        // Three pre-checks (existence, readability, lock) each skip the file with a reason, so one
        // bad file never aborts the archive.
        if (!file.exists()) {
            skippedFiles.add(file.getAbsolutePath() + " (文件不存在)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件不存在，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否可读
        if (!file.canRead()) {
            skippedFiles.add(file.getAbsolutePath() + " (无读取权限)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件无读取权限，跳过: " + file.getAbsolutePath());
            return false;
        }

        // 检查文件是否被占用
        if (isFileLocked(file)) {
            skippedFiles.add(file.getAbsolutePath() + " (文件被占用)");
            LoggerUtil.writeInfoLog("Ecology Backup: 文件被占用，跳过: " + file.getAbsolutePath());
            return false;
        }

        try {
            // 设置文件在ZIP中的相对路径
            if (StringUtils.isNotBlank(relativePath)) {
                // The shared parameters object is given this file's entry name just before it is
                // added.
                zipParameters.setFileNameInZip(relativePath);
            }

            zipFile.addFile(file, zipParameters);
            return true;

        } catch (Exception e) {
            // 根据异常信息记录不同的日志信息
            String errorMsg = e.getMessage();
            String errorType = "处理异常";

            // The classification only labels the entry in the skipped list; every error type is
            // handled the same way.
            if (errorMsg != null) {
                if (errorMsg.contains("另一个程序正在使用此文件") || errorMsg.contains("正在使用此文件") ||
                        errorMsg.contains("进程无法访问") || errorMsg.contains("file is being used") ||
                        errorMsg.contains("process cannot access")) {
                    errorType = "文件被占用";
                } else if (errorMsg.contains("权限") || errorMsg.contains("access denied")) {
                    errorType = "权限不足";
                } else if (errorMsg.contains("空间") || errorMsg.contains("space")) {
                    errorType = "磁盘空间不足";
                }
            }

            skippedFiles.add(file.getAbsolutePath() + " (" + errorType + ")");
            LoggerUtil.writeInfoLog("Ecology Backup: 添加文件到ZIP失败，跳过: " + file.getAbsolutePath() + " - " + errorMsg);
            return false;
        }
    }

    // 安全地获取相对路径
    private String getRelativePathSafely(String basePath, String fullPath) {
        // A string prefix test after normalize. Example: base /a/b and full path /a/b/c/d.txt give
        // c/d.txt. A path outside the base falls back to its bare file name.
        try {
            // 确保basePath和fullPath都不为空
            if (StringUtils.isBlank(basePath) || StringUtils.isBlank(fullPath)) {
                return "";
            }

            String normalizedBasePath = Paths.get(basePath).normalize().toString();
            String normalizedFullPath = Paths.get(fullPath).normalize().toString();

            if (normalizedFullPath.startsWith(normalizedBasePath)) {
                String relativePath = normalizedFullPath.substring(normalizedBasePath.length());
                // 移除开头的路径分隔符
                if (relativePath.startsWith(File.separator) || relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                // 统一使用正斜杠
                return relativePath.replace("\\", "/");
            } else {
                // 如果不在基础路径下，使用文件名
                return Paths.get(fullPath).getFileName().toString();
            }
        } catch (Exception e) {
            // 发生异常时记录日志并返回文件名
            LoggerUtil.writeInfoLog("Ecology Backup: 计算相对路径失败: " + e.getMessage() + ", 使用文件名: " + Paths.get(fullPath).getFileName().toString());
            return Paths.get(fullPath).getFileName().toString();
        }
    }

    // 检查文件是否被占用
    private boolean isFileLocked(File file) {
        // Tries a shared read lock over the whole file; tryLock returning null means another
        // process holds an overlapping lock. If opening or locking throws, a known in-use message
        // means locked. Otherwise a one-byte read decides, and a failed read also counts as
        // locked.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        try {
            // 尝试以共享锁方式打开文件
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
                 FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true)) {
                return lock == null; // 如果获取不到锁，说明文件被占用
            }
        } catch (NoSuchFileException e) {
            // 文件不存在，不是文件被锁定的问题
            return false;
        } catch (Exception e) {
            // 检查是否为文件占用相关的异常
            String errorMsg = e.getMessage();
            if (errorMsg != null &&
                    (errorMsg.contains("另一个程序正在使用此文件") ||
                            errorMsg.contains("正在使用此文件") ||
                            errorMsg.contains("进程无法访问") ||
                            errorMsg.contains("file is being used") ||
                            errorMsg.contains("process cannot access"))) {
                return true;
            }

            // 尝试使用传统的方式再次检查
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read();
                return false; // 成功读取，文件未被占用
            } catch (Exception readException) {
                // 读取失败，视为被占用
                return true;
            }
        }
    }

    private void zipFolderWithLinuxCommand(String sourcePath, String targetPath, List<String> excludeFolders, String linuxZipExtraSkipCodes) {
        List<String> existingFolders = (excludeFolders == null ? Collections.<String>emptyList() : excludeFolders)
                .stream()
                .filter(folder -> new File(sourcePath, folder).exists())
                .collect(Collectors.toList());

        String excludeOptions = String.join(" ",
                existingFolders.stream()
                        .map(folder -> "-x " + shellQuote("./" + folder + "/*"))
                        .collect(Collectors.toList()));

        // The command changes into sourcePath and zips "." recursively and quietly into
        // targetPath, so entry names are relative to the source.
        String cmd = String.format("cd %s && zip -rq %s . %s", shellQuote(sourcePath), shellQuote(targetPath), excludeOptions);
        // The exit codes from buildLinuxZipSkipCodes are handed to the runner together with the
        // command.
        CommandUtil.execSystemCommand(cmd, buildLinuxZipSkipCodes(linuxZipExtraSkipCodes));
    }

    private String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        // Wraps the value in single quotes and turns each embedded quote into '"'"'. Example: a'b
        // becomes 'a'"'"'b', which the shell reads as one literal word.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private int[] buildLinuxZipSkipCodes(String extraSkipCodes) {
        // The defaults come first, then extra codes split on commas, semicolons (ASCII or
        // full-width) or whitespace. The LinkedHashSet drops duplicates and keeps order. Example:
        // "18，1 x" gives 0,1,12,18, with x logged and ignored.
        Set<Integer> skipCodes = new LinkedHashSet<>();
        for (int code : DEFAULT_LINUX_ZIP_SKIP_CODES) {
            skipCodes.add(code);
        }
        if (StringUtils.isNotBlank(extraSkipCodes)) {
            String[] tokens = extraSkipCodes.split("[,，;；\\s]+");
            for (String token : tokens) {
                if (StringUtils.isBlank(token)) {
                    continue;
                }
                try {
                    skipCodes.add(Integer.parseInt(token.trim()));
                } catch (NumberFormatException e) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 忽略非法Linux zip跳过码配置 " + token);
                }
            }
        }
        int[] codes = new int[skipCodes.size()];
        int i = 0;
        for (Integer code : skipCodes) {
            codes[i++] = code;
        }
        return codes;
    }

    // E10清除方法
    private static boolean shE10Clear(String path, String physicallyDelete) {
        // A path without bin/shutdown.sh counts as already cleared. Otherwise shutdown.sh runs
        // through sh. When physicallyDelete is exactly true the directory is removed with rm -rf,
        // started without waiting for it to finish. A null physicallyDelete throws and gives
        // false.
        boolean success = false;
        try {
            File uninstallFile = new File(path + File.separator + "bin" + File.separator + "shutdown.sh");
            if (!uninstallFile.exists()) {
                success = true;
                return success;
            }
            // 获取命令
            String commond = "sh " + uninstallFile.getAbsolutePath();
            UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
            // 物理删除
            if (physicallyDelete.equals("true")) {
                Runtime.getRuntime().exec(new String[] {"rm", "-rf", path});
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * liberoffice数据清除
     */
    private boolean shLibreofficeClear() {
        // Runs sh uninstall.sh inside every optPath entry whose name starts with libreoffice. A
        // missing or unreadable optPath lists as null, and the resulting exception is reported as
        // false.
        boolean success = false;
        try {
            File dir = new File(optPath());
            File[] files = dir.listFiles();
            int len = files.length;
            for (int i = 0; i < len; i++) {
                if (files[i].getName().startsWith("libreoffice")) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, files[i].getAbsoluteFile(), "");
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 通用数据文件清除（支持物理删除）
     * @param path 清除的文件路径
     * @param physicallyDelete 是否进行物理删除 (true|false)
     */
    private boolean shClear(String path, String physicallyDelete) {
        // A path ending in nacos first runs uninstall.sh in optPath/weaverdb/mysql when that
        // directory exists, even if the nacos path itself is missing. A missing path then returns
        // true.
        boolean success = false;
        try {
            File uninstallFile = new File(path);
            if(path.endsWith("nacos")) {
                File dir = new File(optPath(), "weaverdb/mysql");
                if(dir.exists()) {
                    String commond = "sh uninstall.sh";
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, dir, "");
                }
            }
            if (!uninstallFile.exists()) {
                return true;
            }
            // A redis path runs every uninstall*.sh inside each sibling whose name starts with
            // redis, then returns without any physical delete.
            if (path.endsWith("redis")) {
                File[] itemsAround = new File(path).getParentFile().listFiles();
                for (File file : itemsAround) {
                    if (file.getName().startsWith("redis")) {
                        File[] itemsRedis = file.listFiles();
                        for(File fileRedis : itemsRedis) {
                            if (fileRedis.getName().startsWith("uninstall") && fileRedis.getName().endsWith(".sh")) {
                                String commond = "sh " + fileRedis.getAbsolutePath();
                                UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                            }
                        }
                    }
                }
                return true;
            }
            // For other paths, each uninstall*.sh directly inside the path runs through sh before
            // the optional delete.
            File[] items = uninstallFile.listFiles();
            for (File file : items) {
                if (file.getName().startsWith("uninstall") && file.getName().endsWith(".sh")) {
                    String commond = "sh " + file.getAbsolutePath();
                    UtilShell.getInstance().doLinuxShellScrollByStrings(commond, null, null);
                }
            }

            if (physicallyDelete.equals("true")) {
                // The -- keeps a path that starts with a dash from being read as an rm option. The
                // process is started, not waited for.
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", "--", path});
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 配置文件操作
     */
    private Map<String,Object> propAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        // query returns one value. update takes a JSON propMap, or else a single key and value; an
        // empty key leaves the map empty. save writes the whole decrypted map, and queryAll
        // returns every property. Any other operation returns null, which execute treats as
        // unsupported.
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = PropUtil.getProperties(fileName, key);
            return this.buildResult(1,"",value);
        } else if (operation.equals("update")) {
            // 收到1个或者多个配置属性
            String propMap = (String) jsonObject.get("propMap");
            Map<String,Object> map = new HashMap<>();
            if(StringUtil.isNotEmpty(propMap)) {
                propMap = AESCoder.decrypt(propMap, getSalt());
                map = JSON.parseObject(propMap);
            }else{
                // 接收到单个参数
                String key = (String) jsonObject.get("key");
                key = AESCoder.decrypt(key, getSalt());
                String value = (String) jsonObject.get("value");
                value = AESCoder.decrypt(value, getSalt());
                if(StringUtil.isNotEmpty(key)) map.put(key,value);
            }
            boolean b = PropUtil.putSafeObjectProperties(fileName,map);
            if (b) {
                return this.buildResult(1,"修改成功",null);
            } else {
                return this.buildResult(0,"修改失败",null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            PropUtil.writeProperties(fileName, map);
            return this.buildResult(1,"",null);
        } else if (operation.equals("queryAll")) {
            Properties properties = PropUtil.getProperties(new File(fileName));
            return this.buildResult(1,"",properties);
        }
        return null;
    }

    /**
     * yml配置文件操作
     */
    private Map<String,Object> ymlAction(JSONObject jsonObject, String fileName, String operation) throws Exception {
        // update writes the key and then reads it back. Only a non-empty read-back equal to the
        // value counts as success, so setting an empty string is always reported as a failure.
        if (operation.equals("query")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) YamlUtil.getProperty(fileName, key);
            return this.buildResult(1,"",value);
        } else if (operation.equals("update")) {
            String key = (String) jsonObject.get("key");
            key = AESCoder.decrypt(key, getSalt());
            String value = (String) jsonObject.get("value");
            value = AESCoder.decrypt(value, getSalt());
            YamlUtil.setProperty(fileName, key,value);
            // 校验是否写入成功
            String newValue = (String) YamlUtil.getProperty(fileName, key);
            if (StringUtil.isNotEmpty(newValue) && newValue.equals(value)) {
                return this.buildResult(1,"修改成功",null);
            } else {
                return this.buildResult(0,"修改失败",null);
            }
        } else if (operation.equals("save")) {
            String data = (String) jsonObject.get("data");
            data = AESCoder.decrypt(data, getSalt());
            Map map = JSON.parseObject(data);
            try {
                // dumpYaml writes the whole decrypted map as the file's content; an IOException
                // gives status 0 with its message.
                YamlUtil.dumpYaml(fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                return this.buildResult(0,"设置失败",e.getMessage());
            }
            return this.buildResult(1,"设置成功",null);
        }
        return null;
    }

    private void chmod(String path) {
        // Skipped on Windows. Elsewhere runs chmod -R +755 on the path with a 10 s limit; the
        // outcome is not checked.
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }
        long overTime = 10 * 1000;
        List<String> cmds = new ArrayList<>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("+755");
        cmds.add(path);
        UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), overTime, "");
    }

    /**
     * 读取当前环境的时区
     */
    public String getServerTimeZone() {

        // Under the TimeZone class lock, clears the cached default zone and user.timezone, then
        // calls TimeZone.getDefault() so the JVM works the default out again from the host and
        // stores it back into user.timezone. This changes the default zone for every thread in the
        // JVM. The reply is that property, or an empty string if anything throws.
        String msg = "";
        try {
            // 重置并重新计算默认时区
            synchronized (TimeZone.class) {
                /** 重置为null后，后续请求线程会重新计算最新的当前服务器时区 */
                TimeZone.setDefault(null);

                /** 重置系统属性中的时区，后续新请求将不再使用旧属性中的时区，而是计算最新的当前服务器时区 */
                System.setProperty("user.timezone","");

                /** 重置系统属性后，立即计算最新的系统属性 */
                TimeZone.getDefault();
            }

            msg = System.getProperty("user.timezone");
            LogUtil.writeLog("timeZone", "Robot " + "[ZoneId.systemDefault().toString()]: " + ZoneId.systemDefault());
            LogUtil.writeLog("timeZone", "Robot " + "[ZoneOffset.systemDefault().normalized().toString()]: " + ZoneOffset.systemDefault().normalized());
            LogUtil.writeLog("timeZone", "Robot " + "[TimeZone.getDefault().getID()]: " + TimeZone.getDefault().getID());
            LogUtil.writeLog("timeZone", "Robot " + "use [System.getProperty(user.timezone)]：" + msg);
        } catch (Exception e) {
            LogUtil.writeErrorLog("timeZone","时区检测失败", e);
        }
        return msg;
    }

    private void writeFilecontent(File file, String content){
        Writer writer = null;
        try {
            // Overwrites the file in UTF-8. Errors are only logged, so callers cannot tell whether
            // the write happened.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.write(content);
        } catch (Exception e) {
            logger.error(e.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first search. A file matches when it ends in .class and its name contains searchTerm;
     * unreadable directories list as null and are skipped.
     */
    private static void searchClassFiles(File folder, String searchTerm, List<String> filePaths) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {

                if (file.isFile() && file.getName().endsWith(".class") && file.getName().contains(searchTerm)) {
                    filePaths.add(file.getAbsolutePath());
                } else if (file.isDirectory()) {
                    searchClassFiles(file, searchTerm, filePaths);
                }
            }
        }
    }

    /**
     * 从inner的库中查询dataIds
     */
    private List<String> getDataIdsByInnerDb(String dbUrl, String sql) {
        List<String> dataIds = new ArrayList<>();
        try (Connection connection = JdbcUtil.getConnectionByUrl(0, dbUrl)) {
            if (connection == null) {
                return dataIds;
            }
            ResultSet resultSet = JdbcUtil.excuteQuery(connection, sql);
            if (resultSet == null) {
                LogUtil.writeLog("nacos", "", "查询到的nacos的dataId数据为null");
                return dataIds;
            }
            while (resultSet.next()) {
                dataIds.add(resultSet.getString("data_id"));
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("执行查询dataIds的sql异常，原因：", e);
        }
        return dataIds;
    }

    private static File createFileWithDirs(String... paths) throws IOException {
        // Joins the segments with the platform separator. Example: d, build, x on Linux gives
        // d/build/x. Parents are created and an existing file is kept.
        File file = new File(String.join(File.separator, paths));
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static String generateJsAppend(String filePaths, String pageHash, String fileType, String packName) {
        // List.toString renders the quoted names as ["/a.js", "/b.js"], which is also a valid JS
        // array. Example: pageHash h1, fileType js and packName p.js produce
        // jsonpLoadCallback.call(null, "/build/.merge-dist/h1/js/p.js", ["/a.js", "/b.js"]). The
        // names keep any ?v= suffix.
        List<String> fileNames = Arrays.stream(filePaths.split(",")).map(n -> "\"/" + n + "\"").collect(Collectors.toList());
        return "if (window.webpackIntercepter && window.webpackIntercepter.jsonpLoadCallback) {\n" +
                "  window.webpackIntercepter.jsonpLoadCallback.call(null, \"/build/.merge-dist/"+pageHash+"/"+fileType+"/"+packName+"\", " +
                fileNames +
                ");\n" +
                "}";
    }

    public List<Map<String, Object>> getURICountMap(String logFilePath, String startTimeStr, String endTimeStr) {
        // Both bounds are read as yyyy-MM-dd HH:mm:ss in the system default zone, so they compare
        // with the offsets recorded in the log.
        ZonedDateTime startTime = ZonedDateTime.parse(startTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        ZonedDateTime endTime = ZonedDateTime.parse(endTimeStr, paramsTimeFormatter.withZone(ZoneId.systemDefault()));
        List<Map<String, Object>> results = parseAndCountURIs(logFilePath, startTime, endTime);
        return results;
    }

    public static List<Map<String, Object>> parseAndCountURIs(String logFilePath, ZonedDateTime startTime, ZonedDateTime endTime) {
        // Reads the log in batches of 1000 lines. Each batch is handed to the pool and
        // processBatch waits for it, so batches run one at a time even though the pool has one
        // thread per processor. An IO error or interrupt returns an empty list.
        ConcurrentMap<String, Integer> uriCountMap = new ConcurrentHashMap<>();
        int batchSize = 1000; // Define the batch size
        int numThreads = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
            List<String> batch = new ArrayList<>(batchSize);
            String line;

            while ((line = br.readLine()) != null) {
                batch.add(line);
                if (batch.size() >= batchSize) {
                    processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
                    // The batch is cleared only after processBatch has waited for its task, so the
                    // task never sees the list change.
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                processBatch(batch, uriCountMap, executor, startTime, endTime, logTimeFormatter);
            }
            executor.shutdown();
            // Waits with an effectively unbounded timeout; by now every task has already
            // completed.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            // 获取前100个URI
            List<Map.Entry<String, Integer>> topURIs = uriCountMap.entrySet().stream()
                                                                  .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue())) // 按照计数从大到小排序
                                                                  .limit(100) // 获取前100
                                                                  .collect(Collectors.toList());

            // Each entry becomes a map with uri and count, ordered by count descending, at most
            // 100 of them.
            List<Map<String, Object>> results = new ArrayList<>();
            topURIs.forEach(entry -> {
                Map<String, Object> map = new HashMap<>();
                map.put("uri", entry.getKey());
                map.put("count", entry.getValue());
                results.add(map);
            });
            return results;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private static void processBatch(List<String> batch, ConcurrentMap<String, Integer> uriCountMap, ExecutorService executor, ZonedDateTime startTime, ZonedDateTime endTime, DateTimeFormatter formatter) {
        // A line is counted only when both keys are present and local_time is strictly between
        // start and end; a time exactly at either bound is not counted. Times that fail to parse
        // are printed and skipped.
        Future<?> future = executor.submit(() -> {
            for (String line : batch) {
                Map<String, String> logEntry = parseLogLine(line);
                if (logEntry.containsKey("request") && logEntry.containsKey("local_time")) {
                    String uri = logEntry.get("request");
                    String localTimeString = logEntry.get("local_time");
                    try {
                        ZonedDateTime localTime = ZonedDateTime.parse(localTimeString, formatter);
                        if (localTime.isAfter(startTime) && localTime.isBefore(endTime)) {
                            // The read-then-put is not atomic, but only one task runs at a time
                            // because processBatch waits for each task.
                            uriCountMap.put(uri, uriCountMap.getOrDefault(uri, 0) + 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parseLogLine(String line) {
        Map<String, String> logEntry = new HashMap<>();
        List<String> result = new ArrayList<>(); // 存储结果的列表
        // Collects every double-quoted string in the line and reads them as key, value pairs by
        // position. Only the request and local_time keys are kept. An odd quoted string earlier in
        // the line shifts every pair after it, and the count key is whatever string follows
        // "request".
        Pattern pattern = Pattern.compile("\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        for (int i = 0; i < result.size() - 1; i += 2) {
            if (result.get(i).equals("request") || result.get(i).equals("local_time")) {
                logEntry.put(result.get(i), result.get(i + 1));
            }
        }
        return logEntry;
    }

    /**
     * Matches the prefix followed by 32 hex digits or a dashed 8-4-4-4-12 UUID, then anything.
     */
    private static final Pattern ECOLOGY_BACKUP_TEMP_DIR_PATTERN = Pattern.compile(
            "^" + Pattern.quote("ecology_backup_temp_") + "(?:[0-9a-fA-F]{32}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$"
    );

    /**
     * Needs the prefix and a non-empty suffix. A hex id matches the pattern; failing that, any
     * suffix of 32 or more characters passes. Example: the prefix plus abc does not match.
     */
    private static boolean isEcologyBackupTempDirName(String dirName) {
        if (StringUtils.isBlank(dirName)) {
            return false;
        }
        if (!dirName.startsWith("ecology_backup_temp_")) {
            return false;
        }
        String suffix = dirName.substring("ecology_backup_temp_".length());
        if (suffix.isEmpty()) {
            return false;
        }
        if (ECOLOGY_BACKUP_TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        // 兜底：即使UUID格式不完全匹配，只要后缀长度达到32位(常见UUID无短横线长度)也认为匹配
        return suffix.length() >= ECOLOGY_BACKUP_TEMP_ID_MIN_LEN;
    }

    /**
     * Scans only the direct children of backupRoot and skips symbolic links. Matching directories
     * are deleted through cleanTempFile. The count includes only successful deletions, and a
     * listing error is logged and returns the count reached so far.
     */
    private int cleanBackupTempDirectories(Path backupRoot) {
        if (backupRoot == null) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录为空，跳过备份临时目录清理");
            return 0;
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在或不是目录，跳过备份临时目录清理 -> " + backupRoot);
            return 0;
        }

        int deletedCount = 0;

        try (Stream<Path> stream = Files.list(backupRoot)) {
            List<Path> candidates = stream
                    .filter(Objects::nonNull)
                    .filter(path -> Files.isDirectory(path) && !Files.isSymbolicLink(path))
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        if (fileName == null) return false;
                        return isEcologyBackupTempDirName(fileName.toString());
                    })
                    .collect(Collectors.toList());

            if (candidates.isEmpty()) {
                return 0;
            }

            for (Path candidate : candidates) {
                // 复用已有的目录清理能力
                boolean success = cleanTempFile(candidate);
                LoggerUtil.writeInfoLog("Ecology Backup: 删除备份临时目录结果: " + (success ? "成功" : "失败") + " -> " + candidate);
                if (success) {
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 扫描/清理备份临时目录失败 -> " + backupRoot);
        }

        return deletedCount;
    }

  /**
   * A missing path counts as success. The strategies run in order until one succeeds: hutool del
   * (a false result is turned into an exception to move on), commons-io forceDelete, then
   * Files.deleteIfExists, which throws on a non-empty directory.
   */
  public boolean cleanTempFile(Path filePath) {
    if (filePath == null) {
      LoggerUtil.writeInfoLog("文件路径为空，无法清理");
      return false;
    }

    if (!Files.exists(filePath)) {
      LoggerUtil.writeInfoLog("文件不存在，无需清理: " + filePath);
      return true;
    }

    List<FileDeleteStrategy> strategies = Arrays.asList(
      () -> {
        boolean result = cn.hutool.core.io.FileUtil.del(filePath.toFile());
        if (!result) throw new RuntimeException("hutool删除返回false");
        return result;
      },
      () -> {
        FileUtils.forceDelete(filePath.toFile());
        return true;
      },
      () -> {
        Files.deleteIfExists(filePath);
        return true;  // deleteIfExists不抛异常即表示成功
      }
    );

    Exception lastException = null;
    for (int i = 0; i < strategies.size(); i++) {
      try {
        boolean success = strategies.get(i).delete();
        if (success) { // 返回 false 时继续尝试下一个策略
          LoggerUtil.writeInfoLog(String.format("策略%d成功清理临时文件: %s", i + 1, filePath));
          return true;
        }
      } catch (Exception e) {
        lastException = e;
        LoggerUtil.writeInfoLog(String.format("策略%d删除失败: %s", i + 1, e.getMessage()));
      }
    }

    LoggerUtil.writeErrorLog(lastException, "所有删除策略均失败: " + filePath);
    return false;
  }

  /**
   * 统一 Tomcat 安装路径 key。
   * <p>
   * 优先取真实路径，失败时取规范化的绝对路径；Windows 下转为小写以忽略大小写。
   */
  private String normalizeTomcatUpgradePathKey(String installPath) {
    // Example: C:\Tomcat\..\Tomcat and c:\tomcat give the same key on Windows. On Linux a symlink
    // and its target share a key once toRealPath resolves it; a path that does not exist yet is
    // only normalized.
    Path installPathValue = new File(installPath).getAbsoluteFile().toPath();
    String normalized;
    try {
      normalized = installPathValue.toRealPath().normalize().toString();
    } catch (IOException e) {
      normalized = installPathValue.normalize().toString();
    }
    return SystemUtil.getOsInfo().isWindows() 
      ? normalized.toLowerCase(Locale.ROOT) 
      : normalized;
  }

  /**
   * 执行 Linux 套件 Tomcat 目录替换升级。
   * <p>
   * 升级包内必须包含 tomcat/ 目录，替换时只覆盖 bin/conf/work/lib 到当前 Tomcat 安装目录。
   * <p>
   * 升级流程：解压到工作目录 → 备份当前四个运行期目录 → 替换 → 迁移 catalina.sh 和 server.xml。
   * 失败时若已完成备份，会尝试回滚到备份目录；工作目录在结束时清理。
   *
   * @param installPath  Linux 套件 Tomcat 安装根路径
   * @param tomcatFile   Linux Tomcat 升级包绝对路径（tar.gz，解压后含 tomcat/ 目录）
   * @param targetId     WebSocket 消息推送目标 ID
   * @param ip           升级目标主机 IP
   * @param backupTimestamp 统一升级时间戳，用于工作目录名和备份目录名
   */
  private Map<String, Object> upgradeMiddlewareLinux(String installPath, String tomcatFile, String targetId, String ip, String backupTimestamp) {
    // workDir is <parent>/tomcat-update-linux-<timestamp>/<dirName>. Example: /opt/tomcat with
    // timestamp T gives /opt/tomcat-update-linux-T/tomcat.
    String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
    String dirName = new File(installPath).getName();
    String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
    String workDir = parentPath + File.separator + "tomcat-update-linux-" + backupTimestamp + File.separator + dirName;
    // Stays null until the backup completes, so failures before that point skip the rollback.
    File backupDir = null;

    try {
      if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
        throw new RuntimeException(logPrefix + "升级包文件不存在: " + tomcatFile);
      }
      if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
        throw new RuntimeException(logPrefix + "Tomcat安装路径不存在: " + installPath);
      }

      // Extraction and all validation happen before anything in installDir is touched. A bad
      // package therefore fails with the install unchanged.
      File tomcatSourceDir = extractLinuxTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
      File installDir = new File(installPath);
      validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
      validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
      validateLinuxTomcatConfigFiles(tomcatSourceDir, installDir, logPrefix);

      // Taken before the backup moves bin and conf out of installDir, so the original catalina.sh
      // and server.xml stay available for the migration step.
      File configSnapshotDir = snapshotLinuxTomcatConfig(installDir, new File(workDir), logPrefix);
      LoggerUtil.writeInfoLog(logPrefix + "开始备份Tomcat目录");
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在备份当前服务文件 " + dirName + " " + "ip" + " " + ip);

      // On failure the backup step restores whatever it had moved and throws, leaving backupDir
      // null, so the rollback below is not attempted twice.
      backupDir = backupLinuxTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
      replaceLinuxTomcatDirs(tomcatSourceDir, installDir, logPrefix, targetId);
      migrateLinuxTomcatConfig(installDir, configSnapshotDir, logPrefix);
      grantLinuxTomcatPermissions(installDir, logPrefix, targetId, dirName, ip);
      // The final check uses the strict form, so work must exist; the replace step creates an
      // empty one.
      validateTomcatReplaceDirectories(installDir, logPrefix + "升级后 Tomcat");

      LoggerUtil.writeInfoLog(logPrefix + "升级成功");
      return buildResult(1, "升级成功", "success");
    } catch (Exception e) {
      String errorMsg = "Linux 升级异常: " + e.getMessage();
      // With a completed backup, the four directories are moved back. A rollback failure is
      // appended to the message instead of replacing the original error.
      if (backupDir != null) {
        try {
          restoreLinuxTomcatDirs(installPath, backupDir, logPrefix);
          LoggerUtil.writeInfoLog(logPrefix + "回滚完成");
          UpgradeNettyHandler.sendMsgToWSHandler(targetId, logPrefix + "回滚完成");
        } catch (Exception rollbackException) {
          errorMsg += "；回滚失败: " + rollbackException.getMessage();
        }
      }
      LoggerUtil.writeErrorLog(e, errorMsg);
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
      return buildResult(0, "升级失败", errorMsg);
    } finally {
      // The work directory is removed on every outcome; a failure to remove it is only logged.
      cleanLinuxUpgradeWorkDir(workDir, logPrefix);
    }
  }

  /**
   * 在工作目录下的 package 子目录中解压 Linux Tomcat 包。
   * <p>
   * 解压完成后返回解压目录中的 tomcat 子目录，该目录作为替换源。
   *
   * @param tomcatFile Linux Tomcat 升级包绝对路径
   * @param workDir    升级工作目录绝对路径，包含 package 和暂存的原始配置；不直接替换运行中的 Tomcat 目录
   * @param logPrefix  日志前缀（用于定位远程服务和 IP）
   * @param targetId   WebSocket 推送目标 ID
   * @return 解压后的 tomcat 目录
   */
  private File extractLinuxTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
    File workDirFile = new File(workDir);
    File packageRoot = new File(workDirFile, "package");
    try {
      // Any stale work directory from an earlier run with the same timestamp is removed first.
      deleteTomcatEntry(workDirFile);
      cn.hutool.core.io.FileUtil.mkdir(packageRoot);
      LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: tar -zxf {} -C {}", new Object[]{tomcatFile, packageRoot.getAbsolutePath()});
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在解压 Tomcat 升级包");
      // execWindowsDirectCommandChecked only starts a ProcessBuilder with these arguments, so tar
      // runs here on Linux. A non-zero exit throws, with the 30-minute default limit.
      execWindowsDirectCommandChecked(packageRoot, "tar", "-zxf", tomcatFile, "-C", packageRoot.getAbsolutePath());

      File tomcatSourceDir = new File(packageRoot, "tomcat");
      if (!tomcatSourceDir.isDirectory()) {
        throw new RuntimeException(logPrefix + "解压后的 tomcat 目录不存在: " + tomcatSourceDir.getAbsolutePath());
      }
      return tomcatSourceDir;
    } catch (RuntimeException e) {
      // Runtime exceptions already carry the log prefix and pass through unchanged; checked ones
      // are wrapped.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(logPrefix + "解压 Linux Tomcat 包失败: " + e.getMessage(), e);
    }
  }

  private void validateTomcatReplaceDirectories(File tomcatDir, String description) {
    // The two-argument form requires work to be present.
    validateTomcatReplaceDirectories(tomcatDir, description, true);
  }

  /**
   * 校验 bin/conf/work/lib 均为目录。
   * requireWork 为 false 时允许 work 不存在（不跟随符号链接判断）。
   */
  private void validateTomcatReplaceDirectories(File tomcatDir, String description, boolean requireWork) {
    if (tomcatDir == null || !tomcatDir.isDirectory()) {
      throw new RuntimeException(description + "目录不存在");
    }
    for (String dirName : TOMCAT_REPLACE_DIRS) {
      File dir = new File(tomcatDir, dirName);
      // && binds tighter than ||. An entry passes if it is a directory, or if it is a missing work
      // while requireWork is false. A work that exists as a file or as a dangling link fails.
      if (!requireWork && "work".equals(dirName) && !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS)
          || dir.isDirectory()) {
        continue;
      }
      throw new RuntimeException(description + "缺少目录: " + dir.getAbsolutePath());
    }
  }

  /**
   * 校验原 catalina.sh、原 server.xml 和升级包 server.xml 均存在。
   */
  private void validateLinuxTomcatConfigFiles(File tomcatSourceDir, File installDir, String logPrefix) {
    // All three files must be regular files; a missing one stops the upgrade before the backup.
    File oldCatalina = new File(installDir, "bin" + File.separator + "catalina.sh");
    File oldServerXml = new File(installDir, "conf" + File.separator + "server.xml");
    File newServerXml = new File(tomcatSourceDir, "conf" + File.separator + "server.xml");
    if (!oldCatalina.isFile()) {
      throw new RuntimeException(logPrefix + "原 catalina.sh 不存在: " + oldCatalina.getAbsolutePath());
    }
    if (!oldServerXml.isFile()) {
      throw new RuntimeException(logPrefix + "原 server.xml 不存在: " + oldServerXml.getAbsolutePath());
    }
    if (!newServerXml.isFile()) {
      throw new RuntimeException(logPrefix + "升级包 server.xml 不存在: " + newServerXml.getAbsolutePath());
    }
  }

  /**
   * 保存原始 catalina.sh 和 server.xml。
   * <p>
   * 暂存到工作目录的 original-config 下，供替换目录后迁移配置使用。
   */
  private File snapshotLinuxTomcatConfig(File installDir, File workDir, String logPrefix) {
    File snapshotDir = new File(workDir, "original-config");
    File snapshotBinDir = new File(snapshotDir, "bin");
    File snapshotConfDir = new File(snapshotDir, "conf");
    try {
      cn.hutool.core.io.FileUtil.mkdir(snapshotBinDir);
      cn.hutool.core.io.FileUtil.mkdir(snapshotConfDir);
      // COPY_ATTRIBUTES keeps timestamps and, where supported, the file mode of the original
      // script.
      Files.copy(new File(installDir, "bin" + File.separator + "catalina.sh").toPath(), new File(snapshotBinDir,
        "catalina.sh").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      Files.copy(new File(installDir, "conf" + File.separator + "server.xml").toPath(),
        new File(snapshotConfDir, "server.xml").toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES);
      return snapshotDir;
    } catch (Exception e) {
      throw new RuntimeException(logPrefix + "暂存原 Tomcat 配置失败: " + e.getMessage(), e);
    }
  }

  /**
   * 把原 Tomcat 目录移动到备份目录；移动失败时尽量把已经移走的目录恢复回去。
   */
  private File backupLinuxTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
    File installDir = new File(installPath);
    validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
    // 备份根目录格式："/install-parent/tomcat-update-bak/<backupTimestamp>"，
    // 再按安装目录名创建子目录，保证同一次升级内多个 Tomcat 可区分且不互相覆盖。
    String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
    // The backup root is <parent>/tomcat-update-bak/<timestamp>/<dirName>. Example: /opt/tomcat
    // with timestamp T gives /opt/tomcat-update-bak/T/tomcat.
    File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
    File backupDir = new File(backupTimestampDir, installDir.getName());
    java.util.List<String> movedDirs = new java.util.ArrayList<>();

    try {
      // An existing backup for the same timestamp and name is never overwritten; the upgrade stops
      // instead.
      if (backupDir.exists()) {
        throw new RuntimeException(logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
      }
      cn.hutool.core.io.FileUtil.mkdir(backupDir);
      for (String dirName : TOMCAT_REPLACE_DIRS) {
        File source = new File(installDir, dirName);
        if (!pathExistsWithoutFollowingLinks(source)) {
          if ("work".equals(dirName)) {
            // work 缺失时按空运行目录兼容，替换阶段会补建空 work。
            LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
            continue;
          }
          throw new RuntimeException(logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
        }
        File target = new File(backupDir, dirName);
        // Moving instead of copying empties installDir of these entries, so the replace step
        // starts from a clean slate.
        moveTomcatEntry(source, target);
        // Recorded before verification, so a move that reports success but leaves no target is
        // still restored.
        movedDirs.add(dirName);
        if (!pathExistsWithoutFollowingLinks(target)) {
          throw new RuntimeException(logPrefix + "备份目录失败: " + dirName);
        }
      }
      LoggerUtil.writeInfoLog(logPrefix + "Linux Tomcat目录移动备份完成: " + backupDir.getAbsolutePath());
      return backupDir;
    } catch (Exception e) {
      // Moves back in reverse order whatever was already moved, and appends the outcome to the
      // error message.
      String restoreError = restorePartiallyMovedLinuxBackup(installDir, backupDir, movedDirs, logPrefix);
      String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage() + restoreError;
      LoggerUtil.writeErrorLog(e, errorMsg);
      UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
      throw new RuntimeException(errorMsg, e);
    }
  }

  private String restorePartiallyMovedLinuxBackup(File installDir, File backupDir, java.util.List<String> movedDirs, String logPrefix) {
    // Works back from the last moved entry. The first failure stops the restore and returns its
    // message; an empty list returns an empty string.
    for (int i = movedDirs.size() - 1; i >= 0; i--) {
      String dirName = movedDirs.get(i);
      File backupItem = new File(backupDir, dirName);
      File originalItem = new File(installDir, dirName);
      try {
        if (pathExistsWithoutFollowingLinks(originalItem)) {
          deleteTomcatEntry(originalItem);
        }
        moveTomcatEntry(backupItem, originalItem);
      } catch (Exception restoreException) {
        LoggerUtil.writeErrorLog(restoreException, logPrefix + "备份失败后恢复原目录失败: {}", new Object[]{dirName});
        return "；备份失败后的原目录恢复失败: " + dirName + ", " + restoreException.getMessage();
      }
    }
    return movedDirs.isEmpty() ? "" : "；已恢复备份过程中移动的原目录";
  }

  /**
   * 把新解压的 tomcat 目录中的 bin/conf/lib 逐个移动到当前 Tomcat 安装目录，work 重建为空目录。
   */
  private void replaceLinuxTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
    // Each target was moved to the backup earlier, so the delete normally finds nothing. The
    // existence check stops the upgrade if something remains.
    validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
    cn.hutool.core.io.FileUtil.mkdir(installDir);
    for (String dirName : TOMCAT_REPLACE_DIRS) {
      File source = new File(tomcatSourceDir, dirName);
      File target = new File(installDir, dirName);
      try {
        deleteTomcatEntry(target);
        if (pathExistsWithoutFollowingLinks(target)) {
          throw new RuntimeException(logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
        }
        if ("work".equals(dirName)) {
          // work is recreated empty instead of taken from the package, which removes compiled
          // output from the old version.
          Files.createDirectory(target.toPath());
          LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
        } else {
          // Entries are moved out of the package tree, so the package directory is emptied as the
          // replace proceeds.
          moveTomcatEntry(source, target);
        }
        if (!target.isDirectory()) {
          throw new RuntimeException(logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
        }
        LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
      } catch (Exception e) {
        String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
        LoggerUtil.writeErrorLog(e, errorMsg);
        UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
        throw new RuntimeException(errorMsg, e);
      }
    }
  }

  /**
   * 用暂存的原 catalina.sh 覆盖新 bin 目录后更新脚本，并依据原 server.xml 更新新版本 server.xml。
   */
  private void migrateLinuxTomcatConfig(File installDir, File configSnapshotDir, String logPrefix) {
    File oldCatalina = new File(configSnapshotDir, "bin" + File.separator + "catalina.sh");
    File newBinDir = new File(installDir, "bin");
    // The original catalina.sh replaces the one from the package before TomcatScriptUpdater
    // rewrites it.
    cn.hutool.core.io.FileUtil.copy(oldCatalina, newBinDir, true);
    TomcatScriptUpdater.updateCatalinaScript(new File(newBinDir, "catalina.sh").getAbsolutePath());
    LoggerUtil.writeInfoLog(logPrefix + "更新 catalina.sh 脚本成功");

    File oldServerXml = new File(configSnapshotDir, "conf" + File.separator + "server.xml");
    File newServerXml = new File(installDir, "conf" + File.separator + "server.xml");
    // Settings are carried from the old server.xml in the snapshot into the new file from the
    // package.
    TomcatScriptUpdater.updateServerScript(oldServerXml.getAbsolutePath(), newServerXml.getAbsolutePath());
    LoggerUtil.writeInfoLog(logPrefix + "更新 server.xml 配置文件成功");
  }

  /**
   * 优先用原子 move 移动目录；不支持原子移动时退回普通 move。
   */
  private void moveTomcatEntry(File source, File target) throws IOException {
    // 源不存在或目标已存在时拒绝移动
    if (!pathExistsWithoutFollowingLinks(source)) {
      // Both tests ignore symlink targets, so a link counts as present even when it is dangling.
      throw new IOException("源目录不存在: " + source.getAbsolutePath());
    }
    if (pathExistsWithoutFollowingLinks(target)) {
      throw new IOException("目标目录已存在: " + target.getAbsolutePath());
    }
    File parent = target.getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    try {
      // ATOMIC_MOVE throws AtomicMoveNotSupportedException, for example across file systems, and
      // then the plain move is tried.
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(source.toPath(), target.toPath());
    }
  }

  /**
   * 按链接自身判断是否存在，不跟随符号链接。
   */
  private boolean pathExistsWithoutFollowingLinks(File file) {
    // Checks the link itself, so a dangling symlink counts as existing.
    return file != null && Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * 删除文件或目录，遇到符号链接时只删除链接自身，不删除其指向的外部目录内容。
   */
  private void deleteTomcatEntry(File file) throws IOException {
    if (!pathExistsWithoutFollowingLinks(file)) {
      return;
    }
    // walkFileTree does not follow links by default. A link, including a root that is itself a
    // link, is visited as a file and only the link is deleted.
    Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
        Files.delete(path);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // An error while listing a directory is rethrown, so a partly deleted tree reports
        // failure.
        if (exc != null) {
          throw exc;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  // 清理策略函数式接口（支持lambda）
  @FunctionalInterface
  private interface FileDeleteStrategy {
    /**
     * Implementations return true on success; a false return makes cleanTempFile try the next
     * strategy.
     */
    boolean delete() throws Exception;
  }

	/**
	 * 备份 Tomcat 所需升级目录。
	 */
	private File backupWindowsTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
		// Copies instead of moving, so the live install keeps its files until
		// replaceWindowsTomcatDirs deletes them.
		File installDir = new File(installPath);
		validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
		String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
		File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
		File backupDir = new File(backupTimestampDir, installDir.getName());
		try {
			if (backupDir.exists()) {
				throw new RuntimeException(logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
			}
			cn.hutool.core.io.FileUtil.mkdir(backupDir);
			for (String dirName : TOMCAT_REPLACE_DIRS) {
				File source = new File(installDir, dirName);
				if (!source.isDirectory()) {
					if ("work".equals(dirName)) {
						LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
						continue;
					}
					throw new RuntimeException(logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
				}
				// The copier writes the source directory into backupDir under its own name, which
				// the check below relies on.
				copyTomcatDirWithAttributes(source, backupDir);
				if (!new File(backupDir, dirName).isDirectory()) {
					throw new RuntimeException(logPrefix + "备份目录失败: " + dirName);
				}
			}
			LoggerUtil.writeInfoLog(logPrefix + "Windows Tomcat目录备份完成: " + backupDir.getAbsolutePath());
			return backupDir;
		} catch (Exception e) {
			String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage();
			LoggerUtil.writeErrorLog(e, errorMsg);
			UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
			throw new RuntimeException(errorMsg, e);
		}
	}

	/**
	 * 用升级包中的目录替换 Tomcat 目录；work 始终重建为空目录。
	 */
	private void replaceWindowsTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
		// Each target is deleted with hutool and must be gone before the package copy, so no old
		// files survive mixed with new ones.
		validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File source = new File(tomcatSourceDir, dirName);
			File target = new File(installDir, dirName);
			try {
				cn.hutool.core.io.FileUtil.del(target);
				if (target.exists()) {
					throw new RuntimeException(logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
				}
				if ("work".equals(dirName)) {
					cn.hutool.core.io.FileUtil.mkdir(target);
					LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
				} else {
					// Copies the package directory into installDir under its own name, overwriting
					// anything already there.
					cn.hutool.core.io.FileUtil.copy(source, installDir, true);
				}
				if (!target.isDirectory()) {
					throw new RuntimeException(logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
				}
				LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
			} catch (Exception e) {
				String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
				LoggerUtil.writeErrorLog(e, errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
				throw new RuntimeException(errorMsg, e);
			}
		}
	}

	/**
	 * 对替换后的 Tomcat 目录执行 chmod -R 755 赋权。
	 */
	private void grantLinuxTomcatPermissions(File installDir, String logPrefix, String targetId, String dirName, String ip) {
		// Each of the four directories gets chmod -R 755 as a separate process. A non-zero exit
		// throws and triggers the rollback.
		UpgradeNettyHandler.sendMsgToWSHandler(targetId, "正在给替换后的Tomcat目录赋权 " + dirName + " ip " + ip);
		for (String replaceDir : TOMCAT_REPLACE_DIRS) {
			File replaceDirectory = new File(installDir, replaceDir);
			LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: chmod -R 755 {}", replaceDirectory.getAbsolutePath());
			execWindowsDirectCommandChecked(installDir, "chmod", "-R", "755", replaceDirectory.getAbsolutePath());
		}
	}

	/**
	 * Linux Tomcat 回滚：从备份移回各目录；备份中无 work 时回滚后保持不存在。
	 */
	private void restoreLinuxTomcatDirs(String installPath, File backupDir, String logPrefix) throws IOException {
		// The backup must contain bin, conf and lib; a missing work is allowed. Each installed
		// entry is deleted before its backup is moved back.
		validateLinuxBackupEntries(backupDir, logPrefix + "回滚备份");
		File installDir = new File(installPath);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			File targetItem = new File(installDir, dirName);
			deleteTomcatEntry(targetItem);
			if (!pathExistsWithoutFollowingLinks(backupItem)) {
				if ("work".equals(dirName)) {
					LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，回滚后保持不存在");
					continue;
				}
				throw new IOException(logPrefix + "回滚备份缺少目录: " + backupItem.getAbsolutePath());
			}
			moveTomcatEntry(backupItem, targetItem);
			if (!pathExistsWithoutFollowingLinks(targetItem)) {
				throw new IOException(logPrefix + "回滚目录后校验失败: " + dirName);
			}
			LoggerUtil.writeInfoLog(logPrefix + "回滚 Linux Tomcat 目录完成: " + dirName);
		}
	}

	/**
	 * 校验 Linux 备份目录中的必需条目；work 允许缺失以兼容无运行产物的 Tomcat。
	 */
	private void validateLinuxBackupEntries(File backupDir, String description) throws IOException {
		// Existence is judged without following links, matching how the entries were moved.
		if (backupDir == null || !backupDir.isDirectory()) {
			throw new IOException(description + "目录不存在");
		}
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			if (!pathExistsWithoutFollowingLinks(backupItem) && !"work".equals(dirName)) {
				throw new IOException(description + "缺少目录: " + backupItem.getAbsolutePath());
			}
		}
	}

	/**
	 * Windows Tomcat 回滚：从备份复制各目录；备份中无 work 时回滚后保持不存在。
	 */
	private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
		// The backup is copied back, not moved, so it stays available after a Windows rollback.
		validateTomcatReplaceDirectories(backupDir, logPrefix + "回滚备份", false);
		File installDir = new File(installPath);
		cn.hutool.core.io.FileUtil.mkdir(installDir);
		for (String dirName : TOMCAT_REPLACE_DIRS) {
			File backupItem = new File(backupDir, dirName);
			File targetItem = new File(installDir, dirName);
			cn.hutool.core.io.FileUtil.del(targetItem);
			if (targetItem.exists()) {
				throw new RuntimeException(logPrefix + "回滚时无法删除目录: " + targetItem.getAbsolutePath());
			}
			if (!backupItem.isDirectory() && "work".equals(dirName)) {
				LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，Windows 回滚后保持不存在");
				continue;
			}
			copyTomcatDirWithAttributes(backupItem, installDir);
			if (!targetItem.isDirectory()) {
				throw new RuntimeException(logPrefix + "回滚目录后校验失败: " + dirName);
			}
			LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
		}
	}

	/**
	 * 复制 Tomcat 目录并保留文件属性。
	 */
	private void copyTomcatDirWithAttributes(File sourceDir, File targetParentDir) {
		// Override replaces existing files, and setCopyAttributes keeps file times.
		FileCopier.create(sourceDir, targetParentDir)
				.setOverride(true)
				.setCopyAttributes(true)
				.copy();
	}

	/**
	 * Linux 升级工作目录清理。
	 */
	private void cleanLinuxUpgradeWorkDir(String workDir, String logPrefix) {
		// The shared tomcat-update-linux-<timestamp> parent is removed only when empty, since
		// other installs upgraded with the same timestamp may still use it.
		try {
			File workDirFile = new File(workDir);
			File workRoot = workDirFile.getParentFile();
			deleteTomcatEntry(workDirFile);
			if (workRoot != null && workRoot.isDirectory()) {
				File[] files = workRoot.listFiles();
				if (files == null || files.length == 0) {
					cn.hutool.core.io.FileUtil.del(workRoot);
				}
			}
			LoggerUtil.writeInfoLog(logPrefix + "已清理 Linux Tomcat 升级临时目录: " + workDir);
		} catch (Exception e) {
			LoggerUtil.writeInfoLog(logPrefix + "清理 Linux Tomcat 升级临时目录失败: " + e.getMessage());
		}
	}

	/**
	 * Windows Tomcat 升级。
	 * 流程：停止服务并释放占用；备份并替换 Tomcat 目录；恢复端口与服务配置；失败时回滚。
	 */
	private Map<String, Object> upgradeMiddlewareWindows(final String installPath, final String tomcatFile, final String targetId, final String ip, final String backupTimestamp, final String serverName, final String serverPort, boolean transactionalWindowsUpgrade) {
		// serviceExisted, lifecycleTouched and serviceCreatedByCurrentUpgrade record how far the
		// upgrade got, so the rollback undoes only what was done.
		String parentPath = cn.hutool.core.io.FileUtil.getParent(installPath, 1);
		String dirName = new File(installPath).getName();
		String logPrefix = "远程服务[" + dirName + "] IP[" + ip + "]: ";
		String serviceName = null;
		File backupDir = null;
		String workDir = null;
		boolean serviceExisted = false;
		boolean lifecycleTouched = false;
		boolean serviceCreatedByCurrentUpgrade = false;
		// Replaced by a real snapshot only for an existing service. The empty one has no path, so
		// restoring from it is skipped.
		WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot = WindowsServiceJavaRegistrySnapshot.empty();
		try {
			String packageName = new File(tomcatFile).getName();
			// The package name must start with apache-tomcat and end with .zip, ignoring case.
			// Example: apache-tomcat-9.0.x.zip passes, tomcat.tar.gz does not.
			if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
				String errorMsg = logPrefix + "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
				return buildResult(0, "升级包结构不正确", errorMsg);
			}
			if (!cn.hutool.core.io.FileUtil.exist(tomcatFile)) {
				String errorMsg = logPrefix + "升级包文件不存在: " + tomcatFile;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：升级包文件不存在 " + dirName + " ip " + ip);
				return buildResult(0, "升级包文件不存在", errorMsg);
			}
			if (!cn.hutool.core.io.FileUtil.exist(installPath)) {
				String errorMsg = logPrefix + "Tomcat安装路径不存在: " + installPath;
				LoggerUtil.writeInfoLog(errorMsg);
				UpgradeNettyHandler.sendMsgToWSHandler(targetId, "升级失败：Tomcat安装路径不存在 " + dirName + " ip " + ip);
				return buildResult(0, "Tomcat安装路径不存在", errorMsg);
			}

			// Throws when a named service exists for another install path, before anything is
			// stopped.
			serviceName = resolveWindowsServiceName(serverName, installPath, logPrefix);
			serviceExisted = windowsServiceExists(serviceName, installPath);
			if (serviceExisted) {
				// Read before the stop. A failure to read throws while lifecycleTouched is still
				// false, so the service is neither stopped nor rolled back.
				originalRegistrySnapshot = readWindowsServiceRegistrySnapshot(serviceName, installPath);
			}
			lifecycleTouched = true;
			// From here on, a failure triggers the rollback, which at least restarts or cleans up
			// the service.
			stopWindowsService(serviceName, installPath, logPrefix);
			// soffice.exe is killed by image name, which ends every instance on the host, not only
			// those started from installPath.
			terminateWindowsSofficeProcesses(installPath, logPrefix);

			try {
				// Releasing handles is best effort; a failure is logged and the upgrade continues.
				boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
				LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
			} catch (Exception e) {
				LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", e.getMessage());
			}

			// Runs after the stop, so the service is not holding the files being copied.
			backupDir = backupWindowsTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
			workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
			File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
			File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, logPrefix, targetId);
			replaceWindowsTomcatDirs(tomcatSourceDir, new File(installPath), logPrefix, targetId);

			// The port comes from the backed-up server.xml, because the package's server.xml has
			// replaced the installed one by now.
			String port = readWindowsServerPort(new File(backupDir, "conf"));
			if (StrUtil.isBlank(port)) {
				// When no valid port is found in the backup, the request's serverPort is used; a
				// blank or out-of-range value stops the upgrade in the next step.
				port = StrUtil.emptyToDefault(serverPort, "");
			}
			replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
			// Merges the old service.bat settings with the registry snapshot into the new script
			// before the service is registered or updated.
			updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"), originalRegistrySnapshot.toServiceConfig(), logPrefix, targetId);
			serviceCreatedByCurrentUpgrade = ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);
			// Only the transactional action starts the service here; plain upgradeMiddleware
			// leaves it stopped.
			if (transactionalWindowsUpgrade) {
				startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
			}

			LoggerUtil.writeInfoLog(logPrefix + "升级成功");
			Map<String, Object> result = buildResult(1, "升级成功", "success");
			if (transactionalWindowsUpgrade) {
				result.put("windowsServiceRunning", true);
				result.put("windowsUpgradeProtocolVersion", WINDOWS_UPGRADE_PROTOCOL_VERSION);
			}
			return result;
		} catch (Exception e) {
			String errorMsg = "Windows 升级异常: " + e.getMessage();
			// Rollback runs only after the service has been touched; earlier failures change
			// nothing.
			if (lifecycleTouched && StrUtil.isNotBlank(serviceName)) {
				try {
					rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, serviceExisted, serviceCreatedByCurrentUpgrade, originalRegistrySnapshot, logPrefix, targetId, transactionalWindowsUpgrade, e);
				} catch (Exception rollbackException) {
					errorMsg = errorMsg + "；回滚失败: " + rollbackException.getMessage();
				}
			}
			LoggerUtil.writeErrorLog(e, errorMsg);
			UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
			return buildResult(0, "升级失败", errorMsg);
		} finally {
			// workDir is null when the upgrade failed before extraction, and the cleanup then does
			// nothing.
			cleanWindowsUpgradeWorkDir(workDir, logPrefix);
		}
	}

	/**
	 * 识别 Windows 服务名：优先使用安装路径匹配的已有服务，否则回退到首个候选名。
	 */
	private String resolveWindowsServiceName(String serverName, String installPath, String logPrefix) {
		// Candidates are tried in order. The first existing service whose binary lives under
		// installPath wins.
		List<String> candidates = buildWindowsServiceNameCandidates(serverName, installPath);
		List<String> mismatchedNamedServices = new ArrayList<String>();
		for (String candidate : candidates) {
			if (windowsServiceExists(candidate, installPath)) {
				if (!windowsServiceBinaryPathMatches(candidate, installPath)) {
					LoggerUtil.writeInfoLog(logPrefix + "跳过 Windows 服务名，服务路径不匹配: " + candidate);
					// A TomcatN service under another path is ignored. A named service under
					// another path is recorded and blocks the upgrade, so a same-named service
					// belonging to another install is never reconfigured.
					if (!isDefaultTomcatServiceName(candidate)) {
						mismatchedNamedServices.add(candidate);
					}
					continue;
				}
				LoggerUtil.writeInfoLog(logPrefix + "识别到 Windows 服务名: " + candidate);
				return candidate;
			}
		}
		if (!mismatchedNamedServices.isEmpty()) {
			throw new RuntimeException(logPrefix + "发现同名 Windows 服务但安装路径不匹配，拒绝修改: " + String.join(", ", mismatchedNamedServices));
		}
		// With no existing service, the first candidate becomes the name of the service to create.
		String fallback = candidates.isEmpty() ? "weaver_" + normalizeWindowsServerName(serverName) : candidates.get(0);
		LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
		return fallback;
	}

	/**
	 * 根据参数、安装目录和常见 Tomcat 服务名生成候选。
	 */
	private List<String> buildWindowsServiceNameCandidates(String serverName, String installPath) {
		// Example: serverName E10-service and install D:\x\E10 give weaver_E10, weaver_e10,
		// weaver_E10-service, Tomcat10, Tomcat9, Tomcat8 in that order, with duplicates dropped by
		// the LinkedHashSet.
		LinkedHashSet<String> candidates = new LinkedHashSet<String>();
		String dirName = new File(StrUtil.emptyToDefault(installPath, "")).getName();
		addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(serverName));
		addWindowsServiceNameCandidate(candidates, mapKnownWindowsServiceName(dirName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(serverName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + normalizeWindowsServerName(dirName));
		addWindowsServiceNameCandidate(candidates, "weaver_" + StrUtil.emptyToDefault(serverName, ""));
		addWindowsServiceNameCandidate(candidates, "Tomcat10");
		addWindowsServiceNameCandidate(candidates, "Tomcat9");
		addWindowsServiceNameCandidate(candidates, "Tomcat8");
		return new ArrayList<String>(candidates);
	}

	/**
	 * 添加非空服务名候选。
	 */
	private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
		// Drops blanks and names ending in _, such as the weaver_ produced from a blank
		// serverName.
		if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
			candidates.add(serviceName);
		}
	}

	/**
	 * 已知目录和服务名映射。
	 */
	private String mapKnownWindowsServiceName(String name) {
		// Known names map to a fixed service name with its original casing; anything else gives an
		// empty string, which the candidate list drops.
		String normalized = normalizeWindowsServerName(name);
		if ("e10".equals(normalized)) {
			return "weaver_E10";
		}
		if ("weaver-secondev".equals(normalized)) {
			return "weaver_weaver-secondev";
		}
		if ("weaver-intunifyauth-backserver".equals(normalized)) {
			return "weaver_weaver-intunifyauth-backserver";
		}
		return "";
	}

	/**
	 * 规范化服务名片段：去除 -service 后缀并转为小写。
	 */
	private String normalizeWindowsServerName(String name) {
		// Example: " E10-Service " becomes e10. A null name becomes an empty string.
		String normalized = StrUtil.emptyToDefault(name, "").trim();
		if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
			normalized = normalized.substring(0, normalized.length() - "-service".length());
		}
		return normalized.toLowerCase(Locale.ROOT);
	}

    /**
     * Case-insensitive tomcat followed by digits only. Tomcat9 and tomcat10 match, Tomcat9a does
     * not.
     */
    private boolean isDefaultTomcatServiceName(String serviceName) {
        return StrUtil.emptyToDefault(serviceName, "")
                .matches("(?i)tomcat\\d+");
    }

    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath) {
        // Uses sc.exe qc; a non-zero exit throws instead of returning false.
        List<String> outputLines = execWindowsDirectCommandChecked(
                new File(installPath),
                "sc.exe",
                "qc",
                serviceName
        );
        return windowsServiceBinaryPathMatches(outputLines, installPath);
    }

    /**
     * Example: BINARY_PATH_NAME : "C:\t\bin\tomcat9.exe" //RS//svc gives root c:\t, which matches
     * installPath C:/t/. The match needs a \bin\ segment after some prefix.
     */
    static boolean windowsServiceBinaryPathMatches(List<String> outputLines, String installPath) {
        String executablePath = extractWindowsServiceExecutablePath(outputLines);
        String normalizedExecutable = normalizeWindowsPathForCompare(executablePath);
        String normalizedInstallPath = trimTrailingWindowsSeparators(normalizeWindowsPathForCompare(installPath));
        int binIndex = normalizedExecutable.lastIndexOf("\\bin\\");
        if (binIndex <= 0 || StrUtil.isBlank(normalizedInstallPath)) {
            return false;
        }
        String serviceTomcatRoot = trimTrailingWindowsSeparators(normalizedExecutable.substring(0, binIndex));
        return serviceTomcatRoot.equals(normalizedInstallPath);
    }

    /**
     * Compares the whole executable path after normalizing case, quotes and slashes; a blank
     * actual path never matches.
     */
    static boolean windowsServiceExecutablePathMatches(List<String> outputLines, String expectedExecutablePath) {
        String actualExecutable = normalizeWindowsPathForCompare(extractWindowsServiceExecutablePath(outputLines));
        String expectedExecutable = normalizeWindowsPathForCompare(expectedExecutablePath);
        return StrUtil.isNotBlank(actualExecutable) && actualExecutable.equals(expectedExecutable);
    }

    /**
     * Takes the first BINARY_PATH_NAME line. A quoted path ends at the closing quote; otherwise
     * the path runs through .exe, or else to the first space.
     */
    private static String extractWindowsServiceExecutablePath(List<String> outputLines) {
        if (outputLines == null) {
            return "";
        }
        for (String line : outputLines) {
            String value = StrUtil.emptyToDefault(line, "").trim();
            if (!value.toUpperCase(Locale.ROOT).startsWith("BINARY_PATH_NAME")) {
                continue;
            }
            int colonIndex = value.indexOf(':');
            if (colonIndex < 0) {
                return "";
            }
            String imagePath = value.substring(colonIndex + 1).trim();
            if (imagePath.startsWith("\"")) {
                int closingQuote = imagePath.indexOf('"', 1);
                return closingQuote > 1 ? imagePath.substring(1, closingQuote) : "";
            }
            int executableEnd = imagePath.toLowerCase(Locale.ROOT).indexOf(".exe");
            if (executableEnd >= 0) {
                return imagePath.substring(0, executableEnd + 4).trim();
            }
            int whitespace = imagePath.indexOf(' ');
            return whitespace < 0 ? imagePath : imagePath.substring(0, whitespace);
        }
        return "";
    }

    /**
     * Stops at three characters, so a drive root such as C:\ keeps its separator.
     */
    private static String trimTrailingWindowsSeparators(String value) {
        String normalized = StrUtil.emptyToDefault(value, "");
        while (normalized.endsWith("\\") && normalized.length() > 3) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Lower-cases, drops quotes and turns / into \, so differently written Windows paths compare
     * equal.
     */
    private static String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .trim()
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Holds the exact command, its exit code and its merged stdout and stderr lines, for the
     * checked wrappers to build error messages from.
     */
    private static class WindowsCommandResult {
        private final List<String> command;
        private final int exitCode;
        private final List<String> outputLines;

        private WindowsCommandResult(List<String> command, int exitCode, List<String> outputLines) {
            this.command = command;
            this.exitCode = exitCode;
            this.outputLines = outputLines;
        }
    }

    private boolean windowsServiceExists(String serviceName, String workDir) {
        // Uses a fixed 60 s limit for the single query.
        return windowsServiceExists(serviceName, workDir, TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
    }

    /**
     * Exit 0 means the service exists, and a not-found answer means it does not. Any other outcome
     * throws, so a failing query is never taken as absence.
     */
    private boolean windowsServiceExists(String serviceName, String workDir, long timeoutMillis) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(
                new File(workDir),
                timeoutMillis,
                "sc.exe",
                "query",
                serviceName
        );
        if (result.exitCode == 0) {
            return true;
        }
        if (isWindowsServiceNotFound(result.exitCode, result.outputLines)) {
            return false;
        }
        throw new RuntimeException("查询 Windows 服务失败，exit=" + result.exitCode
                + "，service=" + serviceName + "，输出: " + String.join(" | ", result.outputLines));
    }

    /**
     * Exit code 1060, or 1060 as a standalone number on any output line. Example: "FAILED 1060:"
     * matches, "10600" does not.
     */
    static boolean isWindowsServiceNotFound(int exitCode, List<String> outputLines) {
        if (exitCode == 1060) {
            return true;
        }
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            if (StrUtil.emptyToDefault(line, "").matches(
                    ".*(?<!\\d)1060(?!\\d).*$"
            )) {
                return true;
            }
        }
        return false;
    }

    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        // One deadline for the whole stop stage. Each query uses what is left of it, capped at 60
        // s.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES);
        if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
            return;
        }

        try {
            List<String> queryResult = execWindowsDirectCommandCheckedWithTimeout(
                    new File(workDir),
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            // An already stopped service needs no stop command.
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }

            int serviceState = parseWindowsServiceState(queryResult);
            // 3 = STOP_PENDING
            if (serviceState == 3) {
                // A service already stopping is only waited on; sending another stop would fail.
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                return;
            }

            // 2 = START_PENDING
            if (serviceState == 2) {
                // A service still starting is waited on until it leaves that state. It is then
                // stopped, unless it had already reached STOPPED.
                queryResult = waitWindowsServiceLeavesState(
                        serviceName,
                        new File(workDir),
                        logPrefix,
                        deadlineNanos,
                        2,
                        "START_PENDING"
                );
                if (isWindowsServiceStopped(queryResult)) {
                    return;
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            // Gets whatever remains of the stage deadline; an expired deadline throws before the
            // command runs.
            execWindowsDirectCommandCheckedWithTimeout(
                    new File(workDir),
                    requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "停止 Windows 服务超过阶段时限: " + serviceName),
                    "sc.exe",
                    "stop",
                    serviceName
            );
            waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
        } catch (Exception e) {
            // A service that disappeared during the stop counts as stopped. Any other failure is
            // wrapped with the log prefix.
            if (remainingTimeoutMillis(deadlineNanos) > 0
                    && !windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            throw new RuntimeException(logPrefix + "停止 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        // Query errors are logged and polling continues until the deadline, so a single failed
        // query does not abort the stop.
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务停止时被中断: " + serviceName);
            }
            try {
                long queryTimeoutMillis = Math.min(
                        remainingTimeoutMillis(deadlineNanos),
                        TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS)
                );
                List<String> outputLines = execWindowsDirectCommandCheckedWithTimeout(
                        new File(workDir),
                        queryTimeoutMillis,
                        "sc.exe",
                        "query",
                        serviceName
                );
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: " + serviceName
                        + ", " + e.getMessage());
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        // The message names the full stage limit of 30 minutes, although the deadline may have
        // started earlier in stopWindowsService.
        throw new RuntimeException(logPrefix + "等待 Windows 服务停止超过"
                + WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES + "分钟: " + serviceName);
    }

    private static boolean isWindowsServiceStopped(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 1;
    }

    static boolean isWindowsServiceRunning(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 4;
    }

    /**
     * Reads the numeric STATE from sc.exe query output
     * (1 STOPPED, 2 START_PENDING, 3 STOP_PENDING, 4 RUNNING); -1 when absent.
     */
    static int parseWindowsServiceState(List<String> outputLines) {
        if (outputLines == null) {
            return -1;
        }
        // Matches lines like "STATE : 4 RUNNING", ignoring case. The first STATE line wins, and -1
        // is returned when there is none.
        Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*(\\d+)\\b.*$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = statePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (!matcher.matches()) {
                continue;
            }
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return -1;
    }

    private void startWindowsServiceAndWaitRunning(String serviceName, String workDir, String logPrefix) {
        // A 120 s deadline covers the first query, any stop wait, the start command and reaching
        // RUNNING.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(WINDOWS_SERVICE_START_TIMEOUT_SECONDS);
        File workDirFile = new File(workDir);
        try {
            List<String> state = execWindowsDirectCommandCheckedWithTimeout(
                    workDirFile,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            int serviceState = parseWindowsServiceState(state);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动检查: service=" + serviceName
                    + "，initialState=" + serviceState);
            // A service that is still stopping is waited on and then treated as stopped, so the
            // start command below is issued.
            if (serviceState == 3) {
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                serviceState = 1;
            }

            // Only a stopped service is sent sc start. A service already starting or running goes
            // straight to the wait.
            if (serviceState == 1) {
                LoggerUtil.writeInfoLog(logPrefix + "启动 Windows 服务: " + serviceName);
                execWindowsDirectCommandCheckedWithTimeout(
                        workDirFile,
                        requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "启动 Windows 服务超过阶段时限: " + serviceName),
                        "sc.exe",
                        "start",
                        serviceName
                );
            } else if (serviceState != 2 && serviceState != 4) {
                // Any other state, including -1 when no STATE line was found, cannot be started
                // and throws.
                throw new RuntimeException(logPrefix + "Windows 服务处于无法启动的状态 " + serviceState
                        + ": " + serviceName + "，状态: " + String.join(" | ", state));
            }

            LoggerUtil.writeInfoLog(logPrefix + "开始等待 Windows 服务进入 RUNNING: " + serviceName);
            List<String> runningState = waitWindowsServiceRunning(serviceName, workDirFile, logPrefix, deadlineNanos);
            // The stability window starts only after RUNNING is seen, outside the 120 s start
            // budget.
            long stabilityDeadlineNanos = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(WINDOWS_SERVICE_STABILITY_SECONDS);
            while (remainingTimeoutMillis(stabilityDeadlineNanos) > 0) {
                sleepQuietly(Math.min(
                        TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                        remainingTimeoutMillis(stabilityDeadlineNanos)
                ));
                // Each stability query has a fixed 60 s limit that is not trimmed to the window,
                // so a slow query can run past it.
                runningState = execWindowsDirectCommandCheckedWithTimeout(
                        workDirFile,
                        TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS),
                        "sc.exe",
                        "query",
                        serviceName
                );
                if (!isWindowsServiceRunning(runningState)) {
                    throw new RuntimeException(logPrefix + "Windows 服务进入 RUNNING 后又退出: " + serviceName
                            + "，状态: " + String.join(" | ", runningState));
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已进入 RUNNING 并稳定 "
                    + WINDOWS_SERVICE_STABILITY_SECONDS + " 秒: " + serviceName);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "启动 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private List<String> waitWindowsServiceRunning(String serviceName, File workDir, String logPrefix, long deadlineNanos) {
        List<String> lastState = Collections.emptyList();
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务进入 RUNNING 时被中断: " + serviceName);
            }
            lastState = execWindowsDirectCommandCheckedWithTimeout(
                    workDir,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            // A service that reaches STOPPED while starting fails at once, without waiting for the
            // deadline.
            if (isWindowsServiceRunning(lastState)) {
                return lastState;
            }
            if (isWindowsServiceStopped(lastState)) {
                throw new RuntimeException(logPrefix + "Windows 服务启动后处于 STOPPED: " + serviceName
                        + "，状态: " + String.join(" | ", lastState));
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务进入 RUNNING 超过 "
                + WINDOWS_SERVICE_START_TIMEOUT_SECONDS + " 秒: " + serviceName
                + "，最后状态: " + String.join(" | ", lastState));
    }

    private List<String> waitWindowsServiceLeavesState(String serviceName, File workDir, String logPrefix,
                                                       long deadlineNanos, int pendingState, String pendingStateName) {
        List<String> lastState = Collections.emptyList();
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            // Query failures here throw at once, unlike waitWindowsServiceStopped, which keeps
            // polling.
            lastState = execWindowsDirectCommandCheckedWithTimeout(
                    workDir,
                    serviceQueryTimeoutMillis(deadlineNanos),
                    "sc.exe",
                    "query",
                    serviceName
            );
            if (parseWindowsServiceState(lastState) != pendingState) {
                return lastState;
            }
            sleepQuietly(Math.min(
                    TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                    remainingTimeoutMillis(deadlineNanos)
            ));
        }
        throw new RuntimeException(logPrefix + "等待 Windows 服务离开 " + pendingStateName + " 超时: "
                + serviceName + "，最后状态: " + String.join(" | ", lastState));
    }

    private void terminateWindowsSofficeProcesses(String workDir, String logPrefix) {
        try {
            WindowsCommandResult result = execWindowsDirectCommand(
                    new File(workDir),
                    "taskkill",
                    "/F",
                    "/IM",
                    "soffice.exe"
            );
            // A non-zero exit is treated as no process found. Any exception is logged and the
            // upgrade continues.
            if (result.exitCode == 0) {
                LoggerUtil.writeInfoLog(logPrefix + "已强制停止 soffice.exe 进程");
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "未发现需要停止的 soffice.exe 进程");
            }
            // Gives the killed processes 2 s to release their file handles before the directories
            // are touched.
            sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            // Clears any previous extraction with the same timestamp before unpacking.
            cn.hutool.core.io.FileUtil.del(workDirFile);
            cn.hutool.core.io.FileUtil.mkdir(packageRoot);
            ZipUtils.unpack(new File(tomcatFile), packageRoot);
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String logPrefix, String targetId) {
        // The package may wrap Tomcat in one or more directories; findWindowsTomcatHome locates
        // the real home.
        File tomcatHome = findWindowsTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Checks the root first, then direct children named apache-tomcat*, then recurses depth-first
     * in listing order.
     */
    private File findWindowsTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }
        if (isWindowsTomcatHome(root)) {
            return root;
        }
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && isWindowsTomcatHome(child)) {
                return child;
            }
        }
        for (File child : children) {
            File found = findWindowsTomcatHome(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A home needs bin/service.bat, conf/server.xml and a lib directory.
     */
    private boolean isWindowsTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
                && new File(dir, "conf" + File.separator + "server.xml").exists()
                && new File(dir, "lib").isDirectory();
    }

    private void rollbackWindowsTomcatUpgrade(String serverInstallPath,
                                              File backupDir,
                                              String serviceName,
                                              boolean serviceExisted,
                                              boolean serviceCreatedByCurrentUpgrade,
                                              WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                              String baseLog,
                                              String wsGuid,
                                              boolean startOldService,
                                              Exception failure) {
        // Without a usable backup nothing is restored. An existing service is started again only
        // for the transactional action, and a service created by this upgrade is deleted.
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(baseLog + "未生成有效备份，无法执行回滚: " + (failure == null ? "" : failure.getMessage()));
            if (serviceExisted) {
                if (startOldService && windowsServiceExists(serviceName, serverInstallPath)) {
                    startWindowsServiceAndWaitRunning(serviceName, serverInstallPath, baseLog);
                }
            } else if (serviceCreatedByCurrentUpgrade) {
                deleteWindowsServiceIfPresent(serviceName, serverInstallPath, baseLog);
            }
            return;
        }
        String startedLog = baseLog + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(startedLog);
        UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, startedLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[停止服务]开始: " + serviceName);
        // The new files may be in use by the service, so it is stopped before the directories are
        // restored.
        stopWindowsService(serviceName, serverInstallPath, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复 Tomcat 目录]开始");
        restoreWindowsTomcatDirs(serverInstallPath, backupDir, baseLog);
        // A service created by this upgrade is deleted. An existing one has its configuration
        // restored and is started only for the transactional action.
        if (!serviceExisted) {
            if (serviceCreatedByCurrentUpgrade) {
                deleteWindowsServiceIfPresent(serviceName, serverInstallPath, baseLog);
                LoggerUtil.writeInfoLog(baseLog + "升级前 Windows 服务不存在，已删除本次新建服务: " + serviceName);
            }
        } else {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复 Windows 服务配置]开始: " + serviceName);
            restoreWindowsServiceIfNeeded(serviceName, serverInstallPath, originalRegistrySnapshot, baseLog, wsGuid);
            if (startOldService) {
                LoggerUtil.writeInfoLog(baseLog + "回滚步骤[启动旧服务]开始: " + serviceName);
                startWindowsServiceAndWaitRunning(serviceName, serverInstallPath, baseLog);
            }
        }
        String finishedLog = baseLog + "回滚完成";
        LoggerUtil.writeInfoLog(finishedLog);
        UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, finishedLog);
    }

    private void restoreWindowsServiceIfNeeded(String serviceName,
                                               String serverInstallPath,
                                               WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                               String baseLog,
                                               String wsGuid) {
        // bin now holds the restored old files, so the service is pointed back at the old
        // executable and templates.
        File binDir = new File(serverInstallPath, "bin");
        if (!windowsServiceExists(serviceName, serverInstallPath)) {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[重新注册服务]开始: " + serviceName);
            registerWindowsService(serviceName, serverInstallPath, baseLog, wsGuid);
            LoggerUtil.writeInfoLog(baseLog + "Windows 服务缺失，已重新注册: " + serviceName);
        } else {
            LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复服务可执行路径]开始: " + serviceName);
            updateWindowsServiceExecutablePath(serviceName, binDir, baseLog);
            try {
                LoggerUtil.writeInfoLog(baseLog + "回滚步骤[同步旧服务模板]开始: " + serviceName);
                // A failed template sync is tolerated only when a readable registry snapshot
                // exists to restore the JVM settings from.
                syncWindowsServiceTemplateParameters(serviceName, binDir, baseLog);
            } catch (Exception ex) {
                if (originalRegistrySnapshot == null || !originalRegistrySnapshot.isReadable()) {
                    throw new RuntimeException(baseLog + "回滚时旧服务模板同步失败，且无升级前注册表快照可兜底: " + ex.getMessage(), ex);
                }
                LoggerUtil.writeErrorLog(ex, baseLog + "回滚步骤[同步旧服务模板]失败，将继续按升级前注册表快照恢复 JVM 参数: " + ex.getMessage());
            }
        }
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复注册表快照]开始: " + serviceName);
        // The snapshot is written after the template sync, so the exact pre-upgrade registry
        // values win over template defaults.
        restoreWindowsServiceRegistrySnapshot(binDir, originalRegistrySnapshot, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "回滚步骤[恢复服务启动类型]开始: " + serviceName);
        updateWindowsServiceStartup(serviceName, binDir, baseLog);
        LoggerUtil.writeInfoLog(baseLog + "Windows 服务配置回滚完成: " + serviceName);
    }

    private void deleteWindowsServiceIfPresent(String serviceName, String serverInstallPath, String baseLog) {
        if (!windowsServiceExists(serviceName, serverInstallPath)) {
            return;
        }
        // Refuses to delete a service whose binary lives outside this install.
        if (!windowsServiceBinaryPathMatches(serviceName, serverInstallPath)) {
            throw new RuntimeException(baseLog + "拒绝删除路径不属于本次安装目录的 Windows 服务: " + serviceName);
        }
        File binDir = new File(serverInstallPath, "bin");
        // Prefers Procrun's //DS// delete through the service executable, and falls back to sc.exe
        // delete when no executable is found or the first attempt leaves the service in place.
        File serviceExe = resolveWindowsServiceExecutable(binDir, serviceName);
        WindowsCommandResult result = serviceExe == null
                ? execWindowsDirectCommand(binDir, "sc.exe", "delete", serviceName)
                : execWindowsDirectCommand(binDir, serviceExe.getAbsolutePath(), "//DS//" + serviceName);
        if (result.exitCode != 0 && windowsServiceExists(serviceName, serverInstallPath)) {
            execWindowsDirectCommandChecked(binDir, "sc.exe", "delete", serviceName);
        }
        waitWindowsServiceDeleted(serviceName, serverInstallPath, baseLog);
        // Both registry views are deleted and the outcomes are not checked, since one of the keys
        // may not exist.
        for (String regPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            execWindowsDirectCommand(binDir, "reg.exe", "delete", regPath, "/f");
        }
    }

    private void waitWindowsServiceDeleted(String serviceName, String serverInstallPath, String baseLog) {
        // Deletion can finish after a delay, so existence is polled for up to 120 s.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (!windowsServiceExists(serviceName, serverInstallPath, serviceQueryTimeoutMillis(deadlineNanos))) {
                return;
            }
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new RuntimeException(baseLog + "等待删除 Windows 服务超时: " + serviceName);
    }

    /**
     * 清理 Windows Tomcat 升级临时目录，上级目录为空时一并删除。
     */
    private void cleanWindowsUpgradeWorkDir(String workDir, String baseLog) {
        // The timestamp-level parent is removed only when empty, for the same reason as the Linux
        // cleanup.
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            File parent = workDirFile.getParentFile();
            cn.hutool.core.io.FileUtil.del(workDirFile);
            if (parent != null && parent.isDirectory()) {
                File[] children = parent.listFiles();
                if (children == null || children.length == 0) {
                    cn.hutool.core.io.FileUtil.del(parent);
                }
            }
            LoggerUtil.writeInfoLog(baseLog + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(baseLog + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    private String readWindowsServerPort(File confBackupDir) {
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            // DOCTYPE declarations and external entities are disabled before parsing.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                // Only Connectors with both URIEncoding and port are considered. The first port in
                // 20000-65535 wins, and if none is found the text fallback runs.
                if (!connector.hasAttribute("URIEncoding") || !connector.hasAttribute("port")) {
                    continue;
                }
                String port = connector.getAttribute("port");
                if (isValidWindowsServicePort(port)) {
                    LoggerUtil.writeInfoLog("从备份 server.xml 读取端口: " + port);
                    return port;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return readWindowsServerPortByText(serverXml);
    }

    private String readWindowsServerPortByText(File serverXml) {
        try {
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            // Two regex orders cover port written before or after URIEncoding inside the same
            // Connector tag.
            Pattern portFirst = Pattern.compile("<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher = portFirst.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern uriFirst = Pattern.compile("<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            matcher = uriFirst.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    private boolean isValidWindowsServicePort(String port) {
        // Only all-digit values from 20000 to 65535 are accepted. Example: 8080 is rejected and
        // 20080 accepted.
        if (StrUtil.isBlank(port) || !port.matches("\\d+")) {
            return false;
        }
        try {
            int portNum = Integer.parseInt(port);
            return portNum >= 20000 && portNum <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    private void replaceWindowsServerXmlPort(File serverXml, String port, String baseLog) {
        // A missing or out-of-range port stops the upgrade before the new server.xml is written.
        if (StrUtil.isBlank(port)) {
            throw new RuntimeException(baseLog + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new RuntimeException(baseLog + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new RuntimeException(baseLog + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }
        try {
            Charset encoding = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), encoding);
            String replacedContent = replaceWindowsConnectorPort(content, port);
            // Unchanged content means no Connector port was found, which is treated as a failure.
            if (content.equals(replacedContent)) {
                throw new RuntimeException(baseLog + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replacedContent.getBytes(encoding));
            LoggerUtil.writeInfoLog(baseLog + "server.xml 端口替换完成，目标端口: " + port);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(baseLog + "替换 server.xml 端口失败: " + e.getMessage(), e);
        }
    }

    private String replaceWindowsConnectorPort(String content, String port) {
        // Four tiers, first match only. First the Connector that has URIEncoding, then a Connector
        // on port 85, then one on port 6666, then any Connector. Example: <Connector port="85"
        // protocol="x"/> with target 20080 becomes port="20080" in the second tier.
        Pattern pattern = Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")");
        String replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")");
        replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")");
        replaced = replaceFirstRegex(content, pattern, port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        pattern = Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")");
        return replaceFirstRegex(content, pattern, port);
    }

    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        // quoteReplacement stops a $ or \ in the captured text from being read as a group
        // reference.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void updateWindowsServiceBat(File serverInstallPath,
                                         File binDir,
                                         Map<String, Object> registryParams,
                                         String baseLog,
                                         String wsGuid) {
        if (binDir == null) {
            String err = baseLog + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        File oldServiceBat = new File(binDir, "service.bat");
        File newServiceBat = new File(serverInstallPath, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String err = baseLog + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        if (!newServiceBat.exists()) {
            String err = baseLog + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err);
        }
        try {
            // 读取旧 service.bat 参数，再用登记参数覆盖 JAVA_HOME/堆内存/JvmArgs 后写入新 service.bat。
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            mergeWindowsRegistryConfig(oldConfig, registryParams);
            List<String> oldKeyLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            // The merged set lines go right after @echo off in the new script, and Options9 from
            // the registry is merged into its --JvmOptions9 line.
            List<String> resultLines = insertAfterEchoOff(newLines, oldKeyLines);
            resultLines = applyWindowsServiceBatOptions9(resultLines, registryParams);
            Files.write(newServiceBat.toPath(), resultLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(baseLog + "service.bat 参数迁移完成，JAVA_HOME=" + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String err = baseLog + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, err);
            UpgradeNettyHandler.sendMsgToWSHandler(wsGuid, err);
            throw new RuntimeException(err, e);
        }
    }

    @SuppressWarnings("unchecked")
    static void mergeWindowsRegistryConfig(Map<String, String> serviceConfig, Map<String, Object> registryParams) {
        overrideConfigIfPresent(serviceConfig, registryParams, "JAVA_HOME", "javaHome", false);
        overrideConfigIfPresent(serviceConfig, registryParams, "JvmMs", "xms", true);
        overrideConfigIfPresent(serviceConfig, registryParams, "JvmMx", "xmx", true);
        // 传入 options 时整体覆盖 JvmArgs，否则在旧 JvmArgs 基础上合并。
        List<String> oldOptions = registryParams.containsKey("options") ? Collections.emptyList() : splitWindowsJvmOptions(serviceConfig.get("JvmArgs"));
        List<String> options = (List<String>) registryParams.get("options");
        List<String> mergedOptions = mergeWindowsJvmOptions(oldOptions, options, true, true);
        serviceConfig.put("JvmArgs", mergedOptions.isEmpty() ? "" : String.join(";", mergedOptions));
    }

    private static void overrideConfigIfPresent(Map<String, String> serviceConfig,
                                                Map<String, Object> registryParams,
                                                String serviceKey,
                                                String paramKey,
                                                boolean integerValue) {
        // A key present with a blank value still writes an empty string, which clears the setting.
        if (!registryParams.containsKey(paramKey)) {
            return;
        }
        String value = (String) registryParams.get(paramKey);
        if (integerValue) {
            value = normalizeWindowsRegistryInteger(value);
        }
        serviceConfig.put(serviceKey, StrUtil.isBlank(value) ? "" : value);
    }

    /**
     * reg query prints integer values as hex. Example: 0x400 becomes 1024; other text is returned
     * trimmed.
     */
    static String normalizeWindowsRegistryInteger(String value) {
        String normalized = StrUtil.emptyToDefault(value, "").trim();
        if (!normalized.matches("(?i)0x[0-9a-f]+")) {
            return normalized;
        }
        try {
            return String.valueOf(Long.parseLong(normalized.substring(2), 16));
        } catch (NumberFormatException ignored) {
            return normalized;
        }
    }

    /**
     * Splits on ; or # outside quoted values. Example: -Da=1;-Db="x;y" gives -Da=1 and -Db="x;y".
     * A quote that opens a token and closes at the very end is a wrapper and is dropped, so
     * -Da;"-Db;-Dc" gives three options.
     */
    static List<String> splitWindowsJvmOptions(String value) {
        String normalized = stripOuterQuotes(StrUtil.emptyToDefault(value, ""));
        if (StrUtil.isBlank(normalized)) {
            return Collections.emptyList();
        }
        List<String> options = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inValueQuotes = false;
        boolean groupWrapperOpen = false;
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '"') {
                if (inValueQuotes) {
                    inValueQuotes = false;
                    current.append(ch);
                } else if (current.length() == 0 && !groupWrapperOpen) {
                    groupWrapperOpen = true;
                } else if (groupWrapperOpen && i == normalized.length() - 1) {
                    groupWrapperOpen = false;
                } else {
                    inValueQuotes = true;
                    current.append(ch);
                }
                continue;
            }
            if ((ch == ';' || ch == '#') && !inValueQuotes) {
                options.add(current.toString());
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }
        options.add(current.toString());
        return options;
    }

    /**
     * Later lists override earlier ones by canonical key, and the LinkedHashMap keeps the first
     * position of each key. Example: base -Dfoo=1 and override -Dfoo=2 give -Dfoo=2 where -Dfoo=1
     * was.
     */
    static List<String> mergeWindowsJvmOptions(List<String> baseOptions, List<String> overridingOptions,
                                               boolean excludeTemplateOptions, boolean excludeHeapOptions) {
        Map<String, String> merged = new LinkedHashMap<>();
        putWindowsJvmOptions(merged, baseOptions, excludeTemplateOptions, excludeHeapOptions);
        putWindowsJvmOptions(merged, overridingOptions, excludeTemplateOptions, excludeHeapOptions);
        return new ArrayList<>(merged.values());
    }

    private static void putWindowsJvmOptions(Map<String, String> merged, List<String> options,
                                             boolean excludeTemplateOptions, boolean excludeHeapOptions) {
        if (options == null) {
            return;
        }
        for (String rawOption : options) {
            String option = StrUtil.emptyToDefault(rawOption, "").trim();
            // -noverify is always dropped, and blank entries from empty tokens are skipped.
            if (StrUtil.isBlank(option) || "-noverify".equalsIgnoreCase(option)) {
                continue;
            }
            String key = canonicalWindowsJvmOptionKey(option);
            if ((excludeTemplateOptions && WINDOWS_TEMPLATE_JVM_OPTION_KEYS.contains(key))
                    || (excludeHeapOptions && ("-xms".equals(key) || "-xmx".equals(key)))) {
                continue;
            }
            merged.put(key, option);
        }
    }

    /**
     * Examples: -Dfile.encoding=UTF-8 gives -dfile.encoding. -XX:+UseG1GC and -XX:-UseG1GC both
     * give -xx:useg1gc, so flipping a flag replaces it. -Xmx2g gives -xmx. For --add-opens the key
     * runs up to the last =, so different modules coexist.
     */
    private static String canonicalWindowsJvmOptionKey(String option) {
        String normalized = StrUtil.emptyToDefault(option, "").trim();
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("-d")) {
            int equalsIndex = lower.indexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        if (lower.startsWith("-xx:+") || lower.startsWith("-xx:-")) {
            int equalsIndex = lower.indexOf('=');
            String suffix = equalsIndex > 0 ? lower.substring(5, equalsIndex) : lower.substring(5);
            return "-xx:" + suffix;
        }
        if (lower.startsWith("-xx:")) {
            int equalsIndex = lower.indexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        if (lower.startsWith("-xms")) {
            return "-xms";
        }
        if (lower.startsWith("-xmx")) {
            return "-xmx";
        }
        if (lower.startsWith("--add-opens=") || lower.startsWith("--add-exports=")) {
            int equalsIndex = lower.lastIndexOf('=');
            return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
        }
        int equalsIndex = lower.indexOf('=');
        return equalsIndex > 0 ? lower.substring(0, equalsIndex) : lower;
    }

    /**
     * 解析 service.bat 中 @echo off 之后的头部 set 配置块，缺失的关键项再从全文补读。
     */
    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws IOException {
        // The first pass reads only the set block right after @echo off and stops at the first
        // other line. The second pass scans every line, including those before @echo off, for the
        // four fallback keys still missing; the first later occurrence wins.
        Map<String, String> config = new HashMap<>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean headerConfigBlock = false;
        for (String line : lines) {
            if (!headerConfigBlock) {
                if (line.trim().matches("(?i)@echo\\s+off")) {
                    headerConfigBlock = true;
                }
                continue;
            }
            if (StrUtil.isBlank(line)) {
                continue;
            }
            String key = readBatSetName(line);
            if (!isWindowsServiceBatConfigKey(key)) {
                break;
            }
            putSetValue(config, line, key);
        }
        for (String line : lines) {
            String key = readBatSetName(line);
            if (isFallbackWindowsServiceBatConfigKey(key)
                    && !containsWindowsServiceBatConfigKey(config, key)) {
                putSetValue(config, line, key);
            }
        }
        return config;
    }

    private boolean isWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return false;
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFallbackWindowsServiceBatConfigKey(String key) {
        return "JvmMx".equalsIgnoreCase(key)
                || "JvmMs".equalsIgnoreCase(key)
                || "JAVA_HOME".equalsIgnoreCase(key)
                || "JvmArgs".equalsIgnoreCase(key);
    }

    private boolean containsWindowsServiceBatConfigKey(Map<String, String> config, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        return StrUtil.isNotBlank(canonicalKey) && config.containsKey(canonicalKey);
    }

    /**
     * Returns the spelling from the list for known keys, and the key unchanged otherwise.
     */
    private String canonicalWindowsServiceBatConfigKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String configKey : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (configKey.equalsIgnoreCase(key)) {
                return configKey;
            }
        }
        return key;
    }

    /**
     * 确保 Tomcat Windows 服务存在且可执行路径正确。
     *
     * @return true 表示服务是本次升级中新注册出来的；false 表示复用或更新了原有服务
     */
    private boolean ensureWindowsServiceRegistered(String serviceName, String installPath,
                                                   boolean serviceExisted, String logPrefix, String targetId) {
        // An existing service keeps its object and account: its binary path, template parameters
        // and startup type are updated. Otherwise a new service is registered and verified.
        File binDir = new File(installPath, "bin");
        if (serviceExisted && windowsServiceExists(serviceName, installPath)) {
            try {
                updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
                syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
                updateWindowsServiceStartup(serviceName, binDir, logPrefix);
                LoggerUtil.writeInfoLog(logPrefix + "保留原 Windows 服务对象和运行账号，已更新可执行路径、模板参数和启动类型: " + serviceName);
                return false;
            } catch (Exception e) {
                String errorMsg = logPrefix + "更新 Windows 服务配置失败: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
                throw new RuntimeException(errorMsg, e);
            }
        }
        // A service that appeared during the upgrade is not adopted, so rollback never deletes a
        // service it did not create.
        if (!serviceExisted && windowsServiceExists(serviceName, installPath)) {
            throw new RuntimeException(logPrefix + "Windows 服务在注册前被其他操作创建，拒绝接管: " + serviceName);
        }
        registerWindowsService(serviceName, installPath, logPrefix, targetId);
        boolean serviceExistsAfterRegistration = windowsServiceExists(serviceName, installPath);
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        // Registration counts only when the service exists and its binary path equals the resolved
        // executable, re-read through sc qc.
        boolean binaryPathMatches = serviceExistsAfterRegistration && serviceExecutable != null
                && windowsServiceExecutablePathMatches(
                execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName),
                serviceExecutable.getAbsolutePath());
        if (!serviceExistsAfterRegistration || !binaryPathMatches) {
            throw new RuntimeException(logPrefix + "Windows 服务注册后路径校验失败，拒绝记录事务所有权: " + serviceName);
        }
        return isWindowsServiceCreatedByCurrentUpgrade(serviceExisted, true,
                serviceExistsAfterRegistration, binaryPathMatches);
    }

    /**
     * All four facts must hold for the rollback to treat the service as created by this upgrade
     * and delete it.
     */
    static boolean isWindowsServiceCreatedByCurrentUpgrade(boolean serviceExistedBefore,
                                                           boolean registrationCompleted,
                                                           boolean serviceExistsAfter,
                                                           boolean binaryPathMatches) {
        return !serviceExistedBefore
                && registrationCompleted
                && serviceExistsAfter
                && binaryPathMatches;
    }

    /**
     * 保留原服务对象和运行账号的前提下，把可执行路径更新到当前 Tomcat 目录。
     */
    private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        // Example: "C:\t\bin\tomcat9.exe" //RS//svc. sc.exe expects binPath= followed by the value
        // as a separate argument.
        String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
        execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "binPath=", imagePath);
        verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
    }

    private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir,
                                                    String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
        // Re-reads the configuration with sc qc, so a silently ignored update is caught.
        if (windowsServiceExecutablePathMatches(outputLines, serviceExecutable.getAbsolutePath())) {
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + serviceExecutable.getAbsolutePath());
            return;
        }
        throw new RuntimeException(logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
                + serviceExecutable.getAbsolutePath() + " //RS//" + serviceName
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * 优先使用和服务名同名的 exe，其次选 tomcat<数字>.exe，再退回到第一个不以 w.exe 结尾的 exe，避免误选 Tomcatw.exe。
     */
    private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
        // Example: a bin holding Tomcat9w.exe and tomcat9.exe gives tomcat9.exe. With only foo.exe
        // and barw.exe it gives foo.exe, depending on listing order.
        File serviceNameExecutable = new File(binDir, serviceName + ".exe");
        if (serviceNameExecutable.isFile()) {
            return serviceNameExecutable;
        }
        File[] files = binDir.listFiles();
        if (files == null) {
            return null;
        }
        File fallback = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(java.util.Locale.ROOT);
            if (!file.isFile() || !name.endsWith(".exe") || name.endsWith("w.exe")) {
                continue;
            }
            if (name.matches("tomcat\\d+\\.exe")) {
                return file;
            }
            if (fallback == null) {
                fallback = file;
            }
        }
        return fallback;
    }

    /**
     * 把 Windows Tomcat 服务启动类型设为自动，并反查确认。
     */
    private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
        execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "start=", "auto");
        verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
    }

    private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
        // AUTO_START or START_TYPE 2 both pass, and a delayed auto start also contains AUTO_START.
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
        for (String line : outputLines) {
            String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(java.util.Locale.ROOT);
            if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
                + String.join(" | ", outputLines));
    }

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    /**
     * The value is everything after the first =, trimmed. Example: set "JvmMx=1024" gives 1024.
     */
    private String readBatSetValue(String line, String key) {
        String name = readBatSetName(line);
        if (!key.equalsIgnoreCase(StrUtil.emptyToDefault(name, ""))) {
            return null;
        }
        String body = normalizeBatSetBody(line);
        int eqIndex = body.indexOf('=');
        return body.substring(eqIndex + 1).trim();
    }

    private String readBatSetName(String line) {
        String body = normalizeBatSetBody(line);
        if (body == null) {
            return null;
        }
        int eqIndex = body.indexOf('=');
        if (eqIndex < 0) {
            return null;
        }
        return body.substring(0, eqIndex).trim();
    }

    /**
     * Needs set followed by a space and strips one pair of surrounding quotes. Example: set
     * "JAVA_HOME=C:\jdk" gives JAVA_HOME=C:\jdk.
     */
    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        String body = trimmed.substring(3).trim();
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    /**
     * 生成写入新 service.bat 的 Tomcat 配置 set 行。
     */
    static List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        // Fixed order, with null values skipped and empty ones kept as set "X=", so an empty
        // override still clears the value.
        List<String> configLines = new ArrayList<>();
        addBatConfigLine(configLines, "JvmMx", oldConfig.get("JvmMx"));
        addBatConfigLine(configLines, "JvmMs", oldConfig.get("JvmMs"));
        addBatConfigLine(configLines, "CATALINA_BASE", oldConfig.get("CATALINA_BASE"));
        addBatConfigLine(configLines, "CATALINA_HOME", oldConfig.get("CATALINA_HOME"));
        addBatConfigLine(configLines, "JAVA_HOME", oldConfig.get("JAVA_HOME"));
        addBatConfigLine(configLines, "JvmArgs", oldConfig.get("JvmArgs"));
        return configLines;
    }

    private static void addBatConfigLine(List<String> lines, String key, String value) {
        if (value != null) {
            lines.add("set \"" + key + "=" + value + "\"");
        }
    }

    private List<String> insertAfterEchoOff(List<String> originalLines, List<String> configLines) {
        List<String> finalLines = new ArrayList<>();
        Set<String> overrideKeys = collectBatConfigKeys(configLines);
        boolean inserted = false;
        for (String line : originalLines) {
            if (!inserted && line.trim().matches("(?i)@echo\\s+off")) {
                finalLines.add(line);
                finalLines.addAll(configLines);
                inserted = true;
                continue;
            }
            if (isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                continue;
            }
            finalLines.add(line);
        }
        if (!inserted) {
            finalLines = new ArrayList<>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return keys;
    }

    /**
     * A line is managed only if it sets a known key that is also being rewritten; other sets stay
     * as they were.
     */
    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(java.util.Locale.ROOT))
                    && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把 service.bat 中解析出的模板参数通过 //US// 写回 Windows 服务对象，再用 //PS 反查确认。
     */
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        // Parameters come from the //IS// command of service.bat, with its variables expanded, and
        // are written with //US// without touching the service account.
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new RuntimeException("service.bat 不存在，无法同步 Windows 服务模板参数: "
                    + serviceBat.getAbsolutePath());
        }
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new RuntimeException("未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }
        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName,
                    binDir, serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "开始同步 Windows 服务模板参数: service="
                    + serviceName + "，keys=" + String.join(", ", parameters.keySet()));
            List<String> args = new ArrayList<>();
            args.add("//US//" + serviceName);
            // A blank value is sent as --Key= to clear it; otherwise the key and value go as two
            // arguments.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), args.toArray(new String[0]));
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数写入成功，开始 //PS 反查: " + serviceName);
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数同步完成: "
                    + String.join(", ", parameters.keySet()) + "；已保留服务运行账号");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Equal when the types match ignoring case and the raw values match exactly.
     */
    static final class WindowsRegistryValueSnapshot {
        private final String type;
        private final String rawValue;

        WindowsRegistryValueSnapshot(String type, String rawValue) {
            this.type = type;
            this.rawValue = rawValue;
        }

        String getType() {
            return type;
        }

        String getRawValue() {
            return rawValue;
        }

        boolean sameValue(WindowsRegistryValueSnapshot other) {
            return other != null && type.equalsIgnoreCase(other.type) && rawValue.equals(other.rawValue);
        }
    }

    /**
     * Values missing from the snapshot are deleted, with failures ignored. The others are written
     * back with their original type, and the key is re-read and compared.
     */
    private void restoreWindowsServiceRegistrySnapshot(File binDir, WindowsServiceJavaRegistrySnapshot snapshot, String logPrefix) {
        if (snapshot == null || !snapshot.isReadable()) {
            LoggerUtil.writeInfoLog(logPrefix + "无可用的升级前注册表 Java 快照，跳过精确恢复");
            return;
        }
        LoggerUtil.writeInfoLog(logPrefix + "开始精确恢复 Windows 服务注册表 Java 配置: " + snapshot.getRegistryPath());
        // Values absent from the snapshot are deleted; the rest are written back with their original type
        for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            WindowsRegistryValueSnapshot value = snapshot.getValue(valueName);
            if (value == null) {
                execWindowsDirectCommand(binDir, "reg.exe", "delete", snapshot.getRegistryPath(), "/v", valueName, "/f");
            } else {
                execWindowsDirectCommandChecked(binDir, "reg.exe", "add", snapshot.getRegistryPath(),
                        "/v", valueName, "/t", value.getType(), "/d", value.getRawValue(), "/f");
            }
        }
        WindowsCommandResult verifyResult = execWindowsDirectCommand(binDir, "reg.exe", "query", snapshot.getRegistryPath());
        if (verifyResult.exitCode != 0) {
            throw new RuntimeException(logPrefix + "恢复后无法读取 Windows 服务注册表 Java 配置: " + String.join(" | ", verifyResult.outputLines));
        }
        WindowsServiceJavaRegistrySnapshot restored = parseWindowsServiceRegistrySnapshot(snapshot.getRegistryPath(), verifyResult.outputLines);
        if (!snapshot.sameValues(restored)) {
            throw new RuntimeException(logPrefix + "Windows 服务注册表 Java 配置回滚后反查不一致");
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务升级前注册表 Java 配置已精确恢复");
    }

    /**
     * Options on the //IS// line itself are not read; collection starts on the next line and stops
     * after the first line without a trailing ^.
     */
    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat, String serviceName, File binDir, File serviceExecutable) throws IOException {
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable, batConfig);
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
        // Collect the options of the //IS// install command, following "^" line continuations
        for (String line : lines) {
            String trimmed = StrUtil.emptyToDefault(line, "").trim();
            if (!inInstallCommand) {
                if (trimmed.contains("//IS//")) {
                    inInstallCommand = true;
                }
                continue;
            }
            boolean continued = trimmed.endsWith("^");
            String optionLine = stripWindowsBatchContinuation(trimmed);
            if (StrUtil.startWith(optionLine, "--")) {
                Map.Entry<String, String> parameter = parseWindowsServiceParameterLine(optionLine);
                if (parameter != null) {
                    String canonicalKey = canonicalWindowsServiceTemplateSyncKey(parameter.getKey());
                    if (StrUtil.isNotBlank(canonicalKey)) {
                        parameters.put(canonicalKey, expandWindowsServiceVariables(parameter.getValue(), variables));
                    }
                }
            }
            if (!continued) {
                break;
            }
        }
        return parameters;
    }

    /**
     * Example: a bat without JvmMs or JvmMx expands %JVMMS% and %JVMMX% to 128 and 256.
     * CATALINA_HOME defaults to the install path.
     */
    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir, File serviceExecutable, Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<String, String>();
        String installPath = binDir.getParentFile().getAbsolutePath();
        String catalinaHome = StrUtil.emptyToDefault(batConfig.get("CATALINA_HOME"), installPath);
        String catalinaBase = StrUtil.emptyToDefault(batConfig.get("CATALINA_BASE"), catalinaHome);
        variables.put("SERVICE_NAME", serviceName);
        variables.put("CATALINA_HOME", catalinaHome);
        variables.put("CATALINA_BASE", catalinaBase);
        variables.put("EXECUTABLE", serviceExecutable.getAbsolutePath());
        variables.put("CLASSPATH", buildWindowsServiceClasspath(catalinaHome, catalinaBase));
        variables.put("SERVICE_STARTUP_MODE", "auto");
        variables.put("JAVA_HOME", StrUtil.emptyToDefault(batConfig.get("JAVA_HOME"), ""));
        variables.put("JVMARGS", StrUtil.emptyToDefault(batConfig.get("JvmArgs"), ""));
        variables.put("JVMMS", StrUtil.emptyToDefault(batConfig.get("JvmMs"), "128"));
        variables.put("JVMMX", StrUtil.emptyToDefault(batConfig.get("JvmMx"), "256"));
        variables.put("ENDORSED_PROP", new File(catalinaHome, "endorsed").isDirectory() ? "java.endorsed.dirs" : "ignore.endorsed.dirs");
        return variables;
    }

    /**
     * Example: home and base both C:\t give C:\t\bin\bootstrap.jar;C:\t\bin\tomcat-juli.jar. A
     * different base appends the home's tomcat-juli.jar as well.
     */
    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar"
                + ";" + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath += ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        }
        return classpath;
    }

    private static String stripWindowsBatchContinuation(String line) {
        String trimmed = StrUtil.emptyToDefault(line, "").trim();
        if (trimmed.endsWith("^")) {
            return trimmed.substring(0, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Examples: --StartMode jvm gives (StartMode, jvm); --JvmMs=%JVMMS% gives (JvmMs, %JVMMS%);
     * --Startup alone gives an empty value.
     */
    private Map.Entry<String, String> parseWindowsServiceParameterLine(String line) {
        String body = StrUtil.emptyToDefault(line, "").trim();
        if (!StrUtil.startWith(body, "--")) {
            return null;
        }
        body = body.substring(2).trim();
        if (StrUtil.isBlank(body)) {
            return null;
        }
        int whitespaceIndex = firstWhitespaceIndex(body);
        int equalsIndex = body.indexOf('=');
        String key;
        String value;
        // Key and value are separated by whichever of "=" or whitespace comes first
        if (equalsIndex >= 0 && (whitespaceIndex < 0 || equalsIndex < whitespaceIndex)) {
            key = body.substring(0, equalsIndex).trim();
            value = body.substring(equalsIndex + 1).trim();
        } else if (whitespaceIndex >= 0) {
            key = body.substring(0, whitespaceIndex).trim();
            value = body.substring(whitespaceIndex + 1).trim();
        } else {
            key = body.trim();
            value = "";
        }
        if (StrUtil.isBlank(key)) {
            return null;
        }
        return new AbstractMap.SimpleEntry<String, String>(key, stripOuterQuotes(value));
    }

    private int firstWhitespaceIndex(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String stripOuterQuotes(String value) {
        String trimmed = StrUtil.emptyToDefault(value, "").trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Keys not in the sync list give an empty string and are dropped by the callers.
     */
    private static String canonicalWindowsServiceTemplateSyncKey(String key) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        for (String syncKey : WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS) {
            if (syncKey.equalsIgnoreCase(key)) {
                return syncKey;
            }
        }
        return "";
    }

    /**
     * Names are upper-cased before lookup. Example: %jvmms% becomes the JvmMs value, and %Foo%
     * stays as written.
     */
    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        // Unknown %VARIABLES% are left as written
        Pattern pattern = Pattern.compile("%([^%]+)%");
        Matcher matcher = pattern.matcher(StrUtil.emptyToDefault(value, ""));
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String variableName = matcher.group(1).toUpperCase(Locale.ROOT);
            String replacement = variables.get(variableName);
            if (replacement == null) {
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> parameters, String logPrefix) {
        // Install is verified through sc qc instead of //PS//.
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir, Map<String, String> expectedParameters, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(), "//PS//" + serviceName);
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务 //PS 反查解析完成: service=" + serviceName
                + "，lines=" + outputLines.size()
                + "，parsedKeys=" + String.join(", ", actualParameters.keySet()));
        // Every expected key except Install must appear in the //PS// output with an equal value.
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            if (actualValue == null) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey()
                        + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getKey(), entry.getValue(), actualValue)) {
                throw new RuntimeException(logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    /**
     * Parses --Key=value or --Key value tokens from each line. A bare key takes the next token
     * unless that token is itself a known option.
     */
    static Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String line : outputLines) {
            String optionLine = stripWindowsBatchContinuation(StrUtil.emptyToDefault(line, "").trim());
            int optionStart = findWindowsServiceOptionStart(optionLine);
            if (optionStart < 0) {
                continue;
            }
            List<String> tokens = splitWindowsCommandLine(optionLine.substring(optionStart));
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (!StrUtil.startWith(token, "--")) {
                    continue;
                }
                String body = token.substring(2).trim();
                if (StrUtil.isBlank(body)) {
                    continue;
                }
                String key;
                String value = "";
                int equalsIndex = body.indexOf('=');
                if (equalsIndex >= 0) {
                    key = body.substring(0, equalsIndex).trim();
                    value = body.substring(equalsIndex + 1).trim();
                } else {
                    key = body;
                    // The next token is the value unless it is itself a known option
                    if (i + 1 < tokens.size() && !isWindowsServiceTemplateOptionToken(tokens.get(i + 1))) {
                        value = tokens.get(i + 1);
                        i++;
                    }
                }
                String canonicalKey = canonicalWindowsServiceTemplateSyncKey(key);
                if (StrUtil.isNotBlank(canonicalKey)) {
                    parameters.put(canonicalKey, stripOuterQuotes(value));
                }
            }
        }
        return parameters;
    }

    private static boolean isWindowsServiceTemplateOptionToken(String token) {
        if (!StrUtil.startWith(token, "--")) {
            return false;
        }
        String body = token.substring(2).trim();
        int equalsIndex = body.indexOf('=');
        String key = equalsIndex >= 0 ? body.substring(0, equalsIndex).trim() : body;
        return StrUtil.isNotBlank(canonicalWindowsServiceTemplateSyncKey(key));
    }

    private static int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        // First "--" at a word start that is followed by a letter
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) == '-' && value.charAt(i + 1) == '-') {
                if (i <= 0 || Character.isWhitespace(value.charAt(i - 1))) {
                    if (Character.isLetter(value.charAt(i + 2))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Splits on whitespace outside quotes. Quote characters toggle the state and are dropped.
     */
    private static List<String> splitWindowsCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        String value = StrUtil.emptyToDefault(commandLine, "");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (Character.isWhitespace(ch) && !inQuotes) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * JVM options compare as merged lists, so duplicate keys collapse the same way on both sides;
     * other values compare as normalized paths, ignoring case.
     */
    static boolean windowsServiceParameterEquals(String key, String expected, String actual) {
        if ("JvmOptions".equals(key) || "JvmOptions9".equals(key)) {
            List<String> expectedOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(expected), Collections.<String>emptyList(), false, false);
            List<String> actualOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(actual), Collections.<String>emptyList(), false, false);
            return expectedOptions.equals(actualOptions);
        }
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            // A substring match on any output line is enough.
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new RuntimeException(logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription
                + "，实际: " + String.join(" | ", outputLines));
    }

    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommand(workDir, executable, args);
        if (result.exitCode != 0) {
            throw new RuntimeException("命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command) + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    private List<String> execWindowsDirectCommandCheckedWithTimeout(File workDir, long timeoutMillis, String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(workDir, timeoutMillis, executable, args);
        if (result.exitCode != 0) {
            throw new RuntimeException("命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command) + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    private WindowsCommandResult execWindowsDirectCommand(File workDir, String executable, String... args) {
        return execWindowsDirectCommandWithTimeout(workDir, TimeUnit.MINUTES.toMillis(WINDOWS_COMMAND_TIMEOUT_MINUTES), executable, args);
    }

    /**
     * 读取 Process 输出并设置最大执行时间，超时后终止进程。
     */
    private WindowsCommandResult execWindowsDirectCommandWithTimeout(File workDir, long timeoutMillis,
                                                                     String executable, String... args) {
        // No shell is used, so arguments reach the program as given. Output is read on a daemon
        // thread so a full pipe cannot block the child. The timeout is at least 1 ms, and output
        // is awaited for up to 10 s after the exit.
        List<String> command = new ArrayList<>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        FutureTask<byte[]> outputTask = null;
        try {
            LoggerUtil.writeInfoLog("直接执行命令(检查退出码): " + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            if (workDir != null) {
                processBuilder.directory(workDir);
            }
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            Process runningProcess = process;
            outputTask = new FutureTask<>(() -> readProcessOutput(runningProcess.getInputStream()));
            Thread outputThread = new Thread(outputTask, "tomcat-windows-command-output");
            outputThread.setDaemon(true);
            outputThread.start();
            if (!process.waitFor(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                destroyProcess(process);
                throw new RuntimeException("命令执行超过" + Math.max(1L, timeoutMillis)
                        + "毫秒，已终止进程，cmd=" + String.join(" ", command));
            }
            int exitCode = process.exitValue();
            byte[] outputBytes = outputTask.get(10L, TimeUnit.SECONDS);
            List<String> outputLines = decodeProcessOutput(outputBytes);
            return new WindowsCommandResult(command, exitCode, outputLines);
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("命令执行被中断，cmd=" + String.join(" ", command), e);
        } catch (Exception e) {
            throw new RuntimeException("命令执行异常，cmd=" + String.join(" ", command)
                    + "，原因: " + e.getMessage(), e);
        } finally {
            // The process is destroyed and its stream closed on every path, so a timed-out child
            // does not outlive the call.
            if (process != null) {
                destroyProcess(process);
                try {
                    process.getInputStream().close();
                } catch (IOException ignored) {
                }
            }
            if (outputTask != null && !outputTask.isDone()) {
                outputTask.cancel(true);
            }
        }
    }

    private void destroyProcess(Process process) {
        // Already-finished processes are left alone; an interrupt while waiting forces the kill
        // and restores the flag.
        if (process == null || !process.isAlive()) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(PROCESS_DESTROY_GRACE_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private byte[] readProcessOutput(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private List<String> decodeProcessOutput(byte[] bytes) {
        // Decoded with the platform charset; blank output gives an empty list.
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    /**
     * Rounds any positive remainder up to at least 1 ms. Example: 500,000 ns left gives 1 ms, not
     * 0.
     */
    private long remainingTimeoutMillis(long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0L) {
            return 0L;
        }
        return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
    }

    /**
     * Throws once the deadline has passed, then caps the remaining time at 60 s.
     */
    private long serviceQueryTimeoutMillis(long deadlineNanos) {
        return Math.min(requireRemainingTimeoutMillis(deadlineNanos, "Windows 服务操作超过阶段时限"),
                TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
    }

    private long requireRemainingTimeoutMillis(long deadlineNanos, String timeoutMessage) {
        long remainingMillis = remainingTimeoutMillis(deadlineNanos);
        if (remainingMillis <= 0L) {
            throw new RuntimeException(timeoutMessage);
        }
        return remainingMillis;
    }

    /**
     * Holds the Procrun Java values of one registry view. A blank path means no snapshot was
     * taken, and restore is then skipped.
     */
    static final class WindowsServiceJavaRegistrySnapshot {
        private final String registryPath;
        private final Map<String, WindowsRegistryValueSnapshot> values;

        WindowsServiceJavaRegistrySnapshot(String registryPath, Map<String, WindowsRegistryValueSnapshot> values) {
            this.registryPath = StrUtil.emptyToDefault(registryPath, "");
            this.values = new LinkedHashMap<>(values);
        }

        static WindowsServiceJavaRegistrySnapshot empty() {
            return new WindowsServiceJavaRegistrySnapshot("", Collections.emptyMap());
        }

        boolean isReadable() {
            return StrUtil.isNotBlank(registryPath);
        }

        boolean hasValues() {
            return !values.isEmpty();
        }

        String getRegistryPath() {
            return registryPath;
        }

        WindowsRegistryValueSnapshot getValue(String name) {
            return values.get(canonicalWindowsServiceJavaRegistryValueName(name));
        }

        /**
         * Equal only when each of the five value names is absent from both snapshots or present in
         * both with the same type and raw value.
         */
        boolean sameValues(WindowsServiceJavaRegistrySnapshot other) {
            if (other == null) {
                return false;
            }
            for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
                WindowsRegistryValueSnapshot expected = getValue(valueName);
                WindowsRegistryValueSnapshot actual = other.getValue(valueName);
                if (expected == null ? actual != null : !expected.sameValue(actual)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Maps registry names to the keys read by mergeWindowsRegistryConfig and
         * applyWindowsServiceBatOptions9.
         */
        Map<String, Object> toServiceConfig() {
            Map<String, Object> config = new HashMap<>();
            putRegistryValue(config, "javaHome", "JavaHome");
            putRegistryValue(config, "xms", "JvmMs");
            putRegistryValue(config, "xmx", "JvmMx");
            putRegistryOptions(config, "options", "Options");
            putRegistryOptions(config, "options9", "Options9");
            return config;
        }

        private void putRegistryValue(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value != null) {
                config.put(configKey, value.getRawValue());
            }
        }

        private void putRegistryOptions(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value == null) {
                return;
            }
            if (StrUtil.isBlank(value.getRawValue())) {
                config.put(configKey, Collections.emptyList());
                return;
            }
            // reg query shows multi-string values separated by a literal \0. Example: -Da=1\0-Db=2
            // gives -Da=1 and -Db=2.
            config.put(configKey, Arrays.asList(value.getRawValue().split("\\\\0")));
        }
    }

    /**
     * Rewrites the first --JvmOptions9 line. The template options are merged with the registry
     * options9, joined with #, and a trailing ^ continuation is kept. Absent registry options
     * leave the template options as they were.
     */
    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        List<String> options9 = (List<String>) registryConfig.get("options9");
        List<String> finalLines = new ArrayList<>();
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.contains("--JvmOptions9")) {
                Matcher matcher = Pattern.compile("--JvmOptions9\\s+\"([^\"]*)\"").matcher(line);
                List<String> templateOptions9 = matcher.find() ? splitWindowsJvmOptions(matcher.group(1)) : Collections.<String>emptyList();
                List<String> mergedOptions9 = mergeWindowsJvmOptions(templateOptions9, options9, false, false);
                String joinedOptions9 = String.join("#", mergedOptions9);
                String suffix = line.trim().endsWith("^") ? " ^" : "";
                String prefix = line.substring(0, line.indexOf("--JvmOptions9"));
                finalLines.add(prefix + "--JvmOptions9 \"" + joinedOptions9 + "\"" + suffix);
                replaced = true;
            } else {
                finalLines.add(line);
            }
        }
        return finalLines;
    }

    /**
     * 注册 Windows 服务
     */
    private void registerWindowsService(String serviceName, String installPath,
                                        String logPrefix, String targetId) {
        File binDir = new File(installPath, "bin");
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
            UpgradeNettyHandler.sendMsgToWSHandler(targetId, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        // One 30-minute deadline covers the install command and the wait for the service to
        // appear.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30L);
        try {
            // cmd.exe runs service.bat install <name> inside bin; a non-zero exit throws.
            execWindowsDirectCommandCheckedWithTimeout(binDir,
                    requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "注册 Windows 服务超过阶段时限: " + serviceName),
                    "cmd.exe", "/c", "service.bat", "install", serviceName);
            waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix, deadlineNanos);
            updateWindowsServiceStartup(serviceName, binDir, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
        } catch (Exception e) {
            throw new RuntimeException(logPrefix + "注册 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        int attempt = 0;
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException(logPrefix + "等待 Windows 服务注册时被中断: " + serviceName);
            }
            attempt++;
            long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
            // Each query gets at most 60 s or what remains, whichever is smaller.
            if (windowsServiceExists(serviceName, workDir, queryTimeoutMillis)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
                return;
            }
            LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + attempt);
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new RuntimeException("等待 Windows 服务注册超过30分钟: " + serviceName);
    }

    private WindowsServiceJavaRegistrySnapshot readWindowsServiceRegistrySnapshot(String serviceName, String workDir) {
        List<String> failures = new ArrayList<>();
        List<WindowsServiceJavaRegistrySnapshot> snapshots = new ArrayList<>();
        // Both registry views are queried. Any readable one is kept, and if none can be read the
        // upgrade stops before the service is touched.
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "reg.exe", "query", registryPath);
            if (result.exitCode == 0) {
                WindowsServiceJavaRegistrySnapshot snapshot = parseWindowsServiceRegistrySnapshot(registryPath, result.outputLines);
                LoggerUtil.writeInfoLog("读取 Windows service 注册表 Java 快照成功: " + registryPath);
                snapshots.add(snapshot);
            } else {
                failures.add(registryPath + " => " + String.join(" | ", result.outputLines));
            }
        }
        if (!snapshots.isEmpty()) {
            return selectWindowsServiceRegistrySnapshot(snapshots,
                    readWindowsServiceExecutableBitness(serviceName, workDir));
        }
        throw new RuntimeException("读取已有 Windows service 注册表 Java 配置失败，已在停服前阻断: "
                + String.join("；", failures));
    }

    static WindowsServiceJavaRegistrySnapshot selectWindowsServiceRegistrySnapshot(
            List<WindowsServiceJavaRegistrySnapshot> snapshots, int executableBitness) {
        if (snapshots == null || snapshots.isEmpty()) {
            throw new RuntimeException("没有可用的 Windows service 注册表 Java 快照");
        }
        // A known bitness picks the matching view: a 32-bit executable uses WOW6432Node. Otherwise
        // a single snapshot, or the only one holding values, or identical ones are accepted, and
        // conflicting ones stop the upgrade.
        if (executableBitness == 32 || executableBitness == 64) {
            boolean expectWow6432Node = executableBitness == 32;
            for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
                boolean wow6432Node = snapshot.getRegistryPath().toUpperCase(java.util.Locale.ROOT)
                        .contains("\\WOW6432NODE\\");
                if (wow6432Node == expectWow6432Node) {
                    return snapshot;
                }
            }
        }
        if (snapshots.size() == 1) {
            return snapshots.get(0);
        }
        List<WindowsServiceJavaRegistrySnapshot> snapshotsWithValues = new ArrayList<>();
        for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
            if (snapshot.hasValues()) {
                snapshotsWithValues.add(snapshot);
            }
        }
        if (snapshotsWithValues.size() == 1) {
            return snapshotsWithValues.get(0);
        }
        WindowsServiceJavaRegistrySnapshot first = snapshots.get(0);
        for (int i = 1; i < snapshots.size(); i++) {
            if (!first.sameValues(snapshots.get(i))) {
                throw new RuntimeException("检测到 32/64 位 Windows service 注册表 Java 配置冲突，且无法确认服务可执行文件位数，已在停服前阻断");
            }
        }
        return first;
    }

    /**
     * Reads the PE header offset at 0x3C, checks the PE signature, then maps the Machine field.
     * 0x014C gives 32; 0x8664, 0x0200 and 0xAA64 give 64; anything else or any failure gives 0.
     */
    private int readWindowsServiceExecutableBitness(String serviceName, String workDir) {
        try {
            List<String> serviceConfig = execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "qc", serviceName);
            String executablePath = extractWindowsServiceExecutablePath(serviceConfig);
            if (StrUtil.isBlank(executablePath)) {
                return 0;
            }
            // 按 PE 头中的 Machine 字段判断可执行文件位数
            try (RandomAccessFile executable = new RandomAccessFile(executablePath, "r")) {
                executable.seek(0x3CL);
                int peHeaderOffset = Integer.reverseBytes(executable.readInt());
                executable.seek(peHeaderOffset);
                if (executable.readInt() != 0x50450000) {
                    return 0;
                }
                int machine = Short.reverseBytes(executable.readShort()) & 0xFFFF;
                if (machine == 0x014C) {
                    return 32;
                }
                if (machine == 0x8664 || machine == 0x0200 || machine == 0xAA64) {
                    return 64;
                }
                return 0;
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("无法确认 Windows service 可执行文件位数，将按双视图配置一致性选择: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Matches lines like "JvmMx REG_DWORD 0x400". Only the five known value names are kept, and a
     * value with no data is stored as an empty string.
     */
    static WindowsServiceJavaRegistrySnapshot parseWindowsServiceRegistrySnapshot(String registryPath,
                                                                                  List<String> outputLines) {
        Map<String, WindowsRegistryValueSnapshot> values = new LinkedHashMap<>();
        Pattern valuePattern = Pattern.compile("^\\s*(\\S+)\\s+(REG_[A-Z0-9_]+)(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = valuePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (!matcher.matches()) {
                continue;
            }
            String valueName = canonicalWindowsServiceJavaRegistryValueName(matcher.group(1));
            if (StrUtil.isBlank(valueName)) {
                continue;
            }
            values.put(valueName, new WindowsRegistryValueSnapshot(matcher.group(2), StrUtil.nullToEmpty(matcher.group(3))));
        }
        return new WindowsServiceJavaRegistrySnapshot(registryPath, values);
    }

    private static String canonicalWindowsServiceJavaRegistryValueName(String valueName) {
        for (String candidate : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            if (candidate.equalsIgnoreCase(StrUtil.emptyToDefault(valueName, ""))) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * The native view comes first, then WOW6432Node; both use the same Procrun key layout.
     */
    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }
}
