/*
 * Upgrades the Tomcat under each E10 Java service, except gateway services, from an uploaded
 * package: a zip on a Windows master, or a tar archive unpacked with tar -zxf on any other master.
 * upgradeMiddleware takes a JVM-wide flag. doUpgradeMiddleware then validates the package, stops
 * the services on Linux, upgrades each server locally or through the robot on its node over HTTP,
 * and starts the services again. Local Linux upgrades move bin, conf, work and lib into a backup
 * and move them back on failure. Local Windows upgrades copy those directories, then stop,
 * reconfigure, register and start the service inside one rolled-back transaction.
 */
package weaver.monitor.rule.common.ui.services.aroundService.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.websocket.SendWsProcessor;
import cn.hutool.core.io.FileUtil;
import cn.hutool.system.SystemUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.ui.services.NacosService;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executors;
import weaver.monitor.manager.MonitorSettingManager;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import weaver.monitor.robot.core.util.TomcatScriptUpdater;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import weaver.monitor.robot.core.util.WindowsHandleUtil;
import cn.hutool.core.io.file.FileCopier;
import cn.hutool.core.util.ZipUtil;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.AbstractMap;

public class TomcatUpgrader implements MiddlewareUpgrader {
    private static final String LOG_PREFIX = "TomcatUpgrader: ";
    /**
     * Static, so one flag guards every TomcatUpgrader instance in the JVM. upgradeMiddleware sets
     * it with compareAndSet. It is cleared either in that method's finally block or later by
     * releaseUpgradeLockIfIdle, once deferred backserver starts have drained. Each decision to
     * clear it is made while holding TOMCAT_UPGRADE_STATE_LOCK and then dependentStartLock, in
     * that order, so the flag and foregroundUpgradeRunning are always read and changed together.
     */
    private static final AtomicBoolean TOMCAT_UPGRADE_RUNNING = new AtomicBoolean(false);
    /**
     * Outer lock of the pair. Code that needs both locks takes this one first and
     * dependentStartLock inside it, as upgradeMiddleware and releaseUpgradeLockIfIdle do. Code
     * that needs only the key sets or the pending map takes dependentStartLock alone.
     */
    private static final Object TOMCAT_UPGRADE_STATE_LOCK = new Object();

    /**
     * One 30-minute budget for the whole Linux stop phase. It is measured from before the first
     * stop task is submitted and shared by every result wait in stopServices. If the first result
     * takes 20 minutes, the remaining tasks together get the last 10.
     */
    private static final long SERVICE_STOP_TIMEOUT_MINUTES = 30;
    private static final long BACKSERVER_CHECK_INTERVAL_SECONDS = 60;
    private static final long BACKSERVER_WAIT_TIMEOUT_MINUTES = 60;
    /**
     * Shared deadline for one submitStartMethods call. waitStartCommands computes it once, and
     * each task's get waits only for what is left of the 60 minutes.
     */
    private static final long START_COMMAND_DISPATCH_TIMEOUT_MINUTES = 60;
    /**
     * Hard upper bound on lifecycle pool threads. createLifecycleExecutor lets the
     * START_BATCH_MAX_NUM setting lower it but never raise it.
     */
    private static final int MAX_LIFECYCLE_CONCURRENCY = 50;
    /**
     * Two hours is 7,200,000 milliseconds, which fits in an int, so the cast does not overflow.
     * The same socket and connect timeouts are used for the package transfer, the capability check
     * and the remote upgrade call.
     */
    private static final int REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.HOURS.toMillis(2);
    private static final int REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * Default timeout of execWindowsDirectCommand, which also runs tar and chmod on the Linux
     * path.
     */
    private static final long WINDOWS_COMMAND_TIMEOUT_MINUTES = 30;
    /**
     * Budget for stopWindowsService. The existence check, the state queries, sc stop and the
     * polling loop all draw from one deadline computed when the method starts.
     */
    private static final long WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES = 30;
    /**
     * Cap on any single sc query. serviceQueryTimeoutMillis takes the smaller of this and what
     * remains of the current phase deadline.
     */
    private static final long WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS = 60;
    private static final long WINDOWS_SERVICE_POLL_INTERVAL_SECONDS = 5;
    /**
     * Budget from the first query in startWindowsServiceAndWaitRunning until the service reports
     * RUNNING. The stability window is measured separately, after that point.
     */
    private static final long WINDOWS_SERVICE_START_TIMEOUT_SECONDS = 120;
    /**
     * After reaching RUNNING, the service is queried again every poll interval for this long. With
     * a 5-second interval that is about two checks, and each must report RUNNING.
     */
    private static final long WINDOWS_SERVICE_STABILITY_SECONDS = 10;
    /**
     * Minimum protocol version a remote robot must report. It is checked in the capability data
     * before any service stops, and again at the top level of the robot's upgrade response.
     */
    private static final int WINDOWS_UPGRADE_PROTOCOL_VERSION = 2;
    private static final String WINDOWS_UPGRADE_CAPABILITY_ACTION = "getTomcatWindowsUpgradeCapabilities";
    private static final String WINDOWS_TRANSACTIONAL_UPGRADE_ACTION = "upgradeMiddlewareWindowsTransactional";

