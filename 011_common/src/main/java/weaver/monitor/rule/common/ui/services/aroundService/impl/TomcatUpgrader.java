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

public class TomcatUpgrader implements MiddlewareUpgrader {
    private static final String LOG_PREFIX = "TomcatUpgrader: ";
    /**
     * Static, so at most one upgrade runs at a time across all TomcatUpgrader instances from this
     * class. foregroundUpgradeRunning below is per instance.
     */
    private static final AtomicBoolean TOMCAT_UPGRADE_RUNNING = new AtomicBoolean(false);
    private static final Object TOMCAT_UPGRADE_STATE_LOCK = new Object();

    private static final long SERVICE_STOP_TIMEOUT_MINUTES = 30;
    private static final long BACKSERVER_CHECK_INTERVAL_SECONDS = 60;
    private static final long BACKSERVER_WAIT_TIMEOUT_MINUTES = 60;
    private static final long START_COMMAND_DISPATCH_TIMEOUT_MINUTES = 60;
    private static final int MAX_LIFECYCLE_CONCURRENCY = 50;
    /**
     * Two hours is 7,200,000 ms, well within int range, so the cast keeps the value.
     */
    private static final int REMOTE_UPGRADE_SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.HOURS.toMillis(2);
    private static final int REMOTE_UPGRADE_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);
    private static final long WINDOWS_COMMAND_TIMEOUT_MINUTES = 30;
    private static final long WINDOWS_SERVICE_STATE_TIMEOUT_MINUTES = 30;
    private static final long WINDOWS_SERVICE_QUERY_TIMEOUT_SECONDS = 60;
    private static final long WINDOWS_SERVICE_POLL_INTERVAL_SECONDS = 5;
    private static final long WINDOWS_SERVICE_START_TIMEOUT_SECONDS = 120;
    private static final long WINDOWS_SERVICE_STABILITY_SECONDS = 10;
    private static final int WINDOWS_UPGRADE_PROTOCOL_VERSION = 2;
    private static final String WINDOWS_UPGRADE_CAPABILITY_ACTION = "getTomcatWindowsUpgradeCapabilities";
    private static final String WINDOWS_TRANSACTIONAL_UPGRADE_ACTION = "upgradeMiddlewareWindowsTransactional";

    private static final long PROCESS_DESTROY_GRACE_SECONDS = 10;
    private static final List<String> TOMCAT_REPLACE_DIRS = Arrays.asList("bin", "conf", "work", "lib");
    private static final List<String> WINDOWS_SERVICE_BAT_CONFIG_KEYS = Arrays.asList(
            "JvmMx", "JvmMs", "CATALINA_BASE", "CATALINA_HOME", "JAVA_HOME", "JvmArgs");
    private static final List<String> WINDOWS_SERVICE_TEMPLATE_SYNC_KEYS = Arrays.asList(
            "Description", "Install", "Classpath", "StartMode", "StopMode", "StartPath",
            "StopPath", "StartClass", "StopClass", "StartParams", "StopParams", "StopTimeout",
            "JavaHome", "JvmOptions", "JvmOptions9", "JvmMs", "JvmMx");
    /**
     * Entries are lower case, so a lookup matches only when the option name has been lower-cased
     * first.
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
    private static final List<String> WINDOWS_SERVICE_JAVA_REGISTRY_VALUE_NAMES = Arrays.asList(
            "Options", "Options9", "JavaHome", "JvmMs", "JvmMx");
    private static final String WINDOWS_TOMCAT_TEMPLATE_PORT = "85";
    private static final String WINDOWS_TOMCAT_LEGACY_TEMPLATE_PORT = "6666";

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

    MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    private final Object dependentStartLock = new Object();
    private final Map<String, PendingDependentStart> pendingDependentStarts = new HashMap<>();
    private final Set<String> activeStopServerKeys = new HashSet<>();
    private final Set<String> activeStartServerKeys = new HashSet<>();
    private ScheduledExecutorService dependentStartExecutor;
    /**
     * Written only while holding dependentStartLock.
     */
    private boolean foregroundUpgradeRunning;

    @Override
    public void checkEnvironment() {
        LoggerUtil.writeInfoLog("开始执行Tomcat升级环境检查");
        if (!PlatformConfigHelper.isTomcat()) {
            throw new BaseException("500", "不支持非 Tomcat 中间件升级");
        }
        // A missing or empty setting counts as "0". Only the exact string "1" allows an upgrade.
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
        // The compare-and-set and the foreground flag change happen under one state lock, so the
        // release path never sees the global flag held without the foreground flag set.
        synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
            lockAcquired = TOMCAT_UPGRADE_RUNNING.compareAndSet(false, true);
            if (lockAcquired) {
                synchronized (dependentStartLock) {
                    foregroundUpgradeRunning = true;
                }
            }
        }
        // A rejected call leaves the flag untouched, sends a timestamped message to the target's
        // websocket, then throws.
        if (!lockAcquired) {
            String errorMsg = "已有Tomcat升级任务正在执行，本次升级已阻断";
            LoggerUtil.writeInfoLog(LOG_PREFIX + errorMsg);
            SendWsProcessor.getInstance().sendWebsocket(targetId, DateUtil.format(new Date(), "[yyyy-MM-dd HH:mm:ss] ") + errorMsg);
            throw new BaseException("500", errorMsg);
        }

        // Any exception from the upgrade still runs the release logic below before it propagates.
        try {
            doUpgradeMiddleware(fileName, targetId);
        } finally {
            // The upgrade lock stays held while background start/stop work is still outstanding
            boolean releaseUpgradeLock;
            // Lock order is the state lock first, then dependentStartLock, the same order as the
            // acquisition path above. Taking them the other way round elsewhere could deadlock.
            synchronized (TOMCAT_UPGRADE_STATE_LOCK) {
                synchronized (dependentStartLock) {
                    foregroundUpgradeRunning = false;
                    // The foreground flag is cleared before this check, so only background start
                    // or stop work can keep the global flag set. While it stays set, every new
                    // upgrade call is rejected.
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

}