    /**
     * Grace period that destroyProcess waits after a normal destroy before it forces the process
     * down.
     */
    private static final long PROCESS_DESTROY_GRACE_SECONDS = 10;
    /**
     * Order matters: backup, replace and restore walk this list in this order, and
     * restorePartiallyMovedLinuxBackup walks it backwards. work is the only entry allowed to be
     * missing from an existing install or a backup, and replacement always recreates it empty.
     */
    private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx", "JvmMs", "CATALINA_BASE", "CATALINA_HOME", "JAVA_HOME", "JvmArgs");
    /**
     * Procrun parameter names taken from the //IS// install command in service.bat and pushed to
     * an existing service with //US//. Matching ignores case, and results are stored with the
     * spelling given here. Any other parameter in the command is ignored.
     */
    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description", "Install", "Classpath", "StartMode", "StopMode", "StartPath",
            "StopPath", "StartClass", "StopClass", "StartParams", "StopParams", "StopTimeout",
            "JavaHome", "JvmOptions", "JvmOptions9", "JvmMs", "JvmMx");
    /**
     * Lowercased option keys, in the form canonicalWindowsJvmOptionKey produces, that
     * mergeWindowsRegistryConfig never carries into JvmArgs. This applies whether the option came
     * from the old service.bat or from the registry Options value.
     */
    private static final Set<String> WINDOWS_TEMPLATE_JVM_OPTION_KEYS = new HashSet<>(Arrays.asList(
            "-dcatalina.home",
            "-dcatalina.base",
            "-dignore.endorsed.dirs",
            "-djava.endorsed.dirs",
            "-djava.io.tmpdir",
            "-djava.util.logging.manager",
            "-djava.util.logging.config.file"
    ));
    /**
     * The five values under the Procrun Parameters\Java key that are snapshotted, compared and
     * restored. The parser skips any other value in that key, and restore leaves such values
     * alone.
     */
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
            "Options", "Options9", "JavaHome", "JvmMs", "JvmMx");
    private static final String WINDOWS_TOMCAT_TEMPLATE_PORT = "85";
    private static final String WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT = "6666";

    /**
     * One deferred backserver start, keyed by dependentStartKey. It holds its own copy of the E10
     * servers whose status gates it, the websocket target for messages, and an absolute deadline
     * in epoch milliseconds. Instances never change. The coordinator removes an entry only when
     * the map still holds this same instance under its key.
     */
    private static class PendingDependentStart {
        private final String key;
        private final ServerInfo backserver;
        private final List<ServerInfo> e10Servers;
        private final String targetId;
        private final long deadlineMillis;

        private PendingDependentStart(
                String key,
                ServerInfo backserver,
                List<ServerInfo> e10Servers,
                String targetId,
                long deadlineMillis) {
            this.key = key;
            this.backserver = backserver;
            this.e10Servers = e10Servers;
            this.targetId = targetId;
            this.deadlineMillis = deadlineMillis;
        }
    }

    /**
     * Both managers are fetched once per TomcatUpgrader; serverInfoManager is the instance for
     * ActionType.UPGRADE.
     */
    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    /**
     * Guards pendingDependentStarts, both active key sets, dependentStartExecutor and
     * foregroundUpgradeRunning. Long calls such as status queries and start submission are made
     * outside it.
     */
    private final Object dependentStartLock = new Object();
    /**
     * A non-empty map is the only outstanding work that keeps TOMCAT_UPGRADE_RUNNING set after
     * doUpgradeMiddleware returns; see hasOutstandingUpgradeWorkLocked.
     */
    private final Map<String, PendingDependentStart> pendingDependentStarts = new HashMap<>();
    /**
     * Keys of servers whose stop or start call is still running. A key is added before submission
     * and removed by the task body's finally block if the task ran, or by done() if it ended
     * without running. ensureNoActiveLifecycleCalls refuses a new upgrade for any server still
     * listed here.
     */
    private final Set<String> activeStopServerKeys = new HashSet<>();
    private final Set<String> activeStartServerKeys = new HashSet<>();
    /**
     * Created lazily by ensureBackgroundStartExecutorLocked. The coordinator sets it back to null
     * when no deferred start remains or when rescheduling fails.
     */
    private ScheduledExecutorService dependentStartExecutor;
    /**
     * True from lock acquisition until doUpgradeMiddleware returns. While it is set,
     * releaseUpgradeLockIfIdle never clears the upgrade flag, so a coordinator that finishes early
     * cannot release the flag while an upgrade is still running.
     */
    private boolean foregroundUpgradeRunning;

    /**
     * Both checks must pass: the platform must be Tomcat, and the update-tomcat setting must be
     * exactly "1". A missing or empty setting defaults to "0", so an environment without the
     * setting is refused.
     */
    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行Tomcat升级环境检查");
        if (!PlatformConfigHelper.isTomcat()) {
            throw new BaseException("500", "不支持非 Tomcat 中间件升级");
        }
        String updateTomcat = StrUtil.emptyToDefault(
                SharedUtility.getSetting(ConfigPath.PARAM_PATH, "update-tomcat"), "0");
        if (!"1".equals(updateTomcat)) {
            throw new BaseException("500", "此环境暂未开启Tomcat升级配置，不允许升级");
        }
        LoggerUtil.writeInfoLog("Tomcat升级环境检查完成");
    }

    @Override
    public void upgradeMiddleware(String fileName, String targetId) {
        boolean lockAcquired;
        // The flag test and foregroundUpgradeRunning are set under the state lock.
        // releaseUpgradeLockIfIdle takes the same locks, so it never sees the flag set while the
        // foreground marker is still false.
        synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
            lockAcquired = TOMCAT_UPGRADE_RUNNING.compareAndSet(false, true);
            if (lockAcquired) {
                synchronized (dependentStartLock) {
                    foregroundUpgradeRunning = true;
                }
            }
        }
        // A second concurrent call, on this or another instance, fails here without touching any
        // service, and the page is told why.
        if (!lockAcquired) {
            String errorMsg = "已有Tomcat升级任务正在执行，本次升级已阻断";
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        try {
            doUpgradeMiddleware(fileName, targetId);
        } finally {
            // The upgrade lock stays held while background start/stop work is still outstanding
            boolean releaseUpgradeLock;
            synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
                synchronized (dependentStartLock) {
                    foregroundUpgradeRunning = false;
                    // If deferred backserver starts are still pending, the flag stays set. The
                    // coordinator's checkPendingBackgroundStarts releases it later through
                    // releaseUpgradeLockIfIdle.
                    releaseUpgradeLock = !hasOutstandingUpgradeWorkLocked();
                    if (releaseUpgradeLock) {
                        TOMCAT_UPGRADE_RUNNING.set(false);
                    }
                }
            }
            if (!releaseUpgradeLock) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "后台启动或停止任务尚未结束，继续保持Tomcat升级锁");
            }
        }
    }

    /**
     * 执行Tomcat中间件升级
     */
    private void doUpgradeMiddleware(String fileName, String targetId) {
        // Validation, the capability check, the dependency check and the busy check all run before
        // any service is stopped, so failures there leave everything running. A failure for one
        // server does not stop the loop. Failures are collected and thrown as one BaseException
        // only after the services have been started again.
        LoggerUtil.writeInfoLog("开始执行Tomcat中间件升级，升级包: " + fileName);
        // The name is joined into a filesystem path below, so it is checked before any file
        // access.
        if (!FileTypeDetector.isSafePackageFileName(fileName)) {
            throw new BaseException("500", "文件名只能包含英文字母、数字、点、下划线和中划线，不能包含空格或特殊字符");
        }

        // 拼接文件路径
        String tomcatFile = ConfigPath.TEMP_DIR_PATH + "tomcat-update" + File.separator + fileName;

        // 检查文件是否存在
        if (!FileUtil.exist(tomcatFile)) {
            String errorMsg = "升级包文件不存在: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        LoggerUtil.writeInfoLog("升级包文件存在，路径: " + tomcatFile);
        // The package kind is decided by extension alone: a name ending in .zip, in any case,
        // takes the Windows path, and anything else is treated as a tar archive. The master's own
        // OS must match the package kind, because the same package is used for every server.
        boolean isWindowsPackage = StrUtil.endWithIgnoreCase(tomcatFile, ".zip");
        boolean localWindows = SystemUtil.getOsInfo().isWindows();
        if (localWindows && !isWindowsPackage) {
            String errorMsg = "Windows Tomcat 升级只支持 zip 升级包，当前文件: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        if (!localWindows && isWindowsPackage) {
            String errorMsg = "Linux Tomcat 升级不支持 zip 升级包，当前文件: " + tomcatFile;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        // Each validator unpacks the package into a throwaway sibling directory and deletes it
        // again. A bad package fails here, before any server is listed or stopped.
        if (isWindowsPackage) {
            validateWindowsTomcatPackageStructure(tomcatFile, targetId);
        } else {
            validateTomcatPackageStructure(tomcatFile, targetId);
        }

        // 获取所有E10_JAVA服务
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在获取所有E10服务信息");
        List<ServerInfo> allE10JavaServerInfos = serverInfoManager.getAllE10JavaServerInfos();
        LoggerUtil.writeInfoLog("获取到 " + allE10JavaServerInfos.size() + " 个E10服务需要升级");
        List<ServerInfo> serversToUpgrade = this.filterTomcatServersForUpgrade(allE10JavaServerInfos);
        // On Windows, intunifyauth backservers are moved to the end of the list. Every remote node
        // must also pass the capability check before the loop starts, because each remote
        // transaction stops its own service.
        if (isWindowsPackage) {
            serversToUpgrade = orderWindowsServersForUpgrade(serversToUpgrade);
            ensureWindowsRemoteUpgradeCapabilities(serversToUpgrade, targetId);
        }
        LoggerUtil.writeInfoLog("排除 gateway 后，实际需要升级 " + serversToUpgrade.size() + " 个E10服务");
        boolean dependentBackserverStartRequired = false;
        // Decided before anything is stopped, so a failure here, including one from
        // NacosService.isStandAlone, aborts while every service is still running. The
        // ensureNoActiveLifecycleCalls check that follows also runs before any stop.
        if (!isWindowsPackage) {
            try {
                dependentBackserverStartRequired = resolveDependentBackserverStartRequired(serversToUpgrade);
            } catch (Exception e) {
                String errorMsg = "确认 backserver 启动依赖环境失败，Tomcat升级已在停服前阻断: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg, e);
            }
        }

        // 确认待升级服务当前没有进行中的停启服操作
        ensureNoActiveLifecycleCalls(serversToUpgrade, targetId);

        // 第一步：停止待升级服务（Windows 在各自升级事务内停止）
        if (isWindowsPackage) {
            String lifecycleMessage = "Windows 服务将在各自升级事务内停止、升级、启动并检查 RUNNING";
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + lifecycleMessage);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + lifecycleMessage);
        } else {
            LoggerUtil.writeInfoLog("准备停止待升级E10服务");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始停止待升级 E10 服务");
            // stopServices returns only when every target has stopped. Otherwise it starts again
            // the ones it did stop and throws, so the loop below never runs on a half-stopped set.
            stopServices(serversToUpgrade, targetId);
        }

        // 第二步：逐个处理服务升级
        LoggerUtil.writeInfoLog("开始逐个处理Tomcat服务");
        int successCount = 0;
        int failedCount = 0;
        List<String> failedServers = new ArrayList<>();

        // 生成备份时间戳
        Date backupTime = new Date();
        // One timestamp serves the whole run. Each server's backup goes to
        // <parent>/tomcat-update-bak/<timestamp>/<dirName>. Two servers on one machine with the
        // same parent and directory name would therefore share that path, and the second would
        // fail because the backup directory already exists.
        String backupTimestamp = DateUtil.format(backupTime, "yyyyMMddHHmmss");

        // Every failure branch below counts the server, records "dirName(ip)" and moves on to the
        // next server, so successCount plus failedCount equals the number of servers processed.
        for (ServerInfo serverInfo : serversToUpgrade) {
            String serverName = serverInfo.getServerName();
            String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath());
            MachineInfo machineInfo = serverInfo.getMachineInfo();

            // For an install path such as /opt/e10/tomcat, parentPath is /opt/e10 and dirName is
            // tomcat. parentPath is also the remote directory the package is uploaded to.
            String parentPath = FileUtil.getParent(installPath, 1);
            String dirName = new File(installPath).getName();
            String ip = machineInfo.getIp();

            String logPrefix = "服务[" + dirName + "] IP[" + ip + "]: ";
            LoggerUtil.writeInfoLog(logPrefix + "开始处理");

            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);

            // Servers on the master are upgraded in this process. All others are handled by the
            // robot on their own node over HTTP.
            try {
                // 判断服务所在机器是否为主节点
                if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为主节点，本地处理");
                    // The local Windows handler stops, upgrades, starts and, if needed, rolls back
                    // its own service. continue skips the per-server completion message that the
                    // other paths send.
                    if (localWindows) {
                        handleLocalWindowsUpgrade(tomcatFile, targetId, serverInfo, backupTimestamp, logPrefix,
                                installPath, parentPath, dirName);
                        successCount++;
                        continue;
                    }
                    // 主节点本地处理
                    handleLocalLinuxUpgrade(tomcatFile, targetId, backupTimestamp, logPrefix,
                            installPath, parentPath, dirName, ip);
                    successCount++;
                } else {
                    LoggerUtil.writeInfoLog(logPrefix + "当前服务器为远程节点，通过代理处理");
                    // 远程节点，通过代理处理
                    // 1. 传输升级包到远程服务器
                    LoggerUtil.writeInfoLog(logPrefix + "开始传输升级包到远程节点");
                    // The package is uploaded into the server's parent directory on the remote
                    // node, so the tomcatFile parameter below points to parentPath plus the file
                    // name on that node.
                    List<String> fileList = new ArrayList<>();
                    fileList.add(tomcatFile);
                    try {
                        HttpClient.postUpdateSecurity(ip, false, parentPath, fileList,
                                REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
                        LoggerUtil.writeInfoLog(logPrefix + "升级包传输成功");
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "传输升级包异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 2. 调用远程升级接口
                    Map<String, Object> params = new HashMap<>();
                    params.put("installPath", installPath);
                    params.put("tomcatFile", parentPath + File.separator + fileName);
                    params.put("targetId", targetId);
                    params.put("ip", ip);
                    params.put("backupTimestamp", backupTimestamp);
                    params.put("serverName", serverInfo.getServerName());
                    params.put("serverPort", serverInfo.getServerport());

                    LoggerUtil.writeInfoLog(logPrefix + "开始执行远程升级");
                    SendWsProcessor.getInstance().sendWebsocket(targetId,
                            DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始处理服务 " + dirName + " ip " + ip);
                    String resp;
                    try {
                        LoggerUtil.writeInfoLog(logPrefix + "调用远程升级接口，参数：" + JSON.toJSONString(params));
                        // The action depends on the package kind. The Windows transactional action
                        // is only called after the capability check has passed for this IP.
                        resp = HttpClient.doPostSecurity(resolveRemoteUpgradeAction(isWindowsPackage),
                                "e-monitor-robot-server", ip, params,
                                REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
                        LoggerUtil.writeInfoLog(logPrefix + "远程升级接口返回：" + resp);
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "调用远程升级接口异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    // 3. 处理远程升级结果
                    if (StrUtil.isBlank(resp)) {
                        // A blank response body is treated as the agent having gone away, not as
                        // success.
                        String errorMsg = logPrefix + "远程升级失败，代理失联";
                        LoggerUtil.writeInfoLog(errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }

                    try {
                        JSONObject result = JSON.parseObject(resp);
                        // String.valueOf turns a missing status into "null", so a response without
                        // a status falls to the failure branch.
                        String status = String.valueOf(result.get("status"));
                        String data = String.valueOf(result.get("data"));

                        if ("1".equals(status)) {
                            // For Windows, status "1" alone is not enough. The response must also
                            // confirm that the service is RUNNING at protocol version 2 or higher,
                            // or the server counts as failed.
                            if (isWindowsPackage && !isWindowsRemoteUpgradeConfirmed(result)) {
                                String errorMsg = logPrefix + "远程升级返回成功，但未确认 Windows 服务已进入 RUNNING";
                                LoggerUtil.writeInfoLog(errorMsg);
                                SendWsProcessor.getInstance().sendWebsocket(targetId,
                                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                                failedCount++;
                                failedServers.add(dirName + "(" + ip + ")");
                                continue;
                            }
                            LoggerUtil.writeInfoLog(logPrefix + "远程升级成功，返回信息: " + data);
                            successCount++;
                        } else {
                            String errorMsg = logPrefix + "远程升级失败: " + data;
                            LoggerUtil.writeInfoLog(errorMsg);
                            SendWsProcessor.getInstance().sendWebsocket(targetId,
                                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                            failedCount++;
                            failedServers.add(dirName + "(" + ip + ")");
                            continue;
                        }
                    } catch (Exception e) {
                        String errorMsg = logPrefix + "解析远程升级结果异常: " + e.getMessage();
                        LoggerUtil.writeErrorLog(e, errorMsg);
                        SendWsProcessor.getInstance().sendWebsocket(targetId,
                                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                        failedCount++;
                        failedServers.add(dirName + "(" + ip + ")");
                        continue;
                    }
                }
            } catch (Exception e) {
                // Catches exceptions from the local handlers, which have already attempted their
                // own rollback before rethrowing.
                String errorMsg = logPrefix + "升级过程发生异常: " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                failedCount++;
                failedServers.add(dirName + "(" + ip + ")");
                continue;
            }
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理服务完毕 " + dirName + " ip " + ip);
        }

        String summaryMsg = String.format("Tomcat升级完成，总共: %d，成功: %d，失败: %d",
                serversToUpgrade.size(), successCount, failedCount);
        LoggerUtil.writeInfoLog(summaryMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + summaryMsg);

        // 重新启动待升级服务
        if (isWindowsPackage) {
            // No bulk start on Windows, because every successful transaction already started its
            // service and checked that it stayed RUNNING.
            String startMessage = failedCount == 0 ?
                    "Windows 服务已在各自升级事务内进入 RUNNING 并通过短暂稳定性检查；未等待业务健康接口" :
                    String.format("Windows 服务事务处理完成；已确认 RUNNING: %d，升级失败: %d；失败服务未计入运行确认",
                            successCount, failedCount);
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + startMessage);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + startMessage);
        } else {
            LoggerUtil.writeInfoLog("开始启动待升级E10服务");
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "处理完毕，开始启动待升级 E10 服务");
            // Every server in the list is started, including those whose upgrade failed, because
            // all of them were stopped above. Start results are only logged and do not change the
            // outcome.
            startServices(serversToUpgrade, targetId, dependentBackserverStartRequired);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                            + "服务完整启动任务调度已完成，后续启动状态不影响本次Tomcat升级结果");
        }

        // The failure is thrown only after the start phase, so the caller sees an error even
        // though the services have already been started again.
        if (failedCount > 0) {
            List<String> failureMessages = new ArrayList<>();
            String failedMsg = "升级失败的服务: " +
                    String.join(", ", failedServers);
            LoggerUtil.writeInfoLog(failedMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + failedMsg);
            failureMessages.add(failedMsg);
            throw new BaseException("500", String.join("；", failureMessages));
        }

        LoggerUtil.writeInfoLog("Tomcat中间件升级流程完成");
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat中间件升级流程完成");
    }

    @Override
    public String getType() {
        return "tomcat";
    }

    /**
     * Matching is a case-insensitive substring test on the server name, so a name such as
     * E10-Gateway is skipped. A null entry is treated as having an empty name.
     */
    private List<ServerInfo> filterTomcatServersForUpgrade(List<ServerInfo> serverInfos) {
        List<ServerInfo> result = new ArrayList<>();
        if (serverInfos == null || serverInfos.isEmpty()) {
            return result;
        }
        for (ServerInfo serverInfo : serverInfos) {
            String serverName = serverInfo == null ? "" : StrUtil.emptyToDefault(serverInfo.getServerName(), "");
            if (serverName.toLowerCase(Locale.ROOT).contains("gateway")) {
                LoggerUtil.writeInfoLog("TomcatUpgrader: 跳过 gateway 服务: " + serverName);
                continue;
            }
            result.add(serverInfo);
        }
        return result;
    }

	/**
	 * Stable partition: all non-backserver entries come first in their original order, then the
	 * backservers in theirs. [E10, weaver-intunifyauth-backserver, other] becomes [E10, other,
	 * weaver-intunifyauth-backserver].
	 */
	private List<ServerInfo> orderWindowsServersForUpgrade(List<ServerInfo> servers) {
		List<ServerInfo> orderedServers = new ArrayList<ServerInfo>();
		for (ServerInfo server : servers) {
			if (!isIntunifyAuthBackserver(server)) {
				orderedServers.add(server);
			}
		}
		for (ServerInfo server : servers) {
			if (isIntunifyAuthBackserver(server)) {
				orderedServers.add(server);
			}
		}
		return orderedServers;
	}

	/**
	 * Each remote IP is queried once, even when it hosts several services, and servers on the
	 * master are skipped. Any failure throws before any service is stopped, whether it is an
	 * exception from the HTTP call or a response that does not qualify.
	 */
	private void ensureWindowsRemoteUpgradeCapabilities(List<ServerInfo> serverList, String targetId) {
		Set<String> checkedIps = new HashSet<String>();
		for (ServerInfo serverInfo : serverList) {
			MachineInfo machineInfo = serverInfo.getMachineInfo();
			if (machineInfoManager.isMasterMonitor(machineInfo.getId())) {
				continue;
			}
			if (!checkedIps.add(machineInfo.getIp())) {
				continue;
			}
			String ip = machineInfo.getIp();
			try {
				String res = HttpClient.doPostSecurity("getTomcatWindowsUpgradeCapabilities",
						"e-monitor-robot-server", ip, newWindowsUpgradeRequestData(),
						REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS, REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS);
				JSONObject response = JSON.parseObject(res);
				if (!supportsTransactionalWindowsUpgrade(response)) {
					throw new BaseException("500", "远程 Robot 不支持 Windows Tomcat 事务升级协议 v2");
				}
				LoggerUtil.writeInfoLog("TomcatUpgrader: 远程 Robot Windows Tomcat 升级能力检查通过: " + ip);
			} catch (Exception e) {
				String errorMsg = "远程 Robot Windows Tomcat 升级能力检查失败，已在停服前阻断: " + ip + ", "
						+ e.getMessage();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg, e);
			}
		}
	}

	/**
	 * Accepts only status "1" with a data object whose protocol version is at least 2 and whose
	 * three capability flags are all true. Missing fields read as 0 or false, so a robot that
	 * omits them is refused.
	 */
	static boolean supportsTransactionalWindowsUpgrade(JSONObject response) {
		if (response == null || !"1".equals(String.valueOf(response.get("status")))) {
			return false;
		}
		JSONObject data = response.getJSONObject("data");
		return data != null && data.getIntValue("windowsUpgradeProtocolVersion") >= WINDOWS_UPGRADE_PROTOCOL_VERSION
				&& data.getBooleanValue("windowsPlatform") && data.getBooleanValue("transactionalServiceLifecycle")
				&& data.getBooleanValue("scmRunningVerification");
	}

	/**
	 * The capability request sends an empty body.
	 */
	static Map<String, Object> newWindowsUpgradeRequestData() {
		return new HashMap<String, Object>();
	}

	static String resolveRemoteUpgradeAction(boolean windowsPackage) {
		return windowsPackage ? "upgradeMiddlewareWindowsTransactional"
				: "upgradeMiddleware";
	}

	/**
	 * Unlike the capability check, these fields are read from the top level of the response, not
	 * from data.
	 */
	static boolean isWindowsRemoteUpgradeConfirmed(JSONObject response) {
		return response != null && "1".equals(String.valueOf(response.get("status")))
				&& response.getBooleanValue("windowsServiceRunning")
				&& response.getIntValue("windowsUpgradeProtocolVersion") >= WINDOWS_UPGRADE_PROTOCOL_VERSION;
	}

	/**
	 * Stops every target in parallel on a bounded pool, then collects the results in submission
	 * order against one shared deadline and throws if any target did not stop. stopTasks and
	 * serverLabels are kept index-aligned, so result i always belongs to label i.
	 */
	private void stopServices(List<ServerInfo> serversToStop, String targetId) {
		if (serversToStop == null || serversToStop.isEmpty()) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 无服务需要停止。");
			return;
		}

		LoggerUtil.writeInfoLog("TomcatUpgrader: 正在停止 {} 个服务...", new Object[]{serversToStop.size()});
		List<FutureTask<Boolean>> stopTasks = new ArrayList<FutureTask<Boolean>>();
		List<String> serverLabels = new ArrayList<String>();
		final List<ServerInfo> stoppedServers = Collections.synchronizedList(new ArrayList<ServerInfo>());
		long stopDeadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(SERVICE_STOP_TIMEOUT_MINUTES);

		ExecutorService stopExecutor = createLifecycleExecutor("stop", serversToStop.size());

		try {
			for (final ServerInfo server : serversToStop) {
				String serverLabel = server.getServerName() + "(" + server.getMachineInfo().getIp() + ")";
				serverLabels.add(serverLabel);
				// If this server's key is already active, a pre-completed false task is added in
				// its place. This keeps stopTasks aligned with serverLabels and makes the server
				// count as a failure.
				final String taskKey = dependentStartKey(server);
				synchronized (dependentStartLock) {
					if (!activeStopServerKeys.add(taskKey)) {
						LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 的停止调用仍在执行，本轮停止判定为失败",
								new Object[]{serverLabel});
						stopTasks.add(completedStopTask(false));
						continue;
					}
				}
				// run() and done() both synchronize on this flag, so only one side frees the stop
				// key. If run starts first, the body's finally removes the key. If the task is
				// cancelled before it runs, run returns early, and done sees the flag still false
				// and removes the key.
				final AtomicBoolean stopTaskStarted = new AtomicBoolean(false);
				final FutureTask<Boolean> stopTask = new FutureTask<Boolean>(() -> {
					try {
						LoggerUtil.writeInfoLog("TomcatUpgrader: 正在停止服务: {} (位于 {})",
								new Object[]{server.getServerName(), server.getMachineInfo().getIp()});

						Map<String, Object> params = new HashMap<>();
						params.put("id", server.getId());

						// A stop counts as successful if stopServer returned true. If it did not,
						// the stop still counts when the original PID is confirmed gone on a local
						// Windows node. The 10-second pause always comes before that check.
						boolean stopInvokeSucceeded = ServerAction.getInstance().stopServer(params);
						Thread.sleep(10 * 1000);
						if (stopInvokeSucceeded || confirmLocalWindowsServiceStopped(server)) {
							LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 已停止。", new Object[]{server.getServerName()});
							// Only servers that really stopped are recorded, and this list is what
							// gets started again if the stop phase fails.
							stoppedServers.add(server);
							return true;
						} else {
							LoggerUtil.writeInfoLog("TomcatUpgrader: 未能停止服务 {} 或超时。", new Object[]{server.getServerName()});
						}
					} catch (Exception e) {
						LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 停止服务 {} 时发生异常: {}",
								new Object[]{server.getServerName(), e.getMessage()});
					} finally {
						synchronized (dependentStartLock) {
							activeStopServerKeys.remove(taskKey);
						}
					}
					return false;
				}) {
					@Override
					public void run() {
						synchronized (stopTaskStarted) {
							if (isCancelled()) {
								return;
							}
							stopTaskStarted.set(true);
						}
						super.run();
					}

					@Override
					protected void done() {
						// 任务未开始执行就结束（如被取消）时，由此释放停止占位
						synchronized (stopTaskStarted) {
							if (!stopTaskStarted.get()) {
								synchronized (dependentStartLock) {
									activeStopServerKeys.remove(taskKey);
								}
							}
						}
					}
				};
				stopTasks.add(stopTask);
				// If execute throws, for example on rejection, the task is cancelled and its key
				// freed here, and the exception then leaves stopServices.
				boolean stopSubmitted = false;
				try {
					stopExecutor.execute(stopTask);
					stopSubmitted = true;
				} finally {
					if (!stopSubmitted) {
						stopTask.cancel(false);
						synchronized (dependentStartLock) {
							activeStopServerKeys.remove(taskKey);
						}
					}
				}
			}
		} finally {
			// shutdown accepts no new tasks but lets queued ones run, so the waits below still
			// complete. shutdownNow later interrupts anything still running.
			stopExecutor.shutdown();
		}
		List<String> failedServers = new ArrayList<String>();
		for (int i = 0; i < stopTasks.size(); i++) {
			FutureTask<Boolean> stopTask = stopTasks.get(i);
			try {
				if (stopTask.isDone()) {
					collectCompletedStopResult(stopTask, serverLabels.get(i), failedServers);
					continue;
				}
				// This is the remaining share of the single deadline. A task still unfinished
				// after the deadline has passed is cancelled as a timeout without any wait.
				long waitNanos = stopDeadlineNanos - System.nanoTime();
				if (waitNanos <= 0L) {
					cancelStopTaskAsTimeout(stopTask, serverLabels.get(i), failedServers);
					continue;
				}
				Boolean stopped = stopTask.get(waitNanos, TimeUnit.NANOSECONDS);
				if (!Boolean.TRUE.equals(stopped)) {
					failedServers.add(serverLabels.get(i));
				}
			} catch (InterruptedException e) {
				// On interruption, every unfinished stop is cancelled and the pool interrupted,
				// then the interrupt flag is restored and the upgrade aborts.
				cancelStopTasks(stopTasks);
				stopExecutor.shutdownNow();
				Thread.currentThread().interrupt();
				throw new BaseException("500", "读取服务停止结果时被中断，Tomcat升级已阻断");
			} catch (TimeoutException e) {
				// Once one wait times out, the shared deadline is spent. Every later unfinished
				// task is cancelled as a timeout, finished ones are still read, and the loop ends.
				// With three tasks where the second times out, the third is either collected or
				// cancelled, never waited on.
				cancelStopTaskAsTimeout(stopTask, serverLabels.get(i), failedServers);
				for (int j = i + 1; j < stopTasks.size(); j++) {
					FutureTask<Boolean> remaining = stopTasks.get(j);
					if (!remaining.isDone()) {
						cancelStopTaskAsTimeout(remaining, serverLabels.get(j), failedServers);
					} else {
						collectCompletedStopResult(remaining, serverLabels.get(j), failedServers);
					}
				}
				break;
			} catch (ExecutionException e) {
				failedServers.add(serverLabels.get(i));
				Throwable cause = e.getCause() == null ? e : e.getCause();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 停止服务任务异常: {}，原因: {}",
						new Object[]{serverLabels.get(i), cause.getMessage()});
			} catch (CancellationException e) {
				failedServers.add(serverLabels.get(i) + "(停止调用已取消)");
			}
		}

		if (!failedServers.isEmpty()) {
			stopExecutor.shutdownNow();
			String errorMsg = "以下服务未成功停止，Tomcat升级已阻断: " + String.join(", ", failedServers);
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			// Services that did stop are started again, in the same order as after an upgrade, so the
			// aborted upgrade leaves none of them down.
			List<ServerInfo> restartServers = new ArrayList<ServerInfo>(stoppedServers);
			// The dependency rule is recomputed for the stopped subset only. If only E10 stopped,
			// the backserver is not in the list and nothing is deferred.
			startServices(restartServers, targetId, resolveDependentBackserverStartRequired(restartServers));
			throw new BaseException("500", errorMsg);
		}

		stopExecutor.shutdownNow();
		LoggerUtil.writeInfoLog("TomcatUpgrader: 所有服务已成功停止。");
	}

	/**
	 * Checks both key sets under the lock. If any target is still in either set, it refuses the
	 * whole upgrade and lists the busy servers as "name(ip)".
	 */
	private void ensureNoActiveLifecycleCalls(List<ServerInfo> serversToStop, String targetId) {
		if (serversToStop == null || serversToStop.isEmpty()) {
			return;
		}
		List<String> busyServers = new ArrayList<String>();
		synchronized (dependentStartLock) {
			for (ServerInfo server : serversToStop) {
				String key = dependentStartKey(server);
				if (activeStartServerKeys.contains(key) || activeStopServerKeys.contains(key)) {
					busyServers.add(server.getServerName() + "(" + server.getMachineInfo().getIp() + ")");
				}
			}
		}
		if (busyServers.isEmpty()) {
			return;
		}
		String errorMsg = "以下服务仍有上一轮启动或停止调用未返回，Tomcat升级已在停服前阻断: "
				+ String.join(", ", busyServers);
		LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
		SendWsProcessor.getInstance().sendWebsocket(targetId,
				DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
		throw new BaseException("500", errorMsg);
	}

	/**
	 * Runs the task inline, so it is already done and get returns the value at once. It serves as
	 * a placeholder result for a server whose stop was not submitted.
	 */
	private FutureTask<Boolean> completedStopTask(boolean result) {
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> result);
		task.run();
		return task;
	}

	/**
	 * cancel(true) interrupts tasks that are running, and done() frees the keys of tasks that
	 * never started.
	 */
	private void cancelStopTasks(List<FutureTask<Boolean>> stopTasks) {
		for (FutureTask<Boolean> task : stopTasks) {
			if (!task.isDone()) {
				task.cancel(true);
			}
		}
	}

	/**
	 * cancel returns false when the task finished between the isDone check and this call. Its real
	 * result is then read instead of being reported as a timeout.
	 */
	private void cancelStopTaskAsTimeout(FutureTask<Boolean> stopTask, String serverLabel,
			List<String> failedServers) {
		if (stopTask.cancel(true)) {
			failedServers.add(serverLabel + "(停止调用超时)");
		} else {
			collectCompletedStopResult(stopTask, serverLabel, failedServers);
		}
	}

	/**
	 * Only called for tasks that are done, so get does not block. A false result, an exception
	 * inside the task or a cancellation each record the label as failed.
	 */
	private void collectCompletedStopResult(FutureTask<Boolean> stopTask, String serverLabel,
			List<String> failedServers) {
		try {
			if (!Boolean.TRUE.equals(stopTask.get())) {
				failedServers.add(serverLabel);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failedServers.add(serverLabel + "(读取停止结果被中断)");
		} catch (ExecutionException | CancellationException e) {
			failedServers.add(serverLabel);
		}
	}

	/**
	 * 仅在本机 Windows 上按原 PID 确认服务进程是否已退出。
	 */
	private boolean confirmLocalWindowsServiceStopped(ServerInfo serverInfo) {
		// Applies only on a Windows master, to a server on the master with a positive recorded
		// PID; every other case returns false. The PowerShell script exits 0 only when no process
		// with that PID exists. A non-zero exit, a command timeout or an exception is therefore
		// treated as still running.
		if (!SystemUtil.getOsInfo().isWindows() || serverInfo == null || serverInfo.getPid() == null
				|| serverInfo.getPid() <= 0) {
			return false;
		}
		MachineInfo machineInfo = serverInfo.getMachineInfo();
		if (machineInfo == null || !machineInfoManager.isMasterMonitor(machineInfo.getId())) {
			return false;
		}

		Integer pid = serverInfo.getPid();
		// The command runs in the server's directory when one is recorded, otherwise in the
		// e-monitor root.
		String workDir = StrUtil.emptyToDefault(serverInfo.getServerDir(), ConfigPath.EMONITOR_ROOT_PATH);
		try {
			WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "powershell",
					"-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command",
					"if (Get-Process -Id " + pid
							+ " -ErrorAction SilentlyContinue) { exit 1 } else { exit 0 }");
			if (result.exitCode == 0) {
				LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 原进程 PID {} 已不存在，按已停止处理。",
						new Object[]{serverInfo.getServerName(), pid});
				return true;
			}
			LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 原进程 PID {} 仍存在或检查失败: {}",
					new Object[]{serverInfo.getServerName(), pid, String.join(" | ", result.outputLines)});
		} catch (Exception e) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 检查 Windows 服务进程是否停止失败: "
					+ serverInfo.getServerName() + ", pid=" + pid + ", " + e.getMessage());
		}
		return false;
	}

	/**
	 * True only when the list holds a server named exactly E10 in any case, also holds a
	 * backserver, and NacosService.isStandAlone returns true. [E10,
	 * weaver-intunifyauth-backserver] on a standalone setup gives true; the backserver alone gives
	 * false. Because of short-circuiting, isStandAlone is only called when both servers are
	 * present.
	 */
	private boolean resolveDependentBackserverStartRequired(List<ServerInfo> serversToStart) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			return false;
		}
		boolean hasMainE10 = serversToStart.stream().anyMatch(this::isE10Server);
		boolean hasBackserver = serversToStart.stream().anyMatch(this::isIntunifyAuthBackserver);
		return hasMainE10 && hasBackserver && NacosService.isStandAlone();
	}

	/**
	 * When the dependency applies, backservers are held back from the immediate batch and
	 * registered with the background coordinator; otherwise everything is submitted at once. A
	 * failure to schedule the deferred start is reported but not thrown.
	 */
	private void startServices(List<ServerInfo> serversToStart, String targetId,
			boolean dependentBackserverStartRequired) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			LoggerUtil.writeInfoLog("TomcatUpgrader: 无服务需要启动。");
			return;
		}
		List<ServerInfo> backserversToStart = serversToStart.stream()
				.filter(this::isIntunifyAuthBackserver)
				.collect(Collectors.toList());
		List<ServerInfo> e10ServersToMonitor = serversToStart.stream()
				.filter(this::isE10Server)
				.collect(Collectors.toList());
		List<ServerInfo> serversToSubmitImmediately = dependentBackserverStartRequired
				? serversToStart.stream()
						.filter(server -> !isIntunifyAuthBackserver(server))
						.collect(Collectors.toList())
				: serversToStart;
		submitStartMethods(serversToSubmitImmediately, targetId);
		if (dependentBackserverStartRequired) {
			try {
				scheduleBackserversAfterE10Started(backserversToStart, e10ServersToMonitor, targetId);
			} catch (Exception e) {
				String errorMsg = "提交 backserver 依赖启动调度失败，不影响Tomcat升级结果: " + e.getMessage();
				LoggerUtil.writeErrorLog(e, "TomcatUpgrader: " + errorMsg);
				sendStartCoordinationMessage(targetId, errorMsg);
			}
		}
	}

	/**
	 * Blocks until every submitted start task has finished or the shared 60-minute deadline ends.
	 * It is called from the upgrade thread, and also from the coordinator thread for a single
	 * backserver.
	 */
	private void submitStartMethods(List<ServerInfo> serversToStart, String targetId) {
		if (serversToStart == null || serversToStart.isEmpty()) {
			return;
		}

		LoggerUtil.writeInfoLog("TomcatUpgrader: 正在提交 {} 个服务的启动命令", new Object[]{serversToStart.size()});

		// The pool is sized for this call and shut down after submission; waitStartCommands later
		// calls shutdownNow on it.
		ExecutorService startExecutor = createLifecycleExecutor("start", serversToStart.size());
		List<FutureTask<Boolean>> startTasks = new ArrayList<FutureTask<Boolean>>();
		int submittedStartCount = 0;
		try {
			for (ServerInfo server : serversToStart) {
				FutureTask<Boolean> task = submitStartMethod(server, startExecutor);
				if (task != null) {
					startTasks.add(task);
					submittedStartCount++;
				}
			}
		} finally {
			startExecutor.shutdown();
		}

		waitStartCommands(startTasks, startExecutor, targetId);

		LoggerUtil.writeInfoLog("TomcatUpgrader: 服务启动命令处理完成，计划: {}，已提交或正在执行: {}",
				new Object[]{serversToStart.size(), submittedStartCount});
	}

	/**
	 * Result of one direct command: the command as run, its exit code, and its merged stdout and
	 * stderr split into lines using the platform default charset.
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

    /** 后台依赖协调任务的检查周期 */
    private static final long DEPENDENT_START_CHECK_INTERVAL_SECONDS = 60L;
    /** 等待依赖的E10启动的最大时长 */
    private static final long DEPENDENT_START_MAX_WAIT_MINUTES = 60L;

    /**
     * 按启动批次并发提交start命令，命令提交结果只记录日志，不影响Tomcat升级成功率
     */
    private FutureTask<Boolean> submitStartMethod(ServerInfo server, ExecutorService startExecutor) {
        // Returns null when the server's start key is already active or when the pool rejected the
        // task, and the caller counts only non-null tasks as submitted. Key handling mirrors
        // stopServices: either the task body's finally or done() frees the key, depending on
        // whether the task ran.
        String taskKey = dependentStartKey(server);
        synchronized (dependentStartLock) {
            if (!activeStartServerKeys.add(taskKey)) {
                LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 的启动命令仍在提交，跳过重复提交",
                        new Object[] { ((server == null) ? "unknown" : server.getServerName()) });
                return null;
            }
        }
        AtomicBoolean startTaskStarted = new AtomicBoolean(false);
        // The task value only feeds the failure count in waitStartCommands. It is true once
        // dispatchStartServer has returned and false when it threw.
        FutureTask<Boolean> startTask = new FutureTask<Boolean>(() -> {
            try {
                invokeStartMethod(server);
                return true;
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "TomcatUpgrader: 提交服务 {} 启动命令发生异常，不影响Tomcat升级结果: {}",
                        new Object[] { server.getServerName(), e.getMessage() });
                return false;
            } finally {
                markStartTaskExecutionFinished(taskKey);
            }
        }) {
            @Override
            public void run() {
                synchronized (startTaskStarted) {
                    if (isCancelled()) {
                        return;
                    }
                    startTaskStarted.set(true);
                }
                super.run();
            }

            @Override
            protected void done() {
                synchronized (startTaskStarted) {
                    if (!startTaskStarted.get()) {
                        markStartTaskExecutionFinished(taskKey);
                    }
                }
            }
        };
        boolean taskSubmitted = false;
        try {
            startExecutor.execute(startTask);
            taskSubmitted = true;
            return startTask;
        } catch (RuntimeException e) {
            LoggerUtil.writeErrorLog(e,
                    "TomcatUpgrader: 调度服务 {} 启动命令失败，不影响Tomcat升级结果: {}",
                    new Object[]{(server == null ? "unknown" : server.getServerName()), e.getMessage()});
            return null;
        } finally {
            // On any submission failure, the task is cancelled and its key freed here. done() may
            // free the key as well, and a second remove of the same key does nothing.
            if (!taskSubmitted) {
                startTask.cancel(false);
                markStartTaskExecutionFinished(taskKey);
            }
        }
    }

    /**
     * 只提交start命令并记录返回值，不等待目标服务进入启动状态。
     */
    private void invokeStartMethod(ServerInfo server) {
        LoggerUtil.writeInfoLog("TomcatUpgrader: 正在提交服务启动命令: {} (位于 {})",
                new Object[] { server.getServerName(), server.getMachineInfo().getIp() });
        // The request carries the server id and targetPage SystemMaintenance. The boolean returned
        // is only logged.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("id", server.getId());
        requestBody.put("targetPage", "SystemMaintenance");
        boolean startResult = ServerAction.getInstance().dispatchStartServer(requestBody);
        LoggerUtil.writeInfoLog("TomcatUpgrader: 服务 {} 启动命令提交完成，返回值: {}。返回值不作为Tomcat升级结果",
                new Object[] { server.getServerName(), Boolean.valueOf(startResult) });
    }

    /**
     * 等待启动命令提交结束，最长60分钟；超时或中断时取消未完成的任务
     */
    private void waitStartCommands(List<FutureTask<Boolean>> startTasks, ExecutorService startExecutor,
                                   String targetId) {
        // Counts a failure for a false result, an exception, a timeout or a cancellation; an
        // interrupt counts one failure and stops the reading. For three tasks where the deadline
        // passes while waiting on the second, the second is cancelled on TimeoutException and the
        // third is cancelled without a wait, giving at least two failures.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(START_COMMAND_DISPATCH_TIMEOUT_MINUTES);
        int failedCount = 0;
        for (FutureTask<Boolean> startTask : startTasks) {
            try {
                long remainingNanos = deadlineNanos - System.nanoTime();
                if (remainingNanos <= 0L) {
                    startTask.cancel(true);
                    failedCount++;
                    continue;
                }
                if (!Boolean.TRUE.equals(startTask.get(remainingNanos, TimeUnit.NANOSECONDS))) {
                    failedCount++;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failedCount++;
                break;
            } catch (ExecutionException | TimeoutException | CancellationException e) {
                startTask.cancel(true);
                failedCount++;
            }
        }
        if (failedCount > 0) {
            String message = failedCount + " 个服务的启动命令未正常提交，请人工确认；不影响Tomcat升级结果";
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + message);
            sendStartCoordinationMessage(targetId, message);
        }
        // Anything still unfinished, for example after an interrupt broke the loop, is cancelled
        // before the pool is stopped.
        for (FutureTask<Boolean> startTask : startTasks) {
            if (!startTask.isDone()) {
                startTask.cancel(true);
            }
        }
        startExecutor.shutdownNow();
    }

    /**
     * 为关/开服创建有界批处理线程池，不复用页面请求线程
     */
    private ExecutorService createLifecycleExecutor(String phase, int taskCount) {
        // Thread count is max(1, min(configured, 50, max(1, taskCount))). With the setting at 80
        // and 12 tasks that gives 12; a setting of 0 or below gives 1; an unparsable setting falls
        // back to 50. The threads are daemons, so they never keep the JVM alive.
        int configuredConcurrency = MAX_LIFECYCLE_CONCURRENCY;
        try {
            configuredConcurrency = Integer.parseInt(MonitorSettingManager.getInstance().getSetting(
                    MonitorSettingManager.MonitorSettingsName.START_BATCH_MAX_NUM, String.valueOf(MAX_LIFECYCLE_CONCURRENCY)));
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 读取批量启停并发数失败，使用默认值 50: " + e.getMessage());
        }
        int concurrency = Math.max(1, Math.min(Math.min(configuredConcurrency, MAX_LIFECYCLE_CONCURRENCY), Math.max(1, taskCount)));
        LoggerUtil.writeInfoLog("TomcatUpgrader: {} 阶段使用 {} 个工作线程处理 {} 个服务",
                new Object[] { phase, Integer.valueOf(concurrency), Integer.valueOf(taskCount) });
        return Executors.newFixedThreadPool(concurrency, runnable -> {
            Thread thread = new Thread(runnable, "tomcat-upgrader-" + phase + "-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * 登记backserver的后台启动，待本轮目标E10启动成功后自动启动
     */
    private void scheduleBackserversAfterE10Started(List<ServerInfo> backservers, List<ServerInfo> e10Servers,
                                                    String targetId) {
        // A backserver whose key is already pending is skipped, so the first registration keeps
        // its E10 list and deadline. The executor is started before the entries are added, but its
        // first check needs dependentStartLock and cannot read the map until this block ends. If
        // starting the executor throws, nothing is added, so no entry can hold the upgrade flag.
        long deadlineMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(DEPENDENT_START_MAX_WAIT_MINUTES);
        List<PendingDependentStart> additions = new ArrayList<>();
        synchronized (dependentStartLock) {
            for (ServerInfo backserver : backservers) {
                String key = dependentStartKey(backserver);
                if (pendingDependentStarts.containsKey(key)) {
                    continue;
                }
                additions.add(new PendingDependentStart(key, backserver, new ArrayList<>(e10Servers), targetId,
                        deadlineMillis));
            }
            if (!additions.isEmpty()) {
                ensureBackgroundStartExecutorLocked();
                for (PendingDependentStart addition : additions) {
                    pendingDependentStarts.put(addition.key, addition);
                }
            }
        }
        int addedCount = additions.size();
        if (addedCount == 0) {
            return;
        }
        String waitMsg = "weaver-intunifyauth-backserver 将每" + DEPENDENT_START_CHECK_INTERVAL_SECONDS
                + "秒检查本轮目标E10状态，检测到启动成功后自动启动，最长等待" + DEPENDENT_START_MAX_WAIT_MINUTES + "分钟";
        LoggerUtil.writeInfoLog("TomcatUpgrader: " + waitMsg);
        sendStartCoordinationMessage(targetId, waitMsg);
    }

    /**
     * 确保后台单线程协调任务在运行；调用方需持有dependentStartLock
     */
    private void ensureBackgroundStartExecutorLocked() {
        // Reuses a live executor. Otherwise it creates one daemon thread and schedules an
        // immediate check; each check reschedules itself, so only one chain of checks runs. If
        // scheduling throws, the field is reset and the new executor stopped before the exception
        // reaches the caller.
        if (dependentStartExecutor != null && !dependentStartExecutor.isShutdown()) {
            return;
        }
        ScheduledExecutorService newExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tomcat-background-start-coordinator");
            thread.setDaemon(true);
            return thread;
        });
        dependentStartExecutor = newExecutor;
        boolean scheduled = false;
        try {
            newExecutor.schedule(this::checkPendingBackgroundStarts, 0L, TimeUnit.SECONDS);
            scheduled = true;
        } finally {
            if (!scheduled) {
                dependentStartExecutor = null;
                newExecutor.shutdownNow();
            }
        }
    }

    /**
     * 后台协调检查目标E10是否启动，启动后提交等待中的backserver启动命令
     */
    private void checkPendingBackgroundStarts() {
        // Snapshots the pending map under the lock, then checks each entry without the lock,
        // because status calls and start submission can take up to the 60-minute dispatch
        // deadline. The time is read once per round. Each round ends by rescheduling itself 60
        // seconds after it finishes, or, when nothing is left, by shutting the executor down and
        // releasing the upgrade flag.
        List<PendingDependentStart> snapshot;
        synchronized (dependentStartLock) {
            snapshot = new ArrayList<>(pendingDependentStarts.values());
        }
        long now = System.currentTimeMillis();
        List<PendingDependentStart> completedDependentStarts = new ArrayList<>();
        for (PendingDependentStart pending : snapshot) {
            try {
                // An entry past its deadline is dropped with a message, whatever the E10 state. An
                // entry registered at time T is therefore checked about once a minute until T plus
                // 60 minutes.
                if (now >= pending.deadlineMillis) {
                    String timeoutMsg = "等待本轮目标E10启动超过" + DEPENDENT_START_MAX_WAIT_MINUTES
                            + "分钟，已停止自动启动 " + pending.backserver.getServerName() + "，请后续手动确认";
                    completedDependentStarts.add(pending);
                    LoggerUtil.writeInfoLog("TomcatUpgrader: " + timeoutMsg);
                    sendStartCoordinationMessage(pending.targetId, timeoutMsg);
                    continue;
                }
                // It is enough for any one of the recorded E10 servers to reach the started
                // status; until then the entry stays for the next round.
                if (!isAnyTargetE10Started(pending.e10Servers)) {
                    continue;
                }
                // If the backserver already reports a started or starting status, no second start
                // is submitted, but the entry still counts as finished.
                if (isServerStartedOrStarting(pending.backserver)) {
                    LoggerUtil.writeInfoLog("TomcatUpgrader: 已检测到本轮目标E10启动成功，但服务 {} 已处于启动中或已启动，跳过重复启动",
                            new Object[] { pending.backserver.getServerName() });
                } else {
                    LoggerUtil.writeInfoLog("TomcatUpgrader: 已检测到本轮目标E10启动成功，开始提交 {} 启动命令",
                            new Object[] { pending.backserver.getServerName() });
                    submitStartMethods(Collections.singletonList(pending.backserver), pending.targetId);
                }
                completedDependentStarts.add(pending);
            } catch (Throwable throwable) {
                // A failure while checking one entry is logged and the entry stays pending, so it
                // is retried each round until its deadline.
                logBackgroundStartFailureSafely(throwable, "检查依赖启动状态失败，将在 " + DEPENDENT_START_CHECK_INTERVAL_SECONDS + " 秒后重试");
            }
        }
        ScheduledExecutorService executorToShutdown = null;
        boolean backgroundStartsFinished = false;
        Throwable rescheduleFailure = null;
        List<PendingDependentStart> abandonedDependentStarts = Collections.emptyList();
        synchronized (dependentStartLock) {
            for (PendingDependentStart pending : completedDependentStarts) {
                // The identity check keeps an entry that was replaced under the same key while
                // this round ran.
                if (pendingDependentStarts.get(pending.key) == pending) {
                    pendingDependentStarts.remove(pending.key);
                }
            }
            // With nothing pending, the executor is detached here and shut down outside the lock.
            // shutdown does not interrupt the check that is currently running.
            if (!hasPendingBackgroundStartsLocked()) {
                executorToShutdown = dependentStartExecutor;
                dependentStartExecutor = null;
                backgroundStartsFinished = true;
            } else if (dependentStartExecutor != null && !dependentStartExecutor.isShutdown()) {
                // If the next check cannot be scheduled, or the executor was already shut down,
                // every remaining entry is abandoned and each target is told. This way a broken
                // chain never keeps holding the upgrade flag.
                try {
                    dependentStartExecutor.schedule(
                            this::checkPendingBackgroundStarts, DEPENDENT_START_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
                } catch (RuntimeException | Error e) {
                    rescheduleFailure = e;
                    abandonedDependentStarts = new ArrayList<>(pendingDependentStarts.values());
                    pendingDependentStarts.clear();
                    executorToShutdown = dependentStartExecutor;
                    dependentStartExecutor = null;
                    backgroundStartsFinished = true;
                }
            } else {
                rescheduleFailure = new IllegalStateException("后台启动调度器已停止");
                abandonedDependentStarts = new ArrayList<>(pendingDependentStarts.values());
                pendingDependentStarts.clear();
                executorToShutdown = dependentStartExecutor;
                dependentStartExecutor = null;
                backgroundStartsFinished = true;
            }
        }
        if (executorToShutdown != null) {
            // Runs outside the lock. Called from within the executor's own task, it only stops
            // further scheduling.
            executorToShutdown.shutdown();
        }
        if (backgroundStartsFinished) {
            releaseUpgradeLockIfIdle("后台启动依赖已结束，Tomcat升级锁已释放");
        }
        if (rescheduleFailure != null) {
            String failureMsg = "backserver 后台依赖检查无法继续调度，已取消自动启动并释放Tomcat升级锁，请手动确认服务状态";
            logBackgroundStartFailureSafely(rescheduleFailure, failureMsg);
            for (PendingDependentStart pending : abandonedDependentStarts) {
                sendStartCoordinationMessage(pending.targetId, failureMsg);
            }
        }
    }

    /**
     * 发送协调消息到页面，发送异常只记录日志
     */
    private void sendStartCoordinationMessage(String targetId, String message) {
        // Catches Throwable so that a websocket failure never ends a coordinator round before it
        // reschedules or releases the flag.
        try {
            SendWsProcessor.getInstance().sendWebsocket(
                    targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + message);
        } catch (Throwable throwable) {
            logBackgroundStartFailureSafely(throwable, "发送后台启动协调消息失败，不影响Tomcat升级流程");
        }
    }

    /**
     * 记录后台异常，日志写入本身的异常不向外抛出
     */
    private void logBackgroundStartFailureSafely(Throwable throwable, String message) {
        // Exceptions go to the error log with their stack trace. Other throwables, such as Errors,
        // have only their class and message written to the info log.
        try {
            if (throwable instanceof Exception) {
                LoggerUtil.writeErrorLog((Exception) throwable, "TomcatUpgrader: " + message + ": {}",
                        new Object[] { throwable.getMessage() });
            } else {
                LoggerUtil.writeInfoLog("TomcatUpgrader: " + message + ": "
                        + throwable.getClass().getName() + ": " + throwable.getMessage());
            }
        } catch (Throwable ignored) {
            // 日志写入异常不能中断首阶段或后台协调状态收敛
        }
    }

    /**
     * Caller must hold dependentStartLock.
     */
    private boolean hasPendingBackgroundStartsLocked() {
        return !pendingDependentStarts.isEmpty();
    }

    /**
     * Only pending deferred starts count. Start or stop calls still listed in the active key sets
     * do not keep the upgrade flag set.
     */
    private boolean hasOutstandingUpgradeWorkLocked() {
        return hasPendingBackgroundStartsLocked();
    }

    /**
     * 启动命令结束后移除其执行键
     */
    private void markStartTaskExecutionFinished(String taskKey) {
        // Removing a key that is absent does nothing, so a second call from the task body and
        // done() has no effect.
        synchronized (dependentStartLock) {
            activeStartServerKeys.remove(taskKey);
        }
    }

    /**
     * 首阶段和后台协调均结束时释放Tomcat升级锁。
     */
    private void releaseUpgradeLockIfIdle(String successLog) {
        // Clears the flag only when no foreground upgrade is running on this instance, nothing is
        // pending and the flag is still set. It logs only when this call was the one that cleared
        // it.
        boolean released = false;
        synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
            synchronized (dependentStartLock) {
                if (!foregroundUpgradeRunning && !hasOutstandingUpgradeWorkLocked() && TOMCAT_UPGRADE_RUNNING.get()) {
                    TOMCAT_UPGRADE_RUNNING.set(false);
                    released = true;
                }
            }
        }
        if (released) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: " + successLog);
        }
    }

    private boolean isAnyTargetE10Started(List<ServerInfo> e10Servers) {
        // Queries each server's current status and returns true on the first whose status equals
        // 6. A null status counts as not started.
        for (ServerInfo e10Server : e10Servers) {
            ServerInfo current = ServerAction.getInstance().getStatus(e10Server.getId());
            if (current != null && Objects.equals(current.getServerstatus(), 6)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按服务当前状态判断是否已启动或启动中
     */
    private boolean isServerStartedOrStarting(ServerInfo serverInfo) {
        // Statuses 6, 3 and 5 count as started or starting here. Any other status, including a
        // null one, lets a new start be submitted.
        ServerInfo current = ServerAction.getInstance().getStatus(serverInfo.getId());
        if (current == null) {
            return false;
        }
        return Objects.equals(current.getServerstatus(), 6) || Objects.equals(current.getServerstatus(), 3) || Objects.equals(current.getServerstatus(), 5);
    }

    private String dependentStartKey(ServerInfo serverInfo) {
        // Uses the server id when it is not blank. Otherwise it builds "ip:name", with empty
        // strings for null parts and "unknown" for a null server or machine. A null server gives
        // "unknown:unknown"; a server with a blank id, machine ip <ip> and name E10 gives
        // "<ip>:E10".
        if (serverInfo != null && StrUtil.isNotBlank(serverInfo.getId())) {
            return serverInfo.getId();
        }
        String ip = (serverInfo == null || serverInfo.getMachineInfo() == null) ? "unknown" : StrUtil.nullToEmpty(serverInfo.getMachineInfo().getIp());
        String name = (serverInfo == null) ? "unknown" : StrUtil.nullToEmpty(serverInfo.getServerName());
        return ip + ":" + name;
    }

    private boolean isE10Server(ServerInfo serverInfo) {
        // Exact name match ignoring case: E10 qualifies, E10-service does not.
        return serverInfo != null && "E10".equalsIgnoreCase(StrUtil.nullToEmpty(serverInfo.getServerName()));
    }

    /**
     * Both the plain name and the -service form count, ignoring case.
     */
    private boolean isIntunifyAuthBackserver(ServerInfo serverInfo) {
        if (serverInfo == null) {
            return false;
        }
        String serverName = StrUtil.nullToEmpty(serverInfo.getServerName());
        return "weaver-intunifyauth-backserver".equalsIgnoreCase(serverName)
                || "weaver-intunifyauth-backserver-service".equalsIgnoreCase(serverName);
    }

    /**
     * 本地 Linux Tomcat 升级主流程。
     *
     * <p>处理顺序：解压升级包 -> 校验目录和配置文件 -> 暂存原 Tomcat 配置文件 ->
     * 备份需要替换的 Tomcat 目录 -> 替换目录 -> 迁移原配置 -> 赋权 -> 校验新目录。</p>
     *
     * <p>升级过程中会通过 WebSocket 持续上报进度。任何阶段失败都会进入统一回滚逻辑。</p>
     *
     * @param tomcatFile Tomcat 升级包完整路径
     * @param targetId 业务实例 ID，用于 WebSocket 实时日志
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param installPath 原 Tomcat 安装目录
     * @param parentPath 安装目录的上级目录
     * @param dirName 服务目录名称
     * @param ip 服务所在 IP
     */
    private void handleLocalLinuxUpgrade(String tomcatFile, String targetId, String backupTimestamp,
                                         String logPrefix, String installPath, String parentPath,
                                         String dirName, String ip) {
        // The install path is checked before anything else, so a missing path fails without the
        // work directory ever being created.
        if (!FileUtil.exist(installPath)) {
            throw new BaseException("500", logPrefix + "安装路径不存在: " + installPath);
        }

        // For parent /opt/e10, timestamp <ts> and dirName tomcat, this is
        // /opt/e10/tomcat-update-linux-<ts>/tomcat. It holds the unpacked package and the config
        // snapshot, and is always removed in finally.
        String workDir = parentPath + File.separator
                + "tomcat-update-linux-" + backupTimestamp + File.separator + dirName;
        // Stays null until the backup has moved the directories, and rollback does nothing while
        // it is null. Partial moves made during the backup itself are handled inside
        // backupLinuxTomcatDirs.
        File backupDir = null;

        try {
            // 1. 解压新的 Tomcat 升级包
            File tomcatSourceDir = extractLinuxTomcatPackage(tomcatFile, workDir, logPrefix, targetId);

            // 2. 原 Tomcat 安装目录
            File installDir = new File(installPath);

            // 3. 校验升级包和原 Tomcat 的目录结构完整性
            validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
            // work is optional in both trees here. The final check after replacement requires it,
            // because replacement always creates it.
            validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
            // 4. 暂存原 Tomcat 的关键配置文件，后续需要迁移到新版本
            validateLinuxTomcatConfigFiles(tomcatSourceDir, installDir, logPrefix);
            // The snapshot lives inside workDir, which is deleted in finally, so it only serves
            // the migration step of this call. The copy of the old files that outlasts this call
            // is the backup.
            File configSnapshotDir = snapshotLinuxTomcatConfig(installDir, new File(workDir), logPrefix);

            // 5. 备份原 Tomcat 目录，为后续失败回滚做准备
            LoggerUtil.writeInfoLog(logPrefix + "正在备份Tomcat目录，时间戳: " + backupTimestamp);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                    + "正在备份服务 " + dirName + " ip " + ip);
            // From here until replacement finishes, the install directory lacks the four
            // directories, so any failure in between must be undone by rollback.
            backupDir = backupLinuxTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);

            // 6. 替换新版 Tomcat 目录
            replaceLinuxTomcatDirs(tomcatSourceDir, installDir, logPrefix, targetId);
            // 7. 迁移前版本配置文件
            migrateLinuxTomcatConfig(installDir, configSnapshotDir, logPrefix);
            // 8. 修正相关目录权限
            grantLinuxTomcatPermissions(installDir, logPrefix, targetId, dirName, ip);
            // 9. 最终校验新目录是否完整
            validateTomcatReplaceDirectories(installDir, logPrefix + "升级后 Tomcat");
            LoggerUtil.writeInfoLog(logPrefix + "本地Tomcat升级完成");
        } catch (Exception e) {
            // 任一阶段失败，统一回滚
            rollbackLinuxTomcatUpgrade(installPath, backupDir, logPrefix, targetId, e);
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            throw new BaseException("500", e.getMessage(), e);
        } finally {
            cleanLinuxUpgradeWorkDir(workDir, logPrefix);
        }
    }

    /**
     * 校验待替换的 Tomcat 基础目录是否完整，要求 work 目录必须存在。
     *
     * @param tomcatDir 待校验 Tomcat 根目录
     * @param description 日志/错误描述，用于定位是升级包还是原目录
     */
    private void validateTomcatReplaceDirectories(File tomcatDir, String description) {
        // Strict form used after replacement: work must be present too.
        validateTomcatReplaceDirectories(tomcatDir, description, true);
    }

    /**
     * 校验待替换的 Tomcat 基础目录是否完整，并允许调用方指定 work 目录是否必须存在。
     *
     * @param tomcatDir 待校验 Tomcat 根目录
     * @param description 日志/错误描述
     * @param requireWork 是否要求必须存在 work 目录
     */
    private void validateTomcatReplaceDirectories(File tomcatDir, String description, boolean requireWork) {
        // The missing-work test uses NOFOLLOW_LINKS, so a dangling symlink named work counts as
        // present and then fails the isDirectory check. isDirectory follows links, so a symlink to
        // a real directory passes for any entry.
        if (tomcatDir == null || !tomcatDir.isDirectory()) {
            throw new BaseException("500", description + "目录不存在");
        }
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File dir = new File(tomcatDir, dirName);
            if (!requireWork && "work".equals(dirName) && !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // 不要求 work 目录时允许其缺失，替换流程会显式创建空 work 目录。
                continue;
            }
            if (!dir.isDirectory()) {
                throw new BaseException("500", description + "缺少目录: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * 校验老版本 Linux Tomcat 的 catalina.sh、server.xml 以及升级包内的 server.xml 是否存在。
     *
     * @param tomcatSourceDir 新版 Tomcat 升级包目录
     * @param installDir 老版本 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     */
    private void validateLinuxTomcatConfigFiles(File tomcatSourceDir, File installDir, String logPrefix) {
        // Checks the old catalina.sh and server.xml, which get migrated, and the package's
        // server.xml, which receives the migration. The package's catalina.sh is not checked
        // because the old one overwrites it.
        File oldCatalina = new File(installDir, "bin" + File.separator + "catalina.sh");
        File oldServerXml = new File(installDir, "conf" + File.separator + "server.xml");
        File newServerXml = new File(tomcatSourceDir, "conf" + File.separator + "server.xml");
        if (!oldCatalina.isFile()) {
            throw new BaseException("500", logPrefix + "原 catalina.sh 不存在: " + oldCatalina.getAbsolutePath());
        }
        if (!oldServerXml.isFile()) {
            throw new BaseException("500", logPrefix + "原 server.xml 不存在: " + oldServerXml.getAbsolutePath());
        }
        if (!newServerXml.isFile()) {
            throw new BaseException("500", logPrefix + "升级包 server.xml 不存在: " + newServerXml.getAbsolutePath());
        }
    }

    /**
     * 在替换 Tomcat 目录之前暂存原配置文件。
     *
     * <p>当前只暂存 bin/catalina.sh 和 conf/server.xml；快照建在 workDir 下。</p>
     *
     * @param installDir 老版本 Tomcat 安装目录
     * @param workDir 本次升级临时工作目录
     * @param logPrefix 日志上下文前缀
     * @return 配置文件快照目录
     */
    private File snapshotLinuxTomcatConfig(File installDir, File workDir, String logPrefix) {
        // Copies rather than moves, so the install directory is unchanged. COPY_ATTRIBUTES keeps
        // what the platform supports, such as the last-modified time, and REPLACE_EXISTING lets a
        // leftover snapshot be overwritten.
        File snapshotDir = new File(workDir, "original-config");
        File snapshotBinDir = new File(snapshotDir, "bin");
        File snapshotConfDir = new File(snapshotDir, "conf");
        try {
            FileUtil.mkdir(snapshotBinDir);
            FileUtil.mkdir(snapshotConfDir);
            Files.copy(new File(installDir, "bin" + File.separator + "catalina.sh").toPath(),
                    new File(snapshotBinDir, "catalina.sh").toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            Files.copy(new File(installDir, "conf" + File.separator + "server.xml").toPath(),
                    new File(snapshotConfDir, "server.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            return snapshotDir;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "暂存原 Tomcat 配置失败: " + e.getMessage(), e);
        }
    }

    /**
     * 备份 Linux Tomcat 中本次升级会被替换的目录。
     *
     * <p>备份目录结构为 parentDir/tomcat-update-bak/{timestamp}/{installDirName}。
     * 备份使用 move 语义。</p>
     *
     * <p>移动过程中失败会尽量把已移动的 Tomcat 子目录恢复。</p>
     *
     * @param installPath 原 Tomcat 安装目录
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @return 备份目录
     */
    private File backupLinuxTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        // The backup path must not exist yet, so a rerun with the same timestamp and directory
        // name fails instead of mixing two backups. Every exception, including the BaseExceptions
        // thrown inside this block, is caught below; partial moves are then undone and the message
        // is rewrapped with the restore outcome.
        File installDir = new File(installPath);
        validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
        String parentPath = FileUtil.getParent(installPath, 1);
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, installDir.getName());
        List<String> movedDirs = new ArrayList<>();
        try {
            if (backupDir.exists()) {
                throw new BaseException("500", logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
            }
            FileUtil.mkdir(backupDir);
            for (String dirName : TOMCAT_REPLACE_DIRS) {
                File source = new File(installDir, dirName);
                // A missing work directory is skipped and so is also absent from the backup;
                // restore later keeps it absent.
                if (!pathExistsWithoutFollowingLinks(source)) {
                    if ("work".equals(dirName)) {
                        LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
                        continue;
                    }
                    throw new BaseException("500", logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
                }
                File target = new File(backupDir, dirName);
                moveTomcatEntry(source, target);
                movedDirs.add(dirName);
                // Confirms the moved entry exists at its new place, without following links,
                // before counting it as backed up.
                if (!pathExistsWithoutFollowingLinks(target)) {
                    throw new BaseException("500", logPrefix + "备份目录失败: " + dirName);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Linux Tomcat目录移动备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (Exception e) {
            String restoreError = restorePartiallyMovedLinuxBackup(installDir, backupDir, movedDirs, logPrefix);
            String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage() + restoreError;
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg, e);
        }
    }

    /**
     * 备份过程中发现中间失败时，主动把已经移动到备份目录的 Tomcat 子目录恢复回原目录。
     *
     * @param installDir 原 Tomcat 安装目录
     * @param backupDir 本次备份目录
     * @param movedDirs 已移动完成的 Tomcat 子目录名称
     * @param logPrefix 日志上下文前缀
     * @return 追加到失败消息中的恢复结果说明
     */
    private String restorePartiallyMovedLinuxBackup(File installDir, File backupDir,
                                                    List<String> movedDirs, String logPrefix) {
        // Undoes the moves in reverse order, first deleting anything that has since appeared at
        // the original location. It stops at the first failure, which leaves the earlier entries
        // in the backup, and returns text for the error message. If bin, conf and work were moved
        // and lib then failed, it restores work, conf and bin in that order.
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
                LoggerUtil.writeErrorLog(restoreException, logPrefix + "备份失败后恢复原目录失败: {}", dirName);
                return "；备份失败后的原目录恢复失败: " + dirName + ", " + restoreException.getMessage();
            }
        }
        return movedDirs.isEmpty() ? "" : "；已恢复备份过程中移动的原目录";
    }

    /**
     * 使用升级包中的 Tomcat 目录替换原安装目录中的对应目录。
     *
     * @param tomcatSourceDir 升级解压后的 tomcat 目录
     * @param installDir 原 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     */
    private void replaceLinuxTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        // Each target is deleted first; after the move-based backup it is normally already gone.
        // work is always created empty, and the package's own work directory is never used. A
        // failure is logged with its cause and rethrown with the directory name only.
        validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            try {
                deleteTomcatEntry(target);
                if (pathExistsWithoutFollowingLinks(target)) {
                    throw new BaseException("500", logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
                }
                if ("work".equals(dirName)) {
                    // createDirectory fails if the path has reappeared, instead of silently
                    // reusing it.
                    java.nio.file.Files.createDirectory(target.toPath());
                    LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
                } else {
                    moveTomcatEntry(source, target);
                }
                if (!target.isDirectory()) {
                    throw new BaseException("500", logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
                }
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg);
            }
        }
    }

    /**
     * 将升级前 Tomcat 的 catalina.sh 和 server.xml 配置迁移到新版本目录。
     *
     * @param installDir 新版 Tomcat 安装目录
     * @param configSnapshotDir 老版本 Tomcat 配置快照目录
     * @param logPrefix 日志上下文前缀
     */
    private void migrateLinuxTomcatConfig(File installDir, File configSnapshotDir, String logPrefix) {
        // Runs after replacement, so newBinDir is the package's bin. The old catalina.sh
        // overwrites the new one and is then edited in place by
        // TomcatScriptUpdater.updateCatalinaScript. server.xml is not copied; the old snapshot and
        // the new file are both passed to updateServerScript.
        File oldCatalina = new File(configSnapshotDir, "bin" + File.separator + "catalina.sh");
        File newBinDir = new File(installDir, "bin");
        FileUtil.copy(oldCatalina, newBinDir, true);
        TomcatScriptUpdater.updateCatalinaScript(new File(newBinDir, "catalina.sh").getAbsolutePath());
        LoggerUtil.writeInfoLog(logPrefix + "更新 catalina.sh 脚本成功");

        File oldServerXml = new File(configSnapshotDir, "conf" + File.separator + "server.xml");

        File newServerXml = new File(installDir, "conf" + File.separator + "server.xml");
        TomcatScriptUpdater.updateServerScript(oldServerXml.getAbsolutePath(), newServerXml.getAbsolutePath());
        LoggerUtil.writeInfoLog(logPrefix + "更新 server.xml 配置文件成功");
    }

    /**
     * 移动 Tomcat 根目录下的单个子目录。
     *
     * <p>优先使用原子移动，不支持时退回普通移动。目标父目录会自动创建。</p>
     *
     * @param source 源目录
     * @param target 目标目录
     * @throws IOException 目录不存在、目标已存在或移动失败时抛出
     */
    private void moveTomcatEntry(File source, File target) throws IOException {
        // Refusing an existing target keeps a move from landing inside or on top of a directory.
        // If the filesystem cannot move atomically, a plain move is tried instead. That move can
        // still fail for a non-empty directory that would have to be copied between file stores,
        // and the IOException then propagates.
        if (!pathExistsWithoutFollowingLinks(source)) {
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
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source.toPath(), target.toPath());
        }
    }

    private boolean pathExistsWithoutFollowingLinks(File file) {
        // A symlink counts as existing even when its target does not; null returns false.
        return file != null && Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * 递归删除文件或目录，不跟随符号链接。
     */
    private void deleteTomcatEntry(File file) throws IOException {
        // walkFileTree does not follow links here, so a symlink, whether it is the entry itself or
        // inside it, is deleted as a link and its target is untouched. postVisitDirectory rethrows
        // traversal errors, so a directory is never deleted after one of its children failed.
        if (!pathExistsWithoutFollowingLinks(file)) {
            return;
        }
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * 解压 Linux Tomcat 升级包到隔离工作目录。
     *
     * <p>先清理旧工作目录，再通过 {@code execWindowsDirectCommandChecked} 执行
     * {@code tar -zxf} 解压包文件，避免旧文件残留影响本次解压结果。</p>
     *
     * @param tomcatFile Tomcat 升级包路径
     * @param workDir 本次升级解压隔离工作目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 实时日志
     * @return 解压后的新版 Tomcat 目录
     */
    private File extractLinuxTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        // The archive must contain a top-level tomcat directory; an archive whose root has another
        // name fails with "tomcat directory missing". Deleting the work directory first means
        // leftovers from an earlier run cannot satisfy that check.
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");
        try {
            deleteTomcatEntry(workDirFile);
            FileUtil.mkdir(packageRoot);

            LoggerUtil.writeInfoLog(logPrefix + "执行解压命令: tar -zxf {} -C {}", tomcatFile, packageRoot.getAbsolutePath());
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在解压 Tomcat 升级包");

            execWindowsDirectCommandChecked(packageRoot,
                    "tar", "-zxf", tomcatFile, "-C", packageRoot.getAbsolutePath());
            File tomcatSourceDir = new File(packageRoot, "tomcat");
            if (!tomcatSourceDir.isDirectory()) {
                throw new BaseException("500", logPrefix + "解压后的 tomcat 目录不存在: " + tomcatSourceDir.getAbsolutePath());
            }
            return tomcatSourceDir;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "解压 Linux Tomcat 包失败: " + e.getMessage(), e);
        }
    }

    /**
     * 以复制方式备份 Windows Tomcat 中本次升级会被替换的目录。
     *
     * <p>备份目录结构为 parentDir/tomcat-update-bak/{timestamp}/{installDirName}。</p>
     *
     * @param installPath 原 Tomcat 安装目录
     * @param backupTimestamp 备份目录时间戳
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @return 备份目录
     */
    private File backupWindowsTomcatDirs(String installPath, String backupTimestamp, String logPrefix, String targetId) {
        // Copies instead of moving, so the install directory stays complete until replacement
        // starts. A BaseException, such as an existing backup path or a missing required
        // directory, passes through unchanged. Other exceptions are logged, sent to the page and
        // wrapped.
        File installDir = new File(installPath);
        validateTomcatReplaceDirectories(installDir, logPrefix + "原 Tomcat", false);
        String parentPath = FileUtil.getParent(installPath, 1);
        File backupTimestampDir = new File(parentPath + File.separator + "tomcat-update-bak", backupTimestamp);
        File backupDir = new File(backupTimestampDir, installDir.getName());
        try {
            if (backupDir.exists()) {
                throw new BaseException("500", logPrefix + "备份目录已存在: " + backupDir.getAbsolutePath());
            }
            FileUtil.mkdir(backupDir);
            for (String dirName : TOMCAT_REPLACE_DIRS) {
                File source = new File(installDir, dirName);
                if (!source.isDirectory()) {
                    if ("work".equals(dirName)) {
                        LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 不存在 work 目录，按空运行目录兼容处理");
                        continue;
                    }
                    throw new BaseException("500", logPrefix + "原 Tomcat 缺少目录: " + source.getAbsolutePath());
                }
                // Copies source into backupDir, producing backupDir/<dirName> with file attributes
                // kept.
                copyTomcatDirWithAttributes(source, backupDir);
                if (!new File(backupDir, dirName).isDirectory()) {
                    throw new BaseException("500", logPrefix + "备份目录失败: " + dirName);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "Windows Tomcat目录备份完成: " + backupDir.getAbsolutePath());
            return backupDir;
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = logPrefix + "Tomcat目录备份失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg, e);
        }
    }

    /**
     * 使用升级包中的 Tomcat 目录以复制方式替换 Windows 原安装目录中的对应目录。
     *
     * @param tomcatSourceDir 升级解压后的 tomcat 目录
     * @param installDir 原 Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     */
    private void replaceWindowsTomcatDirs(File tomcatSourceDir, File installDir, String logPrefix, String targetId) {
        // Same flow as the Linux replacement, but by copying: FileUtil.copy(source, installDir,
        // true) places source inside installDir as installDir/<dirName>. work is always recreated
        // empty.
        validateTomcatReplaceDirectories(tomcatSourceDir, logPrefix + "升级包", false);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File source = new File(tomcatSourceDir, dirName);
            File target = new File(installDir, dirName);
            try {
                FileUtil.del(target);
                if (target.exists()) {
                    throw new BaseException("500", logPrefix + "无法删除原 Tomcat 目录: " + target.getAbsolutePath());
                }
                if ("work".equals(dirName)) {
                    FileUtil.mkdir(target);
                    LoggerUtil.writeInfoLog(logPrefix + "已创建空 work 目录，避免沿用旧 Tomcat 运行产物");
                } else {
                    FileUtil.copy(source, installDir, true);
                }
                if (!target.isDirectory()) {
                    throw new BaseException("500", logPrefix + "替换 Tomcat 目录后校验失败: " + dirName);
                }
                LoggerUtil.writeInfoLog(logPrefix + "替换 Tomcat 目录完成: " + dirName);
            } catch (Exception e) {
                String errorMsg = logPrefix + "替换 Tomcat 目录失败: " + dirName + ", " + e.getMessage();
                LoggerUtil.writeErrorLog(e, errorMsg);
                SendWsProcessor.getInstance().sendWebsocket(targetId,
                        DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
                throw new BaseException("500", errorMsg, e);
            }
        }
    }

    /**
     * 对替换后的 Tomcat 目录逐个执行 chmod -R 755。
     *
     * @param installDir Tomcat 安装目录
     * @param logPrefix 日志上下文前缀
     * @param targetId 业务实例 ID，用于 WebSocket 进度
     * @param dirName 服务目录名称
     * @param ip 服务所在 IP
     */
    private void grantLinuxTomcatPermissions(File installDir, String logPrefix, String targetId, String dirName,
                                             String ip) {
        // Runs chmod -R 755 on each of the four directories, from the install directory. A
        // non-zero exit throws, and handleLocalLinuxUpgrade then rolls back even though
        // replacement had finished.
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ")
                        + "正在给替换后的Tomcat目录赋权 " + dirName + " ip " + ip);
        for (String replaceDir : TOMCAT_REPLACE_DIRS) {
            File replaceDirectory = new File(installDir, replaceDir);
            LoggerUtil.writeInfoLog(logPrefix + "执行赋权，命令: chmod -R 755 {}", replaceDirectory.getAbsolutePath());
            execWindowsDirectCommandChecked(installDir, "chmod", "-R", "755", replaceDirectory.getAbsolutePath());
        }
    }

    private void rollbackLinuxTomcatUpgrade(String installPath, File backupDir, String logPrefix, String targetId, Exception upgradeException) {
        // backupDir is null whenever the backup step did not complete. That step attempts to undo
        // its own partial moves, so there is nothing here to restore from.
        if (backupDir == null || !backupDir.isDirectory()) {
            return;
        }
        String rollbackMsg = logPrefix + "升级失败，开始按四目录备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + rollbackMsg);
        try {
            // Restore moves the backup entries back, so after a successful rollback the backup
            // directory no longer holds them.
            restoreLinuxTomcatDirs(installPath, backupDir, logPrefix);
            String successMsg = logPrefix + "回滚完成";
            LoggerUtil.writeInfoLog(successMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + successMsg);
        } catch (Exception rollbackException) {
            String errorMsg = logPrefix + "回滚失败: " + rollbackException.getMessage();
            LoggerUtil.writeErrorLog(rollbackException, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", upgradeException.getMessage() + "；" + errorMsg);
        }
    }

    /**
     * Deletes this server's work directory, then deletes its tomcat-update-linux-<ts> parent only
     * if it is empty. Servers that share a timestamp therefore leave the parent in place until the
     * last one is cleaned. Errors are only logged.
     */
    private void cleanLinuxUpgradeWorkDir(String workDir, String logPrefix) {
        try {
            File workDirFile = new File(workDir);
            File workRoot = workDirFile.getParentFile();
            deleteTomcatEntry(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Linux Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Linux Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * Transaction for one local Windows service: stop it, back up, unpack, replace, fix the port
     * and service.bat, update or register the service, then start it. Any failure rolls back both
     * the files and the service.
     */
    private void handleLocalWindowsUpgrade(String tomcatFile, String targetId, ServerInfo serverInfo,
                                           String backupTimestamp, String logPrefix, String installPath,
                                           String parentPath, String dirName) {
        SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "开始执行 Windows Tomcat 升级 " + dirName);
        if (!FileUtil.exist(installPath)) {
            String errorMsg = logPrefix + "安装路径不存在: " + installPath;
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // Name resolution and the registry snapshot run before the try block, so a failure here
        // leaves the service running and nothing changed.
        String serviceName = resolveWindowsServiceName(serverInfo, installPath, logPrefix);
        boolean serviceExisted = windowsServiceExists(serviceName, installPath);
        WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot = serviceExisted
                ? readWindowsServiceRegistrySnapshot(serviceName, installPath)
                : WindowsServiceJavaRegistrySnapshot.empty();
        String workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp + File.separator + dirName;
        File backupDir = null;
        boolean serviceCreatedByCurrentUpgrade = false;
        try {
            stopWindowsService(serviceName, installPath, logPrefix);
            // Every soffice.exe on the machine is killed, then open handles under the install path
            // are released. Both steps are best effort, and their failures do not stop the
            // upgrade.
            terminateSofficeProcesses(installPath, logPrefix);
            try {
                boolean released = WindowsHandleUtil.forceReleaseDirectory(installPath);
                LoggerUtil.writeInfoLog(logPrefix + "Handle 释放占用结果: " + released);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, logPrefix + "调用 Handle 工具释放句柄异常: {}", new Object[]{e.getMessage()});
            }
            // From here on backupDir is set, which lets rollback restore the directories and the
            // old service configuration.
            backupDir = backupWindowsTomcatDirs(installPath, backupTimestamp, logPrefix, targetId);
            File packageRoot = extractWindowsTomcatPackage(tomcatFile, workDir, logPrefix, targetId);
            File tomcatSourceDir = resolveWindowsTomcatSource(packageRoot, workDir, logPrefix, targetId);
            replaceWindowsTomcatDirs(tomcatSourceDir, new File(installPath), logPrefix, targetId);
            // The port comes from the backed-up server.xml when a Connector with URIEncoding has a
            // port in 20000–65535, and otherwise from the recorded server port.
            // replaceWindowsServerXmlPort fails if neither source gives a valid port.
            String port = readWindowsServerPort(new File(backupDir, "conf"));
            if (StrUtil.isBlank(port)) {
                port = StrUtil.emptyToDefault(serverInfo.getServerport(), "");
            }
            replaceWindowsServerXmlPort(new File(installPath, "conf" + File.separator + "server.xml"), port, logPrefix);
            updateWindowsServiceBat(new File(installPath), new File(backupDir, "bin"),
                    originalRegistrySnapshot.toServiceConfig(), logPrefix, targetId);
            // True only when this call registered a new service and verified its path; rollback
            // deletes the service only in that case.
            serviceCreatedByCurrentUpgrade = ensureWindowsServiceRegistered(serviceName, installPath, serviceExisted, logPrefix, targetId);
            startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
        } catch (Exception e) {
            rollbackWindowsTomcatUpgrade(installPath, backupDir, serviceName, serviceExisted,
                    serviceCreatedByCurrentUpgrade, originalRegistrySnapshot, logPrefix, targetId, e);
            if (e instanceof BaseException) {
                throw (BaseException) e;
            }
            throw new BaseException("500", e.getMessage(), e);
        } finally {
            cleanWindowsUpgradeWorkDir(workDir, logPrefix);
        }
    }

    /**
     * Candidates are tried in order, and the first existing service whose binary lies under
     * installPath wins. Existing services with another path are skipped. If any skipped one is not
     * a default TomcatN name, the upgrade is refused rather than guessed. When no candidate
     * exists, the first candidate is used.
     */
    private String resolveWindowsServiceName(ServerInfo serverInfo, String installPath, String logPrefix) {
        List<String> candidates = buildWindowsServiceNameCandidates(serverInfo, installPath);
        List<String> mismatchedNamedServices = new ArrayList<String>();
        for (String candidate : candidates) {
            if (windowsServiceExists(candidate, installPath)) {
                if (!windowsServiceBinaryPathMatches(candidate, installPath)) {
                    LoggerUtil.writeInfoLog(logPrefix + "跳过 Windows 服务名，服务路径不匹配: " + candidate);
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
            throw new BaseException("500", logPrefix + "发现同名 Windows 服务但安装路径不匹配，拒绝修改: "
                    + String.join(", ", mismatchedNamedServices));
        }
        String fallback = candidates.isEmpty()
                ? "weaver_" + normalizeWindowsServerName(serverInfo.getServerName())
                : candidates.get(0);
        LoggerUtil.writeInfoLog(logPrefix + "未查询到已有 Windows 服务，使用服务名: " + fallback);
        return fallback;
    }

    /**
     * For a server and directory both named E10, the result is [weaver_E10, weaver_e10, Tomcat10,
     * Tomcat9, Tomcat8]. The mapped, normalized and raw forms collapse where they are equal, and
     * the default names come last.
     */
    private List<String> buildWindowsServiceNameCandidates(ServerInfo serverInfo, String installPath) {
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        String serverName = serverInfo == null ? "" : serverInfo.getServerName();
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

    private void addWindowsServiceNameCandidate(Set<String> candidates, String serviceName) {
        // Drops blank names and names ending in "_", which is what "weaver_" plus an empty name
        // produces.
        if (StrUtil.isNotBlank(serviceName) && !serviceName.endsWith("_")) {
            candidates.add(serviceName);
        }
    }

    private String mapKnownWindowsServiceName(String name) {
        // Maps known names, with or without -service and in any case, to fixed service names.
        // Anything else yields an empty string, which the caller discards.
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

    private String normalizeWindowsServerName(String name) {
        // " Weaver-SecondEv-service" becomes "weaver-secondev": it is trimmed, the -service suffix
        // is removed ignoring case, and the rest is lowercased.
        String normalized = StrUtil.emptyToDefault(name, "").trim();
        if (StrUtil.endWithIgnoreCase(normalized, "-service")) {
            normalized = normalized.substring(0, normalized.length() - "-service".length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private boolean isDefaultTomcatServiceName(String serviceName) {
        // Matches Tomcat followed only by digits, ignoring case, such as Tomcat9.
        return StrUtil.emptyToDefault(serviceName, "").matches("(?i)tomcat\\d+");
    }

    private boolean windowsServiceBinaryPathMatches(String serviceName, String installPath) {
        // If sc qc fails, this throws rather than returning false.
        List<String> outputLines = execWindowsDirectCommandChecked(new File(installPath), "sc.exe", "qc", serviceName);
        return windowsServiceBinaryPathMatches(outputLines, installPath);
    }

    static boolean windowsServiceBinaryPathMatches(List<String> outputLines, String installPath) {
        // Takes the executable from the sc qc output and compares everything before its last \bin\
        // with the install path. Both sides are lowercased, with quotes removed, slashes turned
        // into backslashes and trailing backslashes trimmed. "D:\app\E10\bin\svc.exe" //RS//svc
        // matches D:/app/E10/, and an executable with no bin segment never matches.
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

    static boolean windowsServiceExecutablePathMatches(List<String> outputLines, String expectedExecutablePath) {
        // The whole executable path must be equal after normalisation, and the actual value must
        // not be blank.
        String actualExecutable = normalizeWindowsPathForCompare(extractWindowsServiceExecutablePath(outputLines));
        String expectedExecutable = normalizeWindowsPathForCompare(expectedExecutablePath);
        return StrUtil.isNotBlank(actualExecutable) && actualExecutable.equals(expectedExecutable);
    }

    /**
     * Reads the first BINARY_PATH_NAME line. A quoted path yields the text inside the quotes. An
     * unquoted path is cut after the first .exe, so C:\Program Files\t\bin\t.exe //RS//t keeps its
     * space; with no .exe it is cut at the first space. If there is no such line, the result is an
     * empty string.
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

    private static String trimTrailingWindowsSeparators(String value) {
        // Keeps at least three characters, so a drive root like c:\ keeps its backslash, while
        // d:\app\\ becomes d:\app.
        String normalized = StrUtil.emptyToDefault(value, "");
        while (normalized.endsWith("\\") && normalized.length() > 3) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String normalizeWindowsPathForCompare(String value) {
        return StrUtil.emptyToDefault(value, "")
                .trim()
                .replace("\"", "")
                .replace('/', '\\')
                .toLowerCase(Locale.ROOT);
    }

    private boolean windowsServiceExists(String serviceName, String workDir) {
        return windowsServiceExists(serviceName, workDir, TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
    }

    /**
     * Exit 0 means the service exists, and 1060, either as the exit code or in the output, means
     * it does not. Any other result throws, so a failed query is never mistaken for absence.
     */
    private boolean windowsServiceExists(String serviceName, String workDir, long timeoutMillis) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(
                new File(workDir), timeoutMillis, "sc.exe", "query", serviceName);
        if (result.exitCode == 0) {
            return true;
        }
        if (isWindowsServiceNotFound(result.exitCode, result.outputLines)) {
            return false;
        }
        throw new BaseException("500", "查询 Windows 服务失败，exit=" + result.exitCode
                + "，service=" + serviceName + "，输出: " + String.join(" | ", result.outputLines));
    }

    static boolean isWindowsServiceNotFound(int exitCode, List<String> outputLines) {
        // The pattern requires that no other digit touches 1060, so a line such as "FAILED 1060:"
        // matches while one containing 10601 does not.
        if (exitCode == 1060) {
            return true;
        }
        if (outputLines == null) {
            return false;
        }
        for (String line : outputLines) {
            if (StrUtil.emptyToDefault(line, "").matches(".*(?<!\\d)1060(?!\\d).*$")) {
                return true;
            }
        }
        return false;
    }

    private void stopWindowsService(String serviceName, String workDir, String logPrefix) {
        // Handles each state before stopping: an absent service or state 1 returns at once; state
        // 3 waits for the stop in progress; state 2 first waits for the start to finish and
        // returns if it ended stopped. Only then is sc stop sent, and every step shares the
        // 30-minute deadline. Failures are rethrown as one BaseException carrying only the
        // message.
        long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES);
        try {
            if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务不存在，跳过停止: " + serviceName);
                return;
            }
            List<String> queryResult = execWindowsDirectCommandCheckedWithTimeout(new File(workDir),
                    serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (isWindowsServiceStopped(queryResult)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已处于停止状态: " + serviceName);
                return;
            }
            int serviceState = parseWindowsServiceState(queryResult);
            if (serviceState == 3) {
                waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                return;
            }
            if (serviceState == 2) {
                queryResult = waitWindowsServiceLeavesState(serviceName, new File(workDir), logPrefix,
                        deadlineNanos, 2, "START_PENDING");
                if (isWindowsServiceStopped(queryResult)) {
                    return;
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "停止 Windows 服务: " + serviceName);
            File workDirFile = new File(workDir);
            // 停止命令的超时取 30 分钟总预算的剩余时间
            execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                    requireRemainingTimeoutMillis(deadlineNanos,
                            logPrefix + "停止 Windows 服务超过阶段时限: " + serviceName),
                    "sc.exe", "stop", serviceName);
            waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
        } catch (Exception e) {
            String errorMsg = logPrefix + "停止 Windows 服务失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Query errors are logged and retried. sleepQuietly restores an interrupt, so an interrupted
     * sleep ends the loop at the next check.
     */
    private void waitWindowsServiceStopped(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
        // 轮询服务状态直到停止，整段等待复用 30 分钟预算
        while (remainingTimeoutMillis(deadlineNanos) > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new BaseException("500", logPrefix + "等待 Windows 服务停止时被中断: " + serviceName);
            }
            try {
                long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
                List<String> outputLines = execWindowsDirectCommandCheckedWithTimeout(new File(workDir),
                        queryTimeoutMillis, "sc.exe", "query", serviceName);
                if (isWindowsServiceStopped(outputLines)) {
                    LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已停止: " + serviceName);
                    return;
                }
            } catch (Exception e) {
                LoggerUtil.writeInfoLog(logPrefix + "查询 Windows 服务停止状态失败: "
                        + serviceName + ", " + e.getMessage());
            }
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务停止超过" + WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES + "分钟: " + serviceName);
    }

    private static boolean isWindowsServiceStopped(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 1;
    }

    static boolean isWindowsServiceRunning(List<String> outputLines) {
        return parseWindowsServiceState(outputLines) == 4;
    }

    /**
     * For a line like "        STATE              : 4  RUNNING" it returns 4. With no STATE line,
     * null input or an unparsable number it returns -1.
     */
    static int parseWindowsServiceState(List<String> outputLines) {
        if (outputLines == null) {
            return -1;
        }
        Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*(\\d+)\\b.*$", Pattern.CASE_INSENSITIVE);
        for (String line : outputLines) {
            Matcher matcher = statePattern.matcher(StrUtil.emptyToDefault(line, ""));
            if (matcher.matches()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private void startWindowsServiceAndWaitRunning(String serviceName, String workDir, String logPrefix) {
        // States 2 and 4 skip sc start and go straight to the wait. State 3 first waits for the
        // stop, using this method's own deadline. State 1 gets sc start. Any other state,
        // including -1, fails.
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(WINDOWS_SERVICE_START_TIMEOUT_SECONDS);
        File workDirFile = new File(workDir);
        try {
            List<String> state = this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            // sc query state codes: 1 STOPPED, 2 START_PENDING, 3 STOP_PENDING, 4 RUNNING
            int serviceState = this.parseWindowsServiceState(state);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动检查: service=" + serviceName + "，initialState=" +
                    serviceState);
            if (serviceState == 3) {
                this.waitWindowsServiceStopped(serviceName, workDir, logPrefix, deadlineNanos);
                serviceState = 1;
            }

            if (serviceState == 1) {
                LoggerUtil.writeInfoLog(logPrefix + "启动 Windows 服务: " + serviceName);
                this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                        this.requireRemainingTimeoutMillis(deadlineNanos,
                                logPrefix + "启动 Windows 服务超过阶段时限: " + serviceName), "sc.exe", "start",
                        serviceName);
            } else if (serviceState != 2 && serviceState != 4) {
                throw new BaseException("500", logPrefix + "Windows 服务处于无法启动的状态 " + serviceState + ": " + serviceName +
                        "，状态: " + String.join(" | ", state));
            }

            LoggerUtil.writeInfoLog(logPrefix + "开始等待 Windows 服务进入 RUNNING: " + serviceName);
            List<String> runningState = this.waitWindowsServiceRunning(serviceName, workDirFile, logPrefix, deadlineNanos);
            // the service must stay RUNNING for a short stability window
            long stabilityDeadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(WINDOWS_SERVICE_STABILITY_SECONDS);
            // Each stability check uses the fixed 60-second query timeout rather than the start
            // deadline. Any result other than RUNNING fails the start.
            while (this.remainingTimeoutMillis(stabilityDeadlineNanos) > 0L) {
                this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                        this.remainingTimeoutMillis(stabilityDeadlineNanos)));
                runningState = this.execWindowsDirectCommandCheckedWithTimeout(workDirFile,
                        TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS), "sc.exe", "query", serviceName);
                if (!isWindowsServiceRunning(runningState)) {
                    throw new BaseException("500", logPrefix + "Windows 服务进入 RUNNING 后又退出: " + serviceName +
                            "，状态: " + String.join(" | ", runningState));
                }
            }

            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已进入 RUNNING 并稳定 " +
                    WINDOWS_SERVICE_STABILITY_SECONDS + " 秒: " + serviceName);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("500", logPrefix + "启动 Windows 服务失败: " + e.getMessage(), e);
        }
    }

    /**
     * A STOPPED result fails at once instead of waiting out the deadline, while other states keep
     * polling. Unlike the stop wait, a failing query throws here.
     */
    private List<String> waitWindowsServiceRunning(String serviceName, File workDir, String logPrefix,
                                                   long deadlineNanos) {
        List<String> lastState = Collections.emptyList();
        while (this.remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (Thread.currentThread().isInterrupted()) {
                throw new BaseException("500", logPrefix + "等待 Windows 服务进入 RUNNING 时被中断: " + serviceName);
            }
            lastState = this.execWindowsDirectCommandCheckedWithTimeout(workDir,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (isWindowsServiceRunning(lastState)) {
                return lastState;
            }
            if (isWindowsServiceStopped(lastState)) {
                throw new BaseException("500", logPrefix + "Windows 服务启动后处于 STOPPED: " + serviceName +
                        "，状态: " + String.join(" | ", lastState));
            }
            this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                    this.remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务进入 RUNNING 超过 " +
                WINDOWS_SERVICE_START_TIMEOUT_SECONDS + " 秒: " + serviceName +
                "，最后状态: " + String.join(" | ", lastState));
    }

    /**
     * Returns the first query output whose state differs from pendingState. That can be any state,
     * including -1 when no STATE line was parsed.
     */
    private List<String> waitWindowsServiceLeavesState(String serviceName, File workDir, String logPrefix,
                                                       long deadlineNanos, int pendingState,
                                                       String pendingStateName) {
        List<String> lastState = Collections.emptyList();
        while (this.remainingTimeoutMillis(deadlineNanos) > 0L) {
            lastState = this.execWindowsDirectCommandCheckedWithTimeout(workDir,
                    this.serviceQueryTimeoutMillis(deadlineNanos), "sc.exe", "query", serviceName);
            if (this.parseWindowsServiceState(lastState) != pendingState) {
                return lastState;
            }
            this.sleepQuietly(Math.min(java.util.concurrent.TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS),
                    this.remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待 Windows 服务离开 " + pendingStateName + " 超时: "
                + serviceName + "，最后状态: " + String.join(" | ", lastState));
    }

    /**
     * taskkill /F /IM matches by image name, so every soffice.exe on the machine is ended, not
     * only those under workDir. A non-zero exit is taken to mean none were found, and a two-second
     * pause follows in either case.
     */
    private void terminateSofficeProcesses(String workDir, String logPrefix) {
        try {
            WindowsCommandResult result = this.execWindowsDirectCommand(new File(workDir), "taskkill", "/F", "/IM", "soffice.exe");
            if (result.exitCode == 0) {
                LoggerUtil.writeInfoLog(logPrefix + "已强制停止 soffice.exe 进程");
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "未发现需要停止的 soffice.exe 进程");
            }
            this.sleepQuietly(2000L);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "强制停止 soffice.exe 进程失败，继续升级: " + e.getMessage());
        }
    }

    /**
     * The work directory is cleared first, so leftovers from an earlier run cannot be picked up by
     * the Tomcat home search.
     */
    private File extractWindowsTomcatPackage(String tomcatFile, String workDir, String logPrefix, String targetId) {
        File workDirFile = new File(workDir);
        File packageRoot = new File(workDirFile, "package");

        try {
            FileUtil.del(workDirFile);
            FileUtil.mkdir(packageRoot);
            ZipUtil.unzip(tomcatFile, packageRoot.getAbsolutePath());
            LoggerUtil.writeInfoLog(logPrefix + "解压 Windows Tomcat 包完成，目录: " + packageRoot.getAbsolutePath());
            return packageRoot;
        } catch (Exception e) {
            String errorMsg = logPrefix + "解压 Windows 包失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    private File resolveWindowsTomcatSource(File packageRoot, String workDir, String logPrefix, String targetId) {
        File tomcatHome = findTomcatHome(packageRoot);
        if (tomcatHome == null) {
            String errorMsg = logPrefix + "未找到有效 Tomcat 目录，缺少 bin/service.bat 或 conf/server.xml";
            LoggerUtil.writeInfoLog(errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        LoggerUtil.writeInfoLog(logPrefix + "Tomcat 模板目录: " + tomcatHome.getAbsolutePath());
        return tomcatHome;
    }

    /**
     * Depth-first search: first the root itself, then direct children whose names start with
     * apache-tomcat, then each child recursively in listFiles order. For
     * package/apache-tomcat-<version> holding bin/service.bat, conf/server.xml and lib, that child
     * is returned.
     */
    private File findTomcatHome(File root) {
        if (root == null || !root.exists()) {
            return null;
        }

        if (this.isTomcatHome(root)) {
            return root;
        }

        File[] children = root.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }

        // prefer direct children named apache-tomcat* before searching deeper
        for (File child : children) {
            if (StrUtil.startWithIgnoreCase(child.getName(), "apache-tomcat") && this.isTomcatHome(child)) {
                return child;
            }
        }

        for (File child : children) {
            File found = this.findTomcatHome(child);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * A Tomcat home needs bin/service.bat and conf/server.xml to exist and lib to be a directory.
     */
    private boolean isTomcatHome(File dir) {
        return new File(dir, "bin" + File.separator + "service.bat").exists()
                && new File(dir, "conf" + File.separator + "server.xml").exists()
                && new File(dir, "lib").isDirectory();
    }

    /**
     * Without a backup, nothing was copied: a service that existed before is started again if it
     * is still present, and one this run created is deleted. With a backup, the service is stopped
     * and the directories restored, then the old service configuration is restored and the service
     * started, or the newly created service is deleted. Any rollback failure throws with both
     * messages.
     */
    private void rollbackWindowsTomcatUpgrade(String installPath, File backupDir, String serviceName,
                                              boolean serviceExisted, boolean serviceCreatedByCurrentUpgrade,
                                              WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                              String logPrefix,
                                              String targetId, Exception upgradeException) {
        if (backupDir == null || !backupDir.exists()) {
            LoggerUtil.writeInfoLog(logPrefix + "未生成有效备份，无法执行回滚: " +
                    (upgradeException == null ? "" : upgradeException.getMessage()));
            if (!serviceExisted) {
                if (serviceCreatedByCurrentUpgrade) {
                    this.deleteWindowsServiceIfPresent(serviceName, installPath, logPrefix);
                }
            } else if (this.windowsServiceExists(serviceName, installPath)) {
                this.startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
            }
            return;
        }

        String rollbackMsg = logPrefix + "升级失败，开始按备份回滚: " + backupDir.getAbsolutePath();
        LoggerUtil.writeInfoLog(rollbackMsg);
        SendWsProcessor.getInstance().sendWebsocket(targetId,
                DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + rollbackMsg);

        try {
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[停止服务]开始: " + serviceName);
            this.stopWindowsService(serviceName, installPath, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复 Tomcat 目录]开始");
            this.restoreWindowsTomcatDirs(installPath, backupDir, logPrefix);
            if (!serviceExisted) {
                if (serviceCreatedByCurrentUpgrade) {
                    this.deleteWindowsServiceIfPresent(serviceName, installPath, logPrefix);
                    LoggerUtil.writeInfoLog(logPrefix + "升级前 Windows 服务不存在，已删除本次新建服务: " + serviceName);
                }
            } else {
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复 Windows 服务配置]开始: " + serviceName);
                this.restoreWindowsServiceIfNeeded(serviceName, installPath, originalRegistrySnapshot, logPrefix, targetId);
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[启动旧服务]开始: " + serviceName);
                this.startWindowsServiceAndWaitRunning(serviceName, installPath, logPrefix);
            }

            String successMsg = logPrefix + "回滚完成";
            LoggerUtil.writeInfoLog(successMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + successMsg);
        } catch (Exception rollbackException) {
            String errorMsg = logPrefix + "回滚失败: " + rollbackException.getMessage();
            LoggerUtil.writeErrorLog(rollbackException, errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId,
                    DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500",
                    (upgradeException == null ? "升级失败" : upgradeException.getMessage()) + "；" + errorMsg);
        }
    }

    /**
     * All backup entries are checked before anything is deleted, so a broken backup fails without
     * touching the install. Each current entry is then deleted and its backup entry moved in. A
     * work entry missing from the backup stays missing.
     */
    private void restoreLinuxTomcatDirs(String installPath, File backupDir, String logPrefix) throws IOException {
        this.validateLinuxBackupEntries(backupDir, logPrefix + "回滚备份");
        File installDir = new File(installPath);
        FileUtil.mkdir(installDir);

        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            this.deleteTomcatEntry(targetItem);
            if (!this.pathExistsWithoutFollowingLinks(backupItem)) {
                if ("work".equals(dirName)) {
                    LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，回滚后保持不存在");
                    continue;
                }
                throw new IOException(logPrefix + "回滚备份缺少目录: " + backupItem.getAbsolutePath());
            }
            this.moveTomcatEntry(backupItem, targetItem);
            if (!this.pathExistsWithoutFollowingLinks(targetItem)) {
                throw new IOException(logPrefix + "回滚目录后校验失败: " + dirName);
            }
            LoggerUtil.writeInfoLog(logPrefix + "回滚 Linux Tomcat 目录完成: " + dirName);
        }
    }

    private void validateLinuxBackupEntries(File backupDir, String description) throws IOException {
        if (backupDir == null || !backupDir.isDirectory()) {
            throw new IOException(description + "目录不存在");
        }
        // work is optional in the backup
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            if (!this.pathExistsWithoutFollowingLinks(backupItem) && !"work".equals(dirName)) {
                throw new IOException(description + "缺少目录: " + backupItem.getAbsolutePath());
            }
        }
    }

    private void restoreWindowsTomcatDirs(String installPath, File backupDir, String logPrefix) {
        // Copies rather than moves, so the backup survives a Windows rollback.
        this.validateTomcatReplaceDirectories(backupDir, logPrefix + "回滚备份", false);
        File installDir = new File(installPath);
        FileUtil.mkdir(installDir);
        for (String dirName : TOMCAT_REPLACE_DIRS) {
            File backupItem = new File(backupDir, dirName);
            File targetItem = new File(installDir, dirName);
            FileUtil.del(targetItem);
            if (targetItem.exists()) {
                throw new BaseException("500", logPrefix + "回滚时无法删除目录: " + targetItem.getAbsolutePath());
            }
            if (!backupItem.isDirectory()) {
                if ("work".equals(dirName)) {
                    LoggerUtil.writeInfoLog(logPrefix + "原 Tomcat 无 work 目录，Windows 回滚后保持不存在");
                    continue;
                }
            }
            this.copyTomcatDirWithAttributes(backupItem, installDir);
            if (!targetItem.isDirectory()) {
                throw new BaseException("500", logPrefix + "回滚目录后校验失败: " + dirName);
            }
            LoggerUtil.writeInfoLog(logPrefix + "回滚 Tomcat 目录完成: " + dirName);
        }
    }

    /**
     * Copies sourceDir into targetParentDir as targetParentDir/<name of sourceDir>, overwriting
     * existing files and keeping attributes.
     */
    private void copyTomcatDirWithAttributes(File sourceDir, File targetParentDir) {
        FileCopier.create(sourceDir, targetParentDir)
                .setOverride(true)
                .setCopyAttributes(true)
                .copy();
    }

    /**
     * If the service has vanished, it is registered again from the restored service.bat. Otherwise
     * its binary path is pointed back at the restored bin and the old template parameters are
     * synced. A sync failure is tolerated only when a readable registry snapshot can restore the
     * JVM settings. In both cases the snapshot and automatic startup are then applied.
     */
    private void restoreWindowsServiceIfNeeded(String serviceName, String installPath,
                                               WindowsServiceJavaRegistrySnapshot originalRegistrySnapshot,
                                               String logPrefix,
                                               String targetId) {
        File binDir = new File(installPath, "bin");

        if (!this.windowsServiceExists(serviceName, installPath)) {
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[重新注册服务]开始: " + serviceName);
            this.registerWindowsService(serviceName, installPath, logPrefix, targetId);
            LoggerUtil.writeInfoLog(logPrefix + "Windows 服务缺失，已重新注册: " + serviceName);
        } else {
            LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复服务可执行路径]开始: " + serviceName);
            this.updateWindowsServiceExecutablePath(serviceName, binDir, logPrefix);
            try {
                LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[同步旧服务模板]开始: " + serviceName);
                this.syncWindowsServiceTemplateParameters(serviceName, binDir, logPrefix);
            } catch (Exception e) {
                // a readable registry snapshot can still restore the JVM options
                if (originalRegistrySnapshot != null && originalRegistrySnapshot.isReadable()) {
                    LoggerUtil.writeErrorLog(e, logPrefix + "回滚步骤[同步旧服务模板]失败，将继续按升级前注册表快照恢复 JVM 参数: " + e.getMessage());
                } else {
                    throw new BaseException("500", logPrefix + "回滚时旧服务模板同步失败，且无升级前注册表快照可兜底: " + e.getMessage(), e);
                }
            }
        }

        LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复注册表快照]开始: " + serviceName);
        this.restoreWindowsServiceRegistrySnapshot(binDir, originalRegistrySnapshot, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "回滚步骤[恢复服务启动类型]开始: " + serviceName);
        this.updateWindowsServiceStartup(serviceName, binDir, logPrefix);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务配置回滚完成: " + serviceName);
    }

    /**
     * 单个注册表值的类型与原始值
     */
    static final class WindowsRegistryValueSnapshot {
        /**
         * The value type as printed by reg query, such as REG_SZ, and the raw data text that
         * follows it.
         */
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

        /**
         * Types compare ignoring case and data compares exactly; a null other is never equal.
         */
        boolean sameValue(WindowsRegistryValueSnapshot other) {
            return other != null && type.equalsIgnoreCase(other.type) && rawValue.equals(other.rawValue);
        }
    }

    /**
     * 删除属于本次安装目录的 Windows 服务，并清理其 Java 注册表配置
     */
    private void deleteWindowsServiceIfPresent(String serviceName, String installPath, String logPrefix) {
        // Refuses to delete a service whose binary lies outside installPath. When a service
        // executable is found, its //DS// is tried first; otherwise sc delete is used. sc delete
        // also runs as a checked fallback if the service still exists. Both registry views are
        // then removed, with exit codes ignored.
        if (!windowsServiceExists(serviceName, installPath)) {
            return;
        }
        if (!windowsServiceBinaryPathMatches(serviceName, installPath)) {
            throw new BaseException("500", logPrefix + "拒绝删除路径不属于本次安装目录的 Windows 服务: " + serviceName);
        }
        File binDir = new File(installPath, "bin");
        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        WindowsCommandResult deleteResult = serviceExecutable == null
                ? execWindowsDirectCommand(binDir, "sc.exe", "delete", serviceName)
                : execWindowsDirectCommand(binDir, serviceExecutable.getAbsolutePath(), "//DS//" + serviceName);
        if (deleteResult.exitCode != 0 && windowsServiceExists(serviceName, installPath)) {
            execWindowsDirectCommandChecked(binDir, "sc.exe", "delete", serviceName);
        }
        waitWindowsServiceDeleted(serviceName, installPath, logPrefix);
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            execWindowsDirectCommand(binDir, "reg.exe", "delete", registryPath, "/f");
        }
    }

    /**
     * 最多等待 120 秒，每 5 秒检查一次服务是否已删除
     */
    private void waitWindowsServiceDeleted(String serviceName, String workDir, String logPrefix) {
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(120L);
        // Each existence query is clipped to what remains of the 120 seconds.
        while (remainingTimeoutMillis(deadlineNanos) > 0L) {
            if (!windowsServiceExists(serviceName, workDir, serviceQueryTimeoutMillis(deadlineNanos))) {
                return;
            }
            sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS), remainingTimeoutMillis(deadlineNanos)));
        }
        throw new BaseException("500", logPrefix + "等待删除 Windows 服务超时: " + serviceName);
    }

    /**
     * Same pattern as the Linux cleanup: this server's work directory first, then the shared
     * parent only if it is empty. Errors are only logged.
     */
    private void cleanWindowsUpgradeWorkDir(String workDir, String logPrefix) {
        if (StrUtil.isBlank(workDir)) {
            return;
        }
        try {
            File workDirFile = new File(workDir);
            File workRoot = workDirFile.getParentFile();
            FileUtil.del(workDirFile);
            if (workRoot != null && workRoot.isDirectory()) {
                File[] files = workRoot.listFiles();
                if (files == null || files.length == 0) {
                    FileUtil.del(workRoot);
                }
            }
            LoggerUtil.writeInfoLog(logPrefix + "已清理 Windows Tomcat 升级临时目录: " + workDir);
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(logPrefix + "清理 Windows Tomcat 升级临时目录失败: " + e.getMessage());
        }
    }

    /**
     * 解析老环境 server.xml 中带 URIEncoding 的 Connector 端口
     */
    private String readWindowsServerPort(File confBackupDir) {
        // The XML parser forbids DOCTYPE and external entities. The first Connector that has both
        // URIEncoding and a port in 20000–65535 wins. If parsing fails or no Connector qualifies,
        // a text search runs. A backup whose only URIEncoding Connector uses port 8080 yields an
        // empty string, and the caller then uses the recorded server port.
        if (confBackupDir == null) {
            return "";
        }
        File serverXml = new File(confBackupDir, "server.xml");
        if (!serverXml.exists()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(serverXml);
            NodeList connectors = document.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.hasAttribute("URIEncoding") && connector.hasAttribute("port")) {
                    String port = connector.getAttribute("port");
                    if (isValidWindowsServicePort(port)) {
                        LoggerUtil.writeInfoLog("TomcatUpgrader: 从备份 server.xml 读取端口: " + port);
                        return port;
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 解析备份 server.xml 端口失败: " + e.getMessage());
        }
        String portByText = readWindowsServerPortByText(serverXml);
        if (StrUtil.isNotBlank(portByText)) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 从备份 server.xml 文本读取端口: " + portByText);
        }
        return portByText;
    }

    /**
     * XML 解析失败时，按 Connector 片段兜底读取端口
     */
    private String readWindowsServerPortByText(File serverXml) {
        // Tries both attribute orders, each on its first matching Connector only, and returns an
        // empty string if neither gives a valid port.
        try {
            String content = new String(Files.readAllBytes(serverXml.toPath()), Charset.defaultCharset());
            Pattern portBeforeEncoding = Pattern.compile("<Connector[^>]*port\\s*=\\s*\"(\\d+)\"[^>]*URIEncoding",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = portBeforeEncoding.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
            Pattern encodingBeforePort = Pattern.compile("<Connector[^>]*URIEncoding[^>]*port\\s*=\\s*\"(\\d+)\"",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            matcher = encodingBeforePort.matcher(content);
            if (matcher.find() && isValidWindowsServicePort(matcher.group(1))) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 按文本解析备份 server.xml 端口失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * The port must be digits only and between 20000 and 65535. "99999" and "8080" both fail, and
     * a digit string too long for an int fails through the caught parse error.
     */
    private boolean isValidWindowsServicePort(String port) {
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

    /**
     * 将新 server.xml 中连接器的 port 替换为本次安装前读取到的端口
     */
    private void replaceWindowsServerXmlPort(File serverXml, String port, String logPrefix) {
        // The file is read and written in the platform default charset. Content left unchanged by
        // the replacement counts as no Connector found.
        if (StrUtil.isBlank(port)) {
            throw new BaseException("500", logPrefix + "未获取到有效端口，停止 Windows Tomcat 升级");
        }
        if (!isValidWindowsServicePort(port)) {
            throw new BaseException("500", logPrefix + "端口不满足 Windows 升级脚本规则，停止 Windows Tomcat 升级: " + port);
        }
        if (!serverXml.exists()) {
            throw new BaseException("500", logPrefix + "新的 server.xml 不存在，停止 Windows Tomcat 升级: " + serverXml.getAbsolutePath());
        }
        try {
            Charset charset = Charset.defaultCharset();
            String content = new String(Files.readAllBytes(serverXml.toPath()), charset);
            String replaced = replaceWindowsConnectorPort(content, port);
            if (content.equals(replaced)) {
                throw new BaseException("500", logPrefix + "未找到可替换的 Connector 端口，停止 Windows Tomcat 升级");
            }
            Files.write(serverXml.toPath(), replaced.getBytes(charset));
            LoggerUtil.writeInfoLog(logPrefix + "server.xml 端口替换完成，目标端口: " + port);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = logPrefix + "替换 server.xml 端口失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * 按四级策略替换 HTTP Connector 端口
     */
    private String replaceWindowsConnectorPort(String content, String port) {
        // Four tries, each replacing only the first match: a Connector tag containing URIEncoding,
        // then one with port 85, then one with port 6666, then the first Connector with any
        // numeric port. For a template <Connector port="85" protocol="HTTP/1.1"/> and port 20080,
        // the first try finds nothing and the second writes port="20080".
        String replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b(?=[^>]*\\bURIEncoding\\b)[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")85(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        replaced = replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")6666(\")"),
                port);
        if (!content.equals(replaced)) {
            return replaced;
        }
        return replaceFirstRegex(content,
                Pattern.compile("(?is)(<Connector\\b[^>]*\\bport\\s*=\\s*\")\\d+(\")"),
                port);
    }

    /**
     * quoteReplacement stops characters such as $ or \ in the new text from being read as group
     * references.
     */
    private String replaceFirstRegex(String content, Pattern pattern, String port) {
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            return content;
        }
        StringBuffer buffer = new StringBuffer();
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1) + port + matcher.group(2)));
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 将老环境 service.bat 中的 JVM 参数迁移到新版本 service.bat
     */
    private void updateWindowsServiceBat(File installDir,
                                         File binBackupDir,
                                         Map<String, Object> registryConfig,
                                         String logPrefix, String targetId) {
        // The old header values from service.bat are overlaid with the registry snapshot and
        // rendered as six set lines after @echo off in the new file, whose own set lines for those
        // keys are dropped. Registry Options9 is then merged into the first --JvmOptions9.
        // Failures are rethrown without their cause.
        if (binBackupDir == null) {
            String errorMsg = logPrefix + "未找到 bin 备份目录，停止 Windows Tomcat 升级";
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }
        File oldServiceBat = new File(binBackupDir, "service.bat");
        File newServiceBat = new File(installDir, "bin" + File.separator + "service.bat");
        if (!oldServiceBat.exists()) {
            String errorMsg = logPrefix + "旧 service.bat 不存在，停止 Windows Tomcat 升级: " + oldServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }
        if (!newServiceBat.exists()) {
            String errorMsg = logPrefix + "新 service.bat 不存在: " + newServiceBat.getAbsolutePath();
            LoggerUtil.writeInfoLog(errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }

        try {
            Map<String, String> oldConfig = parseWindowsServiceBat(oldServiceBat);
            mergeWindowsRegistryConfig(oldConfig, registryConfig);
            List<String> configLines = buildWindowsServiceBatConfigLines(oldConfig);
            List<String> newLines = Files.readAllLines(newServiceBat.toPath(), Charset.defaultCharset());
            List<String> finalLines = insertAfterEchoOff(newLines, configLines);
            finalLines = applyWindowsServiceBatOptions9(finalLines, registryConfig);
            Files.write(newServiceBat.toPath(), finalLines, Charset.defaultCharset());
            LoggerUtil.writeInfoLog(logPrefix + "service.bat 参数迁移完成，JAVA_HOME=" + StrUtil.emptyToDefault(oldConfig.get("JAVA_HOME"), "未设置"));
        } catch (Exception e) {
            String errorMsg = logPrefix + "更新 service.bat 失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            // 前台给提示
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * 读取已有 Windows service 的 Java 注册表配置
     */
    private WindowsServiceJavaRegistrySnapshot readWindowsServiceRegistrySnapshot(String serviceName, String workDir) {
        // Both registry views are queried, and every readable one is kept. If none is readable it
        // throws, which happens before the service is stopped. When two views are readable, the
        // choice depends on the bitness of the service executable.
        List<String> failures = new ArrayList<>();
        List<WindowsServiceJavaRegistrySnapshot> snapshots = new ArrayList<>();
        for (String registryPath : buildWindowsServiceJavaRegistryPaths(serviceName)) {
            WindowsCommandResult result = execWindowsDirectCommand(new File(workDir), "reg.exe", "query", registryPath);
            if (result.exitCode == 0) {
                WindowsServiceJavaRegistrySnapshot snapshot = parseWindowsServiceRegistrySnapshot(registryPath, result.outputLines);
                LoggerUtil.writeInfoLog("TomcatUpgrader: 读取 Windows service 注册表 Java 快照成功: " + registryPath);
                snapshots.add(snapshot);
                continue;
            }
            failures.add(registryPath + " => " + String.join(" | ", result.outputLines));
        }
        if (!snapshots.isEmpty()) {
            return selectWindowsServiceRegistrySnapshot(snapshots, readWindowsServiceExecutableBitness(serviceName, workDir));
        }
        throw new BaseException("500", "读取已有 Windows service 注册表 Java 配置失败，已在停服前阻断: "
                + String.join("；", failures));
    }

    /**
     * 选择当前 Windows service 可执行文件实际使用的 Java 注册表视图
     */
    static WindowsServiceJavaRegistrySnapshot selectWindowsServiceRegistrySnapshot(
            List<WindowsServiceJavaRegistrySnapshot> snapshots, int executableBitness) {
        // Bitness 32 picks the WOW6432Node view, and 64 picks the other. If bitness is unknown or
        // no view fits, a single snapshot wins; failing that, the only one with values wins;
        // otherwise all must hold the same values or it throws. With bitness 0 and only the 64-bit
        // view holding values, that view is chosen.
        if (snapshots == null || snapshots.isEmpty()) {
            throw new BaseException("500", "没有可用的 Windows service 注册表 Java 快照");
        }
        if (executableBitness == 32 || executableBitness == 64) {
            boolean expectWow6432Node = executableBitness == 32;
            for (WindowsServiceJavaRegistrySnapshot snapshot : snapshots) {
                boolean wow6432Node = snapshot.getRegistryPath()
                        .toUpperCase(Locale.ROOT)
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
                throw new BaseException("500", "检测到 32/64 位 Windows service 注册表 Java 配置冲突，且无法确认服务可执行文件位数，已在停服前阻断");
            }
        }
        return first;
    }

    /**
     * 读取当前 Windows service 可执行文件位数；0 表示无法确认，调用方走一致性兜底
     */
    private int readWindowsServiceExecutableBitness(String serviceName, String workDir) {
        // Reads the PE header offset at 0x3C, checks the "PE\0\0" signature, then reads the
        // Machine field. RandomAccessFile reads big-endian, so the little-endian fields are
        // byte-reversed, and the signature read as an int equals 0x50450000. 0x014c gives 32, the
        // three other listed codes give 64, and anything else or any error gives 0.
        try {
            List<String> serviceConfig = execWindowsDirectCommandChecked(new File(workDir), "sc.exe", "qc", serviceName);
            String executablePath = extractWindowsServiceExecutablePath(serviceConfig);
            if (StrUtil.isBlank(executablePath)) {
                return 0;
            }
            try (RandomAccessFile executable = new RandomAccessFile(executablePath, "r")) {
                executable.seek(0x3C);
                int peHeaderOffset = Integer.reverseBytes(executable.readInt());
                executable.seek(peHeaderOffset);
                // "PE\0\0" 签名
                if (executable.readInt() != 0x50450000) {
                    return 0;
                }
                int machine = Short.reverseBytes(executable.readShort()) & 0xFFFF;
                if (machine == 0x014c) {
                    return 32;
                }
                if (machine == 0x8664 || machine == 0x200 || machine == 0xAA64) {
                    return 64;
                }
            }
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 无法确认 Windows service 可执行文件位数，将按双视图配置一致性选择: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 解析 reg query 输出中的 Java 相关注册表值
     */
    static WindowsServiceJavaRegistrySnapshot parseWindowsServiceRegistrySnapshot(String registryPath,
            List<String> outputLines) {
        // A line such as "    JvmMx    REG_DWORD    0x400" gives JvmMx -> (REG_DWORD, "0x400").
        // Names outside the five are skipped, a line with no data keeps an empty string, and a
        // later line with the same name replaces an earlier one.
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
            values.put(valueName,
                    new WindowsRegistryValueSnapshot(matcher.group(2), StrUtil.nullToEmpty(matcher.group(3))));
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
     * The 64-bit view comes first and the WOW6432Node view second, and
     * readWindowsServiceRegistrySnapshot keeps that order.
     */
    private List<String> buildWindowsServiceJavaRegistryPaths(String serviceName) {
        List<String> paths = new ArrayList<String>();
        String suffix = "\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
        paths.add("HKLM\\SOFTWARE" + suffix);
        paths.add("HKLM\\SOFTWARE\\WOW6432Node" + suffix);
        return paths;
    }

    // 注册表中的 Java 配置覆盖 service.bat 旧配置；注册表含 Options 时整体替换 JvmArgs，合并时排除模板项和堆参数。
    static void mergeWindowsRegistryConfig(Map<String, String> oldConfig, Map<String, Object> registryConfig) {
        // With JvmArgs "-Dfoo=1;-Xmx2g;-Dcatalina.home=x", no Options in the registry and JvmMx
        // "0x800", the result is JvmMx "2048" and JvmArgs "-Dfoo=1". When Options is present, even
        // as an empty list, the old JvmArgs are ignored. An empty merge still writes an empty
        // JvmArgs.
        overrideConfigIfPresent(oldConfig, registryConfig, "JAVA_HOME", "JAVA_HOME", false);
        overrideConfigIfPresent(oldConfig, registryConfig, "JvmMs", "JvmMs", true);
        overrideConfigIfPresent(oldConfig, registryConfig, "JvmMx", "JvmMx", true);
        List<String> oldOptions = registryConfig.containsKey("Options")
                ? Collections.<String>emptyList()
                : splitWindowsJvmOptions(oldConfig.get("JvmArgs"));
        @SuppressWarnings("unchecked")
        List<String> options = (List<String>) registryConfig.get("Options");
        List<String> mergedOptions = mergeWindowsJvmOptions(oldOptions, options, true, true);
        if (mergedOptions.isEmpty()) {
            oldConfig.put("JvmArgs", "");
        } else {
            oldConfig.put("JvmArgs", String.join(";", mergedOptions));
        }
    }

    /**
     * A key present in the registry always overrides, even with a blank value, which becomes an
     * empty string. Integer values are converted from hex first.
     */
    private static void overrideConfigIfPresent(Map<String, String> config,
                                                Map<String, Object> registryConfig,
                                                String configKey,
                                                String registryKey,
                                                boolean integerValue) {
        if (!registryConfig.containsKey(registryKey)) {
            return;
        }
        String value = (String) registryConfig.get(registryKey);
        if (integerValue) {
            value = normalizeWindowsRegistryInteger(value);
        }
        if (StrUtil.isBlank(value)) {
            config.put(configKey, "");
        } else {
            config.put(configKey, value);
        }
    }

    /**
     * "0x400" becomes "1024", "512" and "0xZZ" stay as they are, and a hex value too large for a
     * long is returned unchanged.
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

    // 按 ; 或 # 拆分 JVM 参数，保留引号内的分隔符，避免误拆。
    static List<String> splitWindowsJvmOptions(String value) {
        // "-Da=1;-Db="x;y"#-Dc" splits into [-Da=1, -Db="x;y", -Dc]. The quote after -Db= opens a
        // value quote, so the ";" inside it is kept. A trailing separator leaves an empty item,
        // which the merge step drops.
        String normalized = stripOuterQuotes(StrUtil.emptyToDefault(value, ""));
        if (StrUtil.isBlank(normalized)) {
            return Collections.emptyList();
        }
        List<String> options = new ArrayList<String>();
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
                    // 首个引号视为外层分组引号，不计入参数
                    groupWrapperOpen = true;
                } else if (groupWrapperOpen && i == normalized.length() - 1) {
                    // 整行被外层 "..." 包裹时，吞掉仅用于分组的尾引号
                    groupWrapperOpen = false;
                } else {
                    inValueQuotes = true;
                    current.append(ch);
                }
            } else if ((ch == ';' || ch == '#') && !inValueQuotes) {
                options.add(current.toString());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        options.add(current.toString());
        return options;
    }

    /**
     * Keyed by canonical option key in insertion order: a later option replaces the value but
     * keeps the first position. Base [-Dx=1, -Dy=2] with override [-Dy=3, -Dz] gives [-Dx=1,
     * -Dy=3, -Dz]. Blank items and -noverify are always dropped.
     */
    static List<String> mergeWindowsJvmOptions(List<String> baseOptions,
                                               List<String> overridingOptions,
                                               boolean excludeTemplateOptions,
                                               boolean excludeHeapOptions) {
        Map<String, String> merged = new LinkedHashMap<String, String>();
        putWindowsJvmOptions(merged, baseOptions, excludeTemplateOptions, excludeHeapOptions);
        putWindowsJvmOptions(merged, overridingOptions, excludeTemplateOptions, excludeHeapOptions);
        return new ArrayList<String>(merged.values());
    }

    private static void putWindowsJvmOptions(Map<String, String> merged,
                                             List<String> options,
                                             boolean excludeTemplateOptions,
                                             boolean excludeHeapOptions) {
        if (options == null) {
            return;
        }
        for (String rawOption : options) {
            String option = StrUtil.emptyToDefault(rawOption, "").trim();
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
     * -XX:+UseG1GC and -XX:-UseG1GC share the key -xx:useg1gc, so one overrides the other.
     * -XX:MaxMetaspaceSize=256m is keyed as -xx:maxmetaspacesize. --add-opens splits at the last
     * "=", so different packages stay separate. -Xmx2g is keyed as -xmx.
     */
    private static String canonicalWindowsJvmOptionKey(String option) {
        String normalized = StrUtil.emptyToDefault(option, "").trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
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

    // 把注册表中的 Options9 合并进 service.bat 首个 --JvmOptions9 参数：以 # 分隔，同名参数以注册表为准。
    private List<String> applyWindowsServiceBatOptions9(List<String> lines, Map<String, Object> registryConfig) {
        // Only the first line containing --JvmOptions9 changes. Its quoted value is merged with
        // the registry list, the registry winning per key, and written back joined with "#",
        // keeping the original prefix and a trailing " ^" if there was one. An unquoted value
        // counts as empty. Without Options9 in the registry, the template list is only normalised.
        @SuppressWarnings("unchecked")
        List<String> options9 = (List<String>) registryConfig.get("Options9");
        List<String> finalLines = new ArrayList<String>();
        boolean replaced = false;
        for (String line : lines) {
            if (!replaced && line.contains("--JvmOptions9")) {
                Matcher matcher = Pattern.compile("--JvmOptions9\\s+\"([^\"]*)\"").matcher(line);
                List<String> templateOptions9 = matcher.find() ? splitWindowsJvmOptions(matcher.group(1))
                        : Collections.<String>emptyList();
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

    private Map<String, String> parseWindowsServiceBat(File serviceBat) throws Exception {
        // 先读取 "@echo off" 之后紧邻的 set 配置块，遇到非配置项即停止；再在全文件中为 JvmMx/JvmMs/JAVA_HOME/JvmArgs
        // 补齐缺失的值。值原样保留（含 %VAR%），不在此展开。
        Map<String, String> config = new HashMap<String, String>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        // Example: for "@echo off", a blank line, set "JvmMx=2048", set JAVA_HOME=C:\jdk and then
        // "rem x", the first pass takes JvmMx and JAVA_HOME and stops at rem. Lines before @echo
        // off are only seen by the second pass, where the first occurrence of each still-missing
        // key wins.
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
            if (isFallbackWindowsServiceBatConfigKey(key) && !containsWindowsServiceBatConfigKey(config, key)) {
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
     * Known keys return their canonical spelling; any other key comes back unchanged.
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

    private void putSetValue(Map<String, String> config, String line, String key) {
        String canonicalKey = canonicalWindowsServiceBatConfigKey(key);
        String value = readBatSetValue(line, canonicalKey);
        if (value != null) {
            config.put(canonicalKey, value);
        }
    }

    /**
     * Returns null unless the line is a set line for this key. The value is everything after the
     * first "=", trimmed, so set JvmArgs=-Da=1 gives "-Da=1".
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
     * Returns null for a line that does not start with "set " in any case. set "K=V" becomes K=V
     * once the outer quotes are stripped.
     */
    private String normalizeBatSetBody(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (!StrUtil.startWithIgnoreCase(trimmed, "set ")) {
            return null;
        }
        String body = trimmed.substring(3).trim();
        // 去掉 set "K=V" 写法的外层引号
        if (body.startsWith("\"") && body.endsWith("\"") && body.length() > 1) {
            body = body.substring(1, body.length() - 1);
        }
        return body;
    }

    // 固定渲染为 set "K=V" 六条：值为 null 跳过，非 null（含空串）一律写成 set "K=<v>"。
    static List<String> buildWindowsServiceBatConfigLines(Map<String, String> oldConfig) {
        List<String> configLines = new ArrayList<String>();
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
        List<String> finalLines = new ArrayList<String>();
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
            // 没找到 @echo off：仍删除旧的同名定义，并把新块前置。
            finalLines = new ArrayList<String>(configLines);
            for (String line : originalLines) {
                if (!isManagedWindowsServiceBatConfigLine(line, overrideKeys)) {
                    finalLines.add(line);
                }
            }
        }
        return finalLines;
    }

    /**
     * Lowercased, so the comparison in isManagedWindowsServiceBatConfigLine ignores case.
     */
    private Set<String> collectBatConfigKeys(List<String> configLines) {
        Set<String> keys = new HashSet<String>();
        for (String line : configLines) {
            String name = readBatSetName(line);
            if (StrUtil.isNotBlank(name)) {
                keys.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return keys;
    }

    private boolean isManagedWindowsServiceBatConfigLine(String line, Set<String> overrideKeys) {
        if (overrideKeys == null || overrideKeys.isEmpty()) {
            return false;
        }
        for (String key : WINDOWS_SERVICE_BAT_CONFIG_KEYS) {
            if (overrideKeys.contains(key.toLowerCase(Locale.ROOT)) && readBatSetValue(line, key) != null) {
                return true;
            }
        }
        return false;
    }

    // 把 service.bat 安装命令中的模板参数通过 //US// 同步到已安装的 Windows 服务，并用 //PS 反查校验。
    private void syncWindowsServiceTemplateParameters(String serviceName, File binDir, String logPrefix) {
        // A blank value is sent as "--Key=" to clear it; any other value is passed as the
        // following argument after "--Key". The //PS check afterwards confirms what the service
        // actually holds.
        File serviceBat = new File(binDir, "service.bat");
        if (!serviceBat.exists()) {
            throw new BaseException("500", "service.bat 不存在，无法同步 Windows 服务模板参数: " + serviceBat.getAbsolutePath());
        }

        File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
        if (serviceExecutable == null) {
            throw new BaseException("500",
                    "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
        }

        try {
            Map<String, String> parameters = parseWindowsServiceInstallParameters(serviceBat, serviceName, binDir, serviceExecutable);
            if (parameters.isEmpty()) {
                LoggerUtil.writeInfoLog(logPrefix + "未解析到可同步的 Windows 服务模板参数，跳过: " + serviceName);
                return;
            }

            LoggerUtil.writeInfoLog(logPrefix
                    + "开始同步 Windows 服务模板参数: service=" + serviceName
                    + "，keys=" + String.join(", ", parameters.keySet()));

            List<String> args = new ArrayList<String>();
            args.add("//US//" + serviceName);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (StrUtil.isBlank(entry.getValue())) {
                    args.add("--" + entry.getKey() + "=");
                } else {
                    args.add("--" + entry.getKey());
                    args.add(entry.getValue());
                }
            }
            execWindowsDirectCommandChecked(binDir, serviceExecutable.getAbsolutePath(),
                    args.toArray(new String[0]));
            LoggerUtil.writeInfoLog(logPrefix
                    + "Windows 服务模板参数写入成功，开始 //PS 反查: " + serviceName);
            verifyWindowsServiceTemplateParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
            LoggerUtil.writeInfoLog(logPrefix
                    + "Windows 服务模板参数同步完成: " + String.join(", ", parameters.keySet())
                    + "；已保留服务运行账号");
        } catch (Exception e) {
            String errorMsg = logPrefix + "同步 Windows 服务模板参数失败: " + e.getMessage();
            LoggerUtil.writeErrorLog(e, errorMsg);
            throw new BaseException("500", errorMsg);
        }
    }

    /**
     * Each of the five values is written back with reg add, using its recorded type and raw text,
     * or deleted when the snapshot lacked it; delete exit codes are ignored. The key is then
     * queried again, and all five values must match the snapshot.
     */
    private void restoreWindowsServiceRegistrySnapshot(File binDir,
                                                       WindowsServiceJavaRegistrySnapshot snapshot,
                                                       String logPrefix) {
        if (snapshot == null || !snapshot.isReadable()) {
            LoggerUtil.writeInfoLog(logPrefix + "无可用的升级前注册表 Java 快照，跳过精确恢复");
            return;
        }
        LoggerUtil.writeInfoLog(logPrefix + "开始精确恢复 Windows 服务注册表 Java 配置: " + snapshot.getRegistryPath());
        for (String valueName : WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES) {
            WindowsRegistryValueSnapshot value = snapshot.getValue(valueName);
            if (value == null) {
                execWindowsDirectCommand(binDir, "reg.exe", "delete", snapshot.getRegistryPath(), "/v", valueName, "/f");
                continue;
            }
            execWindowsDirectCommandChecked(binDir,
                    "reg.exe",
                    "add",
                    snapshot.getRegistryPath(),
                    "/v", valueName,
                    "/t", value.getType(),
                    "/d", value.getRawValue(),
                    "/f");
        }
        WindowsCommandResult verifyResult = execWindowsDirectCommand(binDir,
                "reg.exe",
                "query",
                snapshot.getRegistryPath());
        if (verifyResult.exitCode != 0) {
            throw new BaseException("500", logPrefix + "恢复后无法读取 Windows 服务注册表 Java 配置: "
                    + String.join(" | ", verifyResult.outputLines));
        }
        WindowsServiceJavaRegistrySnapshot restored = parseWindowsServiceRegistrySnapshot(snapshot.getRegistryPath(), verifyResult.outputLines);
        if (!snapshot.sameValues(restored)) {
            throw new BaseException("500", logPrefix + "Windows 服务注册表 Java 配置回滚后反查不一致");
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务升级前注册表 Java 配置已精确恢复");
    }

    // 解析 service.bat 中 //IS// 安装命令后续行的 Procrun 参数：只保留可同步的 key 并展开其中的变量，
    // 遇到不以 ^ 续行的行即结束。
    private Map<String, String> parseWindowsServiceInstallParameters(File serviceBat,
                                                                     String serviceName,
                                                                     File binDir,
                                                                     File serviceExecutable) throws Exception {
        // After the line "%EXECUTABLE%" //IS//%SERVICE_NAME% ^, a line "--StartMode jvm ^"
        // followed by a final "--JvmMs %JVMMS%" gives StartMode=jvm and JvmMs=128 when the old bat
        // has no JvmMs. Lines inside the command that do not start with -- are skipped, but a
        // trailing ^ on them still continues the command.
        Map<String, String> batConfig = parseWindowsServiceBat(serviceBat);
        Map<String, String> variables = buildWindowsServiceTemplateVariables(serviceName, binDir, serviceExecutable, batConfig);
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        List<String> lines = Files.readAllLines(serviceBat.toPath(), Charset.defaultCharset());
        boolean inInstallCommand = false;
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

    private Map<String, String> buildWindowsServiceTemplateVariables(String serviceName, File binDir, File serviceExecutable,
                                                                     Map<String, String> batConfig) {
        Map<String, String> variables = new HashMap<>();
        // CATALINA_HOME defaults to the install directory and CATALINA_BASE to the home; JVMMS and
        // JVMMX default to 128 and 256. Names are upper-case because expansion upper-cases
        // variable names before the lookup.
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
        variables.put("ENDORSED_PROP", new File(catalinaHome, "endorsed").isDirectory()
                ? "java.endorsed.dirs"
                : "ignore.endorsed.dirs");
        return variables;
    }

    /**
     * With home and base equal, the result is
     * "<home>\bin\bootstrap.jar;<home>\bin\tomcat-juli.jar". When they differ, the home's
     * tomcat-juli.jar is appended as a third entry.
     */
    private String buildWindowsServiceClasspath(String catalinaHome, String catalinaBase) {
        String classpath = catalinaHome + File.separator + "bin" + File.separator + "bootstrap.jar" + ";"
                + catalinaBase + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (!normalizeWindowsPathForCompare(catalinaHome).equals(normalizeWindowsPathForCompare(catalinaBase))) {
            classpath = classpath + ";" + catalinaHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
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
     * Splits at "=" or at whitespace, whichever comes first. "--StopMode=jvm" gives StopMode and
     * jvm; --JvmOptions "-Da=1;-Db=2" gives JvmOptions with the quotes stripped; a bare "--Flag"
     * gives an empty value.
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
        return new AbstractMap.SimpleEntry<>(key, stripOuterQuotes(value));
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
     * Names are looked up upper-cased, so %catalina_home% expands too. An unknown name such as
     * %TEMP% is left as written.
     */
    private String expandWindowsServiceVariables(String value, Map<String, String> variables) {
        Matcher matcher = Pattern.compile("%([^%]+)%").matcher(StrUtil.emptyToDefault(value, ""));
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

    private void verifyWindowsServiceTemplateParameters(String serviceName, File serviceExecutable, File binDir,
                                                        Map<String, String> parameters, String logPrefix) {
        // Install is checked through sc qc rather than //PS, and Description through sc
        // qdescription.
        if (parameters.containsKey("Install")) {
            verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
        }
        verifyWindowsServicePrintParameters(serviceName, serviceExecutable, binDir, parameters, logPrefix);
        String description = parameters.get("Description");
        if (StrUtil.isNotBlank(description)) {
            verifyWindowsServiceDescription(serviceName, description, binDir, logPrefix);
        }
    }

    private void verifyWindowsServicePrintParameters(String serviceName, File serviceExecutable, File binDir,
                                                     Map<String, String> expectedParameters, String logPrefix) {
        // Every expected key except Install must appear in the //PS output and compare equal. A
        // missing key fails just as a differing one does.
        List<String> outputLines = execWindowsDirectCommandChecked(
                binDir,
                serviceExecutable.getAbsolutePath(),
                "//PS//" + serviceName
        );
        Map<String, String> actualParameters = parseWindowsServicePrintParameters(outputLines);
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务 //PS 反查解析完成: service=" + serviceName
                + "，lines=" + outputLines.size() + "，parsedKeys=" + String.join(", ", actualParameters.keySet()));
        for (Map.Entry<String, String> entry : expectedParameters.entrySet()) {
            if ("Install".equals(entry.getKey())) {
                continue;
            }
            String actualValue = actualParameters.get(entry.getKey());
            if (actualValue == null) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查缺失: " + entry.getKey()
                        + "，实际: " + String.join(" | ", outputLines));
            }
            if (!windowsServiceParameterEquals(entry.getKey(), entry.getValue(), actualValue)) {
                throw new BaseException("500", logPrefix + "Windows 服务模板参数反查不匹配: " + entry.getKey()
                        + "，期望: " + entry.getValue()
                        + "，实际: " + actualValue);
            }
        }
        LoggerUtil.writeInfoLog(logPrefix + "Windows 服务模板参数反查通过: " + String.join(", ", expectedParameters.keySet()));
    }

    /**
     * Each line is read from its first "--" followed by a letter at the start of a word, then
     * split into tokens with quotes removed. "--Key=value" is split at "="; "--Key" takes the next
     * token unless that token is itself a known option. An unknown key still consumes its value
     * token, which is then dropped. "--StartMode jvm --JvmMs 128" gives StartMode=jvm and
     * JvmMs=128.
     */
    static Map<String, String> parseWindowsServicePrintParameters(List<String> outputLines) {
        Map<String, String> parameters = new LinkedHashMap<>();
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
                    if (i + 1 < tokens.size() && !isWindowsServiceTemplateOptionToken(tokens.get(i + 1))) {
                        value = tokens.get(++i);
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

    /**
     * Stopping the loop at length minus two keeps the letter check at i+2 in range.
     */
    private static int findWindowsServiceOptionStart(String line) {
        String value = StrUtil.emptyToDefault(line, "");
        for (int i = 0; i < value.length() - 2; i++) {
            if (value.charAt(i) == '-' && value.charAt(i + 1) == '-'
                    && (i <= 0 || Character.isWhitespace(value.charAt(i - 1)))
                    && Character.isLetter(value.charAt(i + 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Quotes toggle a quoted section and are removed, with no escape handling. --Description "A B"
     * gives [--Description, A B].
     */
    private static List<String> splitWindowsCommandLine(String commandLine) {
        List<String> tokens = new ArrayList<>();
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
     * JVM option lists compare after the same split and merge, so duplicate keys and -noverify do
     * not matter, but the order of the deduplicated options does. Other values compare after path
     * normalisation, so "C:/jdk" equals "c:\JDK".
     */
    static boolean windowsServiceParameterEquals(String key, String expected, String actual) {
        if ("JvmOptions".equals(key) || "JvmOptions9".equals(key)) {
            List<String> expectedOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(expected), Collections.emptyList(), false, false);
            List<String> actualOptions = mergeWindowsJvmOptions(splitWindowsJvmOptions(actual), Collections.emptyList(), false, false);
            return expectedOptions.equals(actualOptions);
        }
        return normalizeWindowsPathForCompare(expected).equals(normalizeWindowsPathForCompare(actual));
    }

    /**
     * Passes when any output line contains the expected text.
     */
    private void verifyWindowsServiceDescription(String serviceName, String expectedDescription, File binDir, String logPrefix) {
        List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qdescription", serviceName);
        for (String line : outputLines) {
            if (StrUtil.emptyToDefault(line, "").contains(expectedDescription)) {
                LoggerUtil.writeInfoLog(logPrefix + "Windows 服务描述反查通过: " + line.trim());
                return;
            }
        }
        throw new BaseException("500", logPrefix + "Windows 服务描述更新后反查不匹配，期望: " + expectedDescription
                + "，实际: " + String.join(" | ", outputLines));
    }

    /**
     * 检查退出码的直接命令执行，退出码非 0 时抛出异常。
     */
    private List<String> execWindowsDirectCommandChecked(File workDir, String executable, String... args) {
        // Throws on a non-zero exit, with the command and its output in the message. It is used
        // for Linux tar and chmod as well as for Windows tools.
        WindowsCommandResult result = execWindowsDirectCommand(workDir, executable, args);
        if (result.exitCode != 0) {
            throw new BaseException("500", "命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command)
                    + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    /**
     * 带超时的直接命令执行，退出码非 0 时抛出异常。
     */
    private List<String> execWindowsDirectCommandCheckedWithTimeout(File workDir, long timeoutMillis,
                                                                    String executable, String... args) {
        WindowsCommandResult result = execWindowsDirectCommandWithTimeout(workDir, timeoutMillis, executable, args);
        if (result.exitCode != 0) {
            throw new BaseException("500", "命令执行失败，exit=" + result.exitCode
                    + "，cmd=" + String.join(" ", result.command)
                    + "，输出: " + String.join(" | ", result.outputLines));
        }
        return result.outputLines;
    }

    /**
     * 直接命令执行（默认超时 30 分钟），不检查退出码，由调用方决定如何处理。
     */
    private WindowsCommandResult execWindowsDirectCommand(File workDir, String executable, String... args) {
        return execWindowsDirectCommandWithTimeout(workDir, TimeUnit.MINUTES.toMillis(WINDOWS_COMMAND_TIMEOUT_MINUTES), executable, args);
    }

    /**
     * 直接命令执行，带超时保护，标准错误合并到标准输出。
     */
    private WindowsCommandResult execWindowsDirectCommandWithTimeout(File workDir, long timeoutMillis,
                                                                     String executable, String... args) {
        // Arguments go straight to ProcessBuilder with no shell in between. Output is drained on a
        // daemon thread, so a process that fills its pipe cannot stall waitFor. On timeout the
        // process is destroyed and a BaseException thrown. After the process exits, the output
        // reader gets up to 10 seconds.
        List<String> command = new ArrayList<>();
        command.add(executable);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        Process process = null;
        FutureTask<byte[]> outputTask = null;
        try {
            LoggerUtil.writeInfoLog("TomcatUpgrader: 直接执行命令(检查退出码): " + String.join(" ", command));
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
                throw new BaseException("500", "命令执行超过" + Math.max(1L, timeoutMillis)
                        + "毫秒，已终止进程，cmd=" + String.join(" ", command));
            }
            int exitCode = process.exitValue();
            byte[] outputBytes = outputTask.get(10, TimeUnit.SECONDS);
            List<String> outputLines = decodeProcessOutput(outputBytes);
            return new WindowsCommandResult(command, exitCode, outputLines);
        } catch (BaseException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BaseException("500", "命令执行被中断，cmd=" + String.join(" ", command));
        } catch (Exception e) {
            throw new BaseException("500", "命令执行异常，cmd=" + String.join(" ", command)
                    + "，原因: " + e.getMessage());
        } finally {
            // Always destroys the process, which does nothing once it has exited. It then closes
            // the stream so the reader thread ends, and cancels the reader if it is still running.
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

    /**
     * 终止命令进程：先正常结束，10 秒内未退出则强制结束。
     */
    private void destroyProcess(Process process) {
        // Calls destroy first and destroyForcibly after ten seconds. An interrupt during the wait
        // forces the kill and restores the interrupt flag.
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

    /**
     * Decoded with the platform default charset. Blank output gives an empty list, and split drops
     * trailing empty lines.
     */
    private List<String> decodeProcessOutput(byte[] bytes) {
        String output = new String(bytes, Charset.defaultCharset());
        if (StrUtil.isBlank(output)) {
            return Collections.emptyList();
        }
        return Arrays.asList(output.split("\\r?\\n"));
    }

    /**
     * Windows 服务 Java 配置注册表快照。
     */
    static final class WindowsServiceJavaRegistrySnapshot {

        /**
         * An empty path marks a snapshot as unreadable, as produced by empty() for a service that
         * did not exist; restore then skips it.
         */
        private final String registryPath;

        private final Map<String, WindowsRegistryValueSnapshot> values;

        WindowsServiceJavaRegistrySnapshot(String registryPath, Map<String, WindowsRegistryValueSnapshot> values) {
            this.registryPath = StrUtil.emptyToDefault(registryPath, "");
            // Copied, so later changes to the caller's map do not affect the snapshot.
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
         * All five names must agree: each is either absent from both snapshots, or present in both
         * with the same type and data.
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
         * Maps JavaHome to JAVA_HOME and keeps JvmMs and JvmMx as raw text; Options and Options9
         * become lists. A blank options value still yields an empty list, which makes
         * mergeWindowsRegistryConfig drop the old JvmArgs.
         */
        Map<String, Object> toServiceConfig() {
            Map<String, Object> config = new HashMap<>();
            putRegistryValue(config, "JAVA_HOME", "JavaHome");
            putRegistryValue(config, "JvmMs", "JvmMs");
            putRegistryValue(config, "JvmMx", "JvmMx");
            putRegistryOptions(config, "Options", "Options");
            putRegistryOptions(config, "Options9", "Options9");
            return config;
        }

        private void putRegistryValue(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value != null) {
                config.put(configKey, value.getRawValue());
            }
        }

        /**
         * A raw value "-Da=1\0-Db=2" becomes [-Da=1, -Db=2]. An absent value leaves the key out,
         * so the merge keeps the service.bat options.
         */
        private void putRegistryOptions(Map<String, Object> config, String configKey, String valueName) {
            WindowsRegistryValueSnapshot value = getValue(valueName);
            if (value == null) {
                return;
            }
            if (StrUtil.isBlank(value.getRawValue())) {
                config.put(configKey, Collections.emptyList());
                return;
            }
            // 多字符串值中以字面 "\0" 分隔各项
            config.put(configKey, Arrays.asList(value.getRawValue().split("\\\\0")));
        }
    }

	/**
	 * 确保Windows服务已注册
	 */
	private boolean ensureWindowsServiceRegistered(String serviceName, String installPath,
	                                               boolean serviceExisted, String logPrefix, String targetId) {
		// An existing service keeps its service object and account: its path, template parameters
		// and startup type are updated, and false is returned. A service that appeared after the
		// upgrade started is refused. Otherwise service.bat registers the service, and it counts
		// as created only if it exists and sc qc shows the expected executable.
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
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg);
			}
		}
		if (!serviceExisted && windowsServiceExists(serviceName, installPath)) {
			throw new BaseException("500", logPrefix + "Windows 服务在注册前被其他操作创建，拒绝接管: " + serviceName);
		}
		try {
			registerWindowsService(serviceName, installPath, logPrefix, targetId);
			boolean serviceExistsAfterRegistration = windowsServiceExists(serviceName, installPath);
			File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
			boolean binaryPathMatches = serviceExistsAfterRegistration
					&& serviceExecutable != null
					&& windowsServiceExecutablePathMatches(
					execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName),
					serviceExecutable.getAbsolutePath());
			if (serviceExistsAfterRegistration && binaryPathMatches) {
				return isWindowsServiceCreatedByCurrentUpgrade(
						serviceExisted, true, serviceExistsAfterRegistration, binaryPathMatches);
			}
			throw new BaseException("500", logPrefix + "Windows 服务注册后路径校验失败，拒绝记录事务所有权: " + serviceName);
		} catch (RuntimeException e) {
			// A service registered here but not confirmed is removed again, since rollback is not told it owns it.
			if (!serviceExisted) {
				try {
					deleteWindowsServiceIfPresent(serviceName, installPath, logPrefix);
				} catch (Exception deleteException) {
					LoggerUtil.writeErrorLog(deleteException, logPrefix + "删除本次注册未完成的 Windows 服务失败: "
							+ deleteException.getMessage());
				}
			}
			throw e;
		}
	}

	/**
	 * All four conditions must hold.
	 */
	static boolean isWindowsServiceCreatedByCurrentUpgrade(boolean serviceExistedBefore, boolean registrationCompleted,
	                                                       boolean serviceExistsAfter, boolean binaryPathMatches) {
		return !serviceExistedBefore && registrationCompleted && serviceExistsAfter && binaryPathMatches;
	}

	/**
	 * Sets the image path to the quoted executable followed by //RS//<name>; sc takes the value as
	 * the argument after "binPath=". The result is read back with sc qc.
	 */
	private void updateWindowsServiceExecutablePath(String serviceName, File binDir, String logPrefix) {
		File serviceExecutable = resolveWindowsServiceExecutable(binDir, serviceName);
		if (serviceExecutable == null) {
			throw new BaseException("500", "未找到 Windows 服务可执行文件: " + binDir.getAbsolutePath());
		}

		String imagePath = "\"" + serviceExecutable.getAbsolutePath() + "\" //RS//" + serviceName;
		execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "binPath=", imagePath);
		verifyWindowsServiceExecutablePath(serviceName, serviceExecutable, binDir, logPrefix);
		LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径已更新: " + imagePath);
	}

	private void verifyWindowsServiceExecutablePath(String serviceName, File serviceExecutable, File binDir, String logPrefix) {
		List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
		if (windowsServiceExecutablePathMatches(outputLines, serviceExecutable.getAbsolutePath())) {
			LoggerUtil.writeInfoLog(logPrefix + "Windows 服务可执行路径反查通过: " + serviceExecutable.getAbsolutePath());
			return;
		}
		throw new BaseException("500", logPrefix + "Windows 服务可执行路径更新后反查不匹配，期望: "
				+ serviceExecutable.getAbsolutePath() + " //RS//" + serviceName + "，实际: "
				+ String.join(" | ", outputLines));
	}

	/**
	 * Prefers <serviceName>.exe, then any tomcat<digits>.exe, else the first other .exe in
	 * listFiles order; names ending in w.exe are never chosen. With tomcat9.exe and tomcat9w.exe
	 * present and no weaver_E10.exe, tomcat9.exe is returned. No candidates, or an unreadable
	 * directory, gives null.
	 */
	private File resolveWindowsServiceExecutable(File binDir, String serviceName) {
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
			String name = file.getName().toLowerCase(Locale.ROOT);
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

	private void updateWindowsServiceStartup(String serviceName, File binDir, String logPrefix) {
		execWindowsDirectCommandChecked(binDir, "sc.exe", "config", serviceName, "start=", "auto");
		verifyWindowsServiceStartupAuto(serviceName, binDir, logPrefix);
		LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型已更新为自动: " + serviceName);
	}

	/**
	 * Accepts a line containing AUTO_START or a START_TYPE of 2.
	 */
	private void verifyWindowsServiceStartupAuto(String serviceName, File binDir, String logPrefix) {
		List<String> outputLines = execWindowsDirectCommandChecked(binDir, "sc.exe", "qc", serviceName);
		for (String line : outputLines) {
			String normalizedLine = StrUtil.emptyToDefault(line, "").toUpperCase(Locale.ROOT);
			if (normalizedLine.contains("AUTO_START") || normalizedLine.matches(".*START_TYPE\\s*:\\s*2\\b.*")) {
				LoggerUtil.writeInfoLog(logPrefix + "Windows 服务启动类型反查通过: " + line.trim());
				return;
			}
		}
		throw new BaseException("500", logPrefix + "Windows 服务启动类型更新后反查不匹配，期望: AUTO_START，实际: "
				+ String.join(" | ", outputLines));
	}

	/**
	 * 注册Windows服务
	 */
	private void registerWindowsService(String serviceName, String installPath, String logPrefix, String targetId) {
		// Runs "cmd.exe /c service.bat install <name>" in bin, waits for the service to appear,
		// then sets automatic startup, all within one 30-minute deadline. The service account is
		// not changed.
		File binDir = new File(installPath, "bin");
		File serviceBat = new File(binDir, "service.bat");

		if (!serviceBat.exists()) {
			String errorMsg = logPrefix + "service.bat 不存在，无法注册服务: " + serviceBat.getAbsolutePath();
			LoggerUtil.writeInfoLog(errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}

		long deadlineNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(30);
		try {
			// 注册服务
			execWindowsDirectCommandCheckedWithTimeout(binDir,
					requireRemainingTimeoutMillis(deadlineNanos, logPrefix + "注册 Windows 服务超过阶段时限: " + serviceName),
					"cmd.exe", "/c", "service.bat", "install", serviceName);
			waitWindowsServiceExists(serviceName, binDir.getAbsolutePath(), logPrefix, deadlineNanos);
			updateWindowsServiceStartup(serviceName, binDir, logPrefix);
			LoggerUtil.writeInfoLog(logPrefix + "Windows 服务注册完成，未修改服务运行账号: " + serviceName);
		} catch (Exception e) {
			String errorMsg = logPrefix + "注册 Windows 服务失败: " + e.getMessage();
			LoggerUtil.writeErrorLog(e, errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}
	}

	/**
	 * Polls at the normal interval, with each query timeout clipped to the remaining time. A query
	 * error from windowsServiceExists propagates instead of being retried.
	 */
	private void waitWindowsServiceExists(String serviceName, String workDir, String logPrefix, long deadlineNanos) {
		int attempt = 0;
		while (remainingTimeoutMillis(deadlineNanos) > 0) {
			if (Thread.currentThread().isInterrupted()) {
				throw new BaseException("500", logPrefix + "等待 Windows 服务注册时被中断: " + serviceName);
			}
			attempt++;
			long queryTimeoutMillis = Math.min(remainingTimeoutMillis(deadlineNanos), TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
			if (windowsServiceExists(serviceName, workDir, queryTimeoutMillis)) {
				LoggerUtil.writeInfoLog(logPrefix + "Windows 服务已注册: " + serviceName);
				return;
			}
			LoggerUtil.writeInfoLog(logPrefix + "等待 Windows 服务注册完成: " + serviceName + " attempt=" + attempt);
			sleepQuietly(Math.min(TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_POLL_INTERVAL_SECONDS), remainingTimeoutMillis(deadlineNanos)));
		}
		throw new BaseException("500", "等待 Windows 服务注册超过30分钟: " + serviceName);
	}

	/**
	 * Returns 0 once the deadline is reached and at least 1 before it, so 0.4 ms left still reads
	 * as 1 ms and the loops run one more round.
	 */
	private long remainingTimeoutMillis(long deadlineNanos) {
		long remainingNanos = deadlineNanos - System.nanoTime();
		if (remainingNanos <= 0) {
			return 0;
		}
		return Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
	}

	/**
	 * Throws when the deadline has passed; otherwise returns min(remaining, 60 s), so 25,000 ms
	 * left gives 25,000.
	 */
	private long serviceQueryTimeoutMillis(long deadlineNanos) {
		return Math.min(requireRemainingTimeoutMillis(deadlineNanos, "Windows 服务操作超过阶段时限"),
				TimeUnit.SECONDS.toMillis(WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS));
	}

	private long requireRemainingTimeoutMillis(long deadlineNanos, String timeoutMessage) {
		long remainingMillis = remainingTimeoutMillis(deadlineNanos);
		if (remainingMillis <= 0) {
			throw new BaseException("500", timeoutMessage);
		}
		return remainingMillis;
	}

	/**
	 * Restores the interrupt flag instead of throwing; the waiting loops check the flag on their
	 * next round.
	 */
	private void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 校验升级包中的 Tomcat 目录结构
	 */
	private void validateTomcatPackageStructure(String tomcatFile, String targetId) {
		// 获取包所在的目录
		String parentDir = FileUtil.getParent(tomcatFile, 1);
		// The temp directory sits next to the package and carries a millisecond timestamp, and
		// finally always deletes it. The package must unpack to tomcat/ containing bin, conf and
		// lib, plus a catalina.sh and a server.xml that contains port="6666" when read as UTF-8.
		String tempDirName = "tomcat-update-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
		String tempDirPath = parentDir + File.separator + tempDirName;
		File tempDir = new File(tempDirPath);

		try {
			FileUtil.mkdir(tempDir);

			LoggerUtil.writeInfoLog("TomcatUpgrader: 校验升级包结构，解压命令: tar -zxf {} -C {}",
					new Object[]{tomcatFile, tempDirPath});
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");

			execWindowsDirectCommandChecked(tempDir, "tar", "-zxf", tomcatFile, "-C", tempDirPath);

			File tomcatRoot = new File(tempDirPath, "tomcat");
			validateTomcatReplaceDirectories(tomcatRoot, "Tomcat升级包", false);
			File catalina = new File(tomcatRoot, "bin" + File.separator + "catalina.sh");
			File serverXml = new File(tomcatRoot, "conf" + File.separator + "server.xml");
			if (!catalina.isFile() || !serverXml.isFile()) {
				throw new BaseException("500", "Tomcat升级包结构不正确，缺少 bin/catalina.sh 或 conf/server.xml");
			}
			if (!FileUtil.readUtf8String(serverXml).contains("port=\"6666\"")) {
				throw new BaseException("500", "Tomcat升级包 server.xml 缺少模板端口 port=\"6666\"，无法迁移现有服务端口");
			}

			LoggerUtil.writeInfoLog("TomcatUpgrader: Tomcat升级包结构校验通过");
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");

		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			String errorMsg = "Tomcat升级包结构校验失败: " + e.getMessage();
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg, new Object[]{e});

			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);

			throw new BaseException("500", errorMsg);
		} finally {
			FileUtil.del(tempDir);
		}
	}

	private void validateWindowsTomcatPackageStructure(String tomcatFile, String targetId) {
		String packageName = new File(tomcatFile).getName();
		// The name must start with apache-tomcat and end with .zip, ignoring case. findTomcatHome
		// then accepts a Tomcat home at any depth inside the archive.
		if (!StrUtil.startWithIgnoreCase(packageName, "apache-tomcat") || !StrUtil.endWithIgnoreCase(packageName, ".zip")) {
			String errorMsg = "Windows Tomcat升级包必须直接上传 apache-tomcat-*.zip，当前文件: " + packageName;
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		}

		String parentDir = FileUtil.getParent(tomcatFile, 1);
		String tempDirName = "tomcat-update-win-" + DateUtil.format(new Date(), "yyyyMMddHHmmssSSS");
		String tempDirPath = parentDir + File.separator + tempDirName;
		File tempDir = new File(tempDirPath);
		try {
			FileUtil.mkdir(tempDir);
			LoggerUtil.writeInfoLog("TomcatUpgrader: 校验Windows升级包结构，解压目录: " + tempDirPath);
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "正在校验Tomcat升级包结构");
			ZipUtil.unzip(tomcatFile, tempDirPath);
			File tomcatHome = findTomcatHome(tempDir);
			if (tomcatHome == null) {
				String errorMsg = "Windows Tomcat升级包结构不正确，apache-tomcat-*.zip 解压后缺少 bin、conf 或 lib";
				LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg);
				SendWsProcessor.getInstance().sendWebsocket(targetId,
						DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
				throw new BaseException("500", errorMsg);
			}
			LoggerUtil.writeInfoLog("TomcatUpgrader: Windows Tomcat升级包结构校验通过");
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + "Tomcat升级包结构校验通过");
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			String errorMsg = "Windows Tomcat升级包结构校验失败: " + e.getMessage();
			LoggerUtil.writeInfoLog("TomcatUpgrader: " + errorMsg, new Object[]{e});
			SendWsProcessor.getInstance().sendWebsocket(targetId,
					DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
			throw new BaseException("500", errorMsg);
		} finally {
			FileUtil.del(tempDir);
		}
	}
}
