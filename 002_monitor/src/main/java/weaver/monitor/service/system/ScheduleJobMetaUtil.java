/*
 * Maps a scheduled job's class name to a module label and an author label for display. Module
 * lookup tries three sources in turn: a fixed table, then the place the class was loaded from (a
 * jar file name or a build-output directory), then package-prefix defaults. Results from the last
 * two are memoized per class name in a concurrent cache. Author lookup uses only its fixed table.
 * Both methods return "-" for a null name or when nothing matches. The two tables are filled once
 * during class initialization and only read after that.
 */
package weaver.monitor.service.system;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;

/**
 * Static-only helper. The two public getters are the entry points, and the private helpers run
 * only on a module-table miss the first time a given name is seen.
 */
public class ScheduleJobMetaUtil {
    /**
     * Used only by the private resolution helpers. They log a failure and return a fallback
     * instead of throwing, so a caller of getModuleName never sees an exception from location
     * parsing.
     */
    private static final Logger log = Logger.getLogger(ScheduleJobMetaUtil.class);

    /**
     * Memoizes location- or prefix-based module results for names absent from MODULE_MAP. Entries
     * are never removed, and the first clazz seen for a name decides the stored value for the life
     * of the process. A later call with another Class object, or with null, gets the cached value.
     * Null keys cannot reach this map because getModuleName returns early for a null name.
     */
    private static final Map<String, String> MODULE_CACHE = new ConcurrentHashMap<>();

    /**
     * Sentinel result for a null class name, a name with no author entry, a module that cannot be
     * resolved, or any exception during resolution. Callers cannot tell these cases apart.
     */
    private static final String UNKNOWN = "-";

    /**
     * Fixed class-name-to-module table, checked before the cache and before any class inspection.
     * It is a plain HashMap. Concurrent reads depend on it being written only in the static
     * initializer below, which completes before any thread can call a static method.
     */
    private static final Map<String, String> MODULE_MAP = new HashMap<>();

    static {
        // Keys are matched as exact, case-sensitive strings. A class that is renamed or moved to
        // another package no longer hits this table and falls through to location-based
        // resolution. Several classes share one module label, so values are not unique.
        MODULE_MAP.put("weaver.monitor.rule.file.LogCleanerRule", "monitor-core");
        MODULE_MAP.put("weaver.monitor.rule.scan.LoaderRule", "monitor-core");
        MODULE_MAP.put("weaver.monitor.rule.scan.ScannerRule", "monitor-core");
        MODULE_MAP.put("weaver.monitor.rule.scan.ScheReloadRule", "monitor-core");
        MODULE_MAP.put("weaver.monitor.rule.update.UpdaterRule", "monitor-core");
        MODULE_MAP.put("weaver.monitor.rule.ESMonitor.ESRule", "rule-ESMonitorRule");
        MODULE_MAP.put("weaver.monitor.rule.listening.ListeningRule", "rule-ListeningRule");
        MODULE_MAP.put("weaver.monitor.rule.listening.ListeningRule_bak", "rule-ListeningRule");
        MODULE_MAP.put("weaver.monitor.rule.listening.nacos.NacosListenerRule", "rule-ListeningRule");
        MODULE_MAP.put("weaver.monitor.rule.MysqlMonitor.MysqlMonitorRule", "rule-MysqlMonitorRule");
        MODULE_MAP.put("weaver.monitor.rule.check.NfsCheckRule", "rule-NfsCheckRule");
        MODULE_MAP.put("weaver.monitor.rule.redis.detail.RedisDetailMonitorRule", "rule-RedisDetailRule");
        MODULE_MAP.put("weaver.monitor.rule.RedisMonitor.RedisMonitorRule", "rule-RedisMonitorRule");
        MODULE_MAP.put("weaver.monitor.rule.RedisMonitor.RedisSlowLogRule", "rule-RedisMonitorRule");
        MODULE_MAP.put("weaver.monitor.rule.common.warn.WarningAIReportRule", "rule-WarningRule");
        MODULE_MAP.put("weaver.monitor.rule.common.warn.WarningRule", "rule-WarningRule");
        MODULE_MAP.put("weaver.monitor.rule.update.ApmAgent", "rule-apmagent");
        MODULE_MAP.put("weaver.monitor.rule.common.base.CheckServerDbConfigRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.ScanAppRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.ScanDbRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.ServerProcessScanRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.UpdateAroundServerStatusRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.dbTools.CreateDBToolsScriptRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.base.event.ServerEventCollectRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.cron.ClearLogJob", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.cron.DataSyncTaskJob", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.cron.PushTagJob", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.dataLog.DelLogRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.i18n.CreateLabelJson", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.i18n.I18nClearTempDataSchedule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.jvmstack.JVMStackCollectRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.serverOperation.AroundServerRepairRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.serverOperation.CopyDBRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.serverOperation.CopyJspRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.common.warnCenter.TableSizeRule", "rule-base");
        MODULE_MAP.put("weaver.monitor.rule.clearLogRule.ClearLogRule", "rule-clearLogRule");
        MODULE_MAP.put("weaver.monitor.rule.data.DataClear", "rule-data");
        MODULE_MAP.put("weaver.monitor.rule.e10DbConnectionPool.e10DbConnectionPoolRule", "rule-e10DbConnectionPool");
        MODULE_MAP.put("weaver.monitor.rule.common.ClearBakRecord", "rule-ecology.upgrade");
        MODULE_MAP.put("weaver.monitor.rule.common.CloudDelHistoryPackageSchedule", "rule-ecology.upgrade");
        MODULE_MAP.put("weaver.monitor.rule.common.UpgrateInitRule", "rule-ecology.upgrade");
        MODULE_MAP.put("weaver.monitor.rule.e10DbConnectionPool.ecologyJvmRule", "rule-ecologyJvm");
        MODULE_MAP.put("weaver.monitor.rule.e10LogLength.ServerLogLengthRule", "rule-ecologyJvm");
        MODULE_MAP.put("weaver.monitor.rule.ecologyJvmlocal.ProcessHandleLocalRule", "rule-ecologyJvm_local");
        MODULE_MAP.put("weaver.monitor.rule.ecologyJvmlocal.ecologyJvmLocalRule", "rule-ecologyJvm_local");
        MODULE_MAP.put("weaver.monitor.rule.backup.EmonitorBackupRule", "rule-emonitor_backup");
        MODULE_MAP.put("weaver.monitor.rule.ServerRuleInit", "rule-server");
        MODULE_MAP.put("weaver.monitor.rule.netty.handler.ThreadPoolHandler", "rule-server");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.CpuCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.CpuDetailCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.DiskSpaceCollectionLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.HandleCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.IOCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.LoadavgCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.MemCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.NETCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.PortsCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.SystemEventLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.ThreadPoolLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.ThreadsCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.UserCollectLocalRule", "rule-server_local");
        MODULE_MAP.put("weaver.monitor.rule.CollectApiJarInfoRule", "rule-snap_collectApiJarInfo");
        MODULE_MAP.put("weaver.monitor.rule.CommonTableCheckRule", "rule-snap_commonTableCheck");
        MODULE_MAP.put("weaver.monitor.rule.backup.ecology.EcologyBackupTask", "rule-system_backup");
        MODULE_MAP.put("weaver.monitor.rule.backup.mongodb.MongoDbBackupTask", "rule-system_backup");
        MODULE_MAP.put("weaver.monitor.rule.backup.nacos.NacosConfigBackupTask", "rule-system_backup");
        MODULE_MAP.put("weaver.monitor.rule.backup.nginx.NginxConfigBackupTask", "rule-system_backup");
        MODULE_MAP.put("weaver.monitor.rule.api.Util.OutSideSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.clearCloudUpgrade.ClearCloudUpgradeHis", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.h2Compact.H2ShutdownCompactRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.h2Compact.H2StableDiskRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.prepareRobotPacket.PrepareRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanASMAttach", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanCheckService", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanCpuTOP", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerLog", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerRun", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerUpdateRobot", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanErrorRobotClean", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanEsData", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanImRestart", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanK8sServer", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanLogClear", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMerageAttach", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMongoDB", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMysqlSqlLog", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanNacosLog", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanNginxData", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanRabbitMqView", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanResetPass", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanRobotDoingShell", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerAttach", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerCpu", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerSave", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanSystemView", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.ScanUpdateMonitor", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scanRobot.scanRobotRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.scheduleWebStatusCheck.TimingRestartRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.system.AutoUpdateSetting", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.agent.AgentListInit", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.arthas.ArthasTimeoutProcessKillSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.arthas.ArthasTunnetProcessStart", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.arthas.InitializationArthasPort", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.arthas.NginxLogArchiverBySizeSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.arthas.NginxLogArchiverByTimeSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.dashBoardCards.CardDataSocketRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.fileMonitor.util.ScanMd5Service", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.fileMonitor.util.WatchFileSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.SecondevCheck", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevDepSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileCompareSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileSyncSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevPushAndCleanSchedule", "rule-ui");
        MODULE_MAP.put("weaver.monitor.rule.common.ui.task.RunDailyTask", "rule-ui");
    }

    /**
     * Fixed class-name-to-author table. Unlike module lookup, nothing is derived from the class
     * itself, so any name missing here yields "-". Like MODULE_MAP, it is written only during
     * static initialization and is read-only afterwards.
     */
    private static final Map<String, String> AUTHOR_MAP = new HashMap<>();

    static {
        // Adding a job means adding entries here and in MODULE_MAP separately. A name present in
        // only one table resolves normally there and falls back in the other.
        AUTHOR_MAP.put("weaver.monitor.rule.file.LogCleanerRule", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.scan.LoaderRule", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.scan.ScannerRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.scan.ScheReloadRule", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.update.UpdaterRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.ESMonitor.ESRule", "dave");
        AUTHOR_MAP.put("weaver.monitor.rule.listening.ListeningRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.listening.ListeningRule_bak", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.listening.nacos.NacosListenerRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.MysqlMonitor.MysqlMonitorRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.check.NfsCheckRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.redis.detail.RedisDetailMonitorRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.RedisMonitor.RedisMonitorRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.RedisMonitor.RedisSlowLogRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.warn.WarningAIReportRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.warn.WarningRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.update.ApmAgent", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.CheckServerDbConfigRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.ScanAppRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.ScanDbRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.ServerProcessScanRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.UpdateAroundServerStatusRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.dbTools.CreateDBToolsScriptRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.base.event.ServerEventCollectRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.cron.ClearLogJob", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.common.cron.DataSyncTaskJob", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.common.cron.PushTagJob", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.common.dataLog.DelLogRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.i18n.CreateLabelJson", "frank");
        AUTHOR_MAP.put("weaver.monitor.rule.common.i18n.I18nClearTempDataSchedule", "frank");
        AUTHOR_MAP.put("weaver.monitor.rule.common.jvmstack.JVMStackCollectRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.serverOperation.AroundServerRepairRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.serverOperation.CopyDBRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.serverOperation.CopyJspRule", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.common.warnCenter.TableSizeRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.clearLogRule.ClearLogRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.data.DataClear", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.e10DbConnectionPool.e10DbConnectionPoolRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ClearBakRecord", "grace");
        AUTHOR_MAP.put("weaver.monitor.rule.common.CloudDelHistoryPackageSchedule", "heidi");
        AUTHOR_MAP.put("weaver.monitor.rule.common.UpgrateInitRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.e10DbConnectionPool.ecologyJvmRule", "ivan");
        AUTHOR_MAP.put("weaver.monitor.rule.e10LogLength.ServerLogLengthRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.ecologyJvmlocal.ProcessHandleLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.ecologyJvmlocal.ecologyJvmLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.backup.EmonitorBackupRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.ServerRuleInit", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.netty.handler.ThreadPoolHandler", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.CpuCollectLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.CpuDetailCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.DiskSpaceCollectionLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.HandleCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.IOCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.LoadavgCollectLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.MemCollectLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.NETCollectLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.PortsCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.SystemEventLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.ThreadPoolLocalRule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.ThreadsCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.warning.serverLocalCollectRule.UserCollectLocalRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.CollectApiJarInfoRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.CommonTableCheckRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.backup.ecology.EcologyBackupTask", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.backup.mongodb.MongoDbBackupTask", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.backup.nacos.NacosConfigBackupTask", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.backup.nginx.NginxConfigBackupTask", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.api.Util.OutSideSchedule", "dave");
        AUTHOR_MAP.put("weaver.monitor.rule.common.clearCloudUpgrade.ClearCloudUpgradeHis", "dave");
        AUTHOR_MAP.put("weaver.monitor.rule.common.h2Compact.H2ShutdownCompactRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.h2Compact.H2StableDiskRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.prepareRobotPacket.PrepareRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanASMAttach", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanAutoRestartRobot", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanCheckService", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanCpuTOP", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerLog", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerRun", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanDockerUpdateRobot", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanErrorRobotClean", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanEsData", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanImRestart", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanK8sServer", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanLogClear", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMerageAttach", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMongoDB", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanMysqlSqlLog", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanNacosLog", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanNginxData", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanRabbitMqView", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanResetPass", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanRobotDoingShell", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerAttach", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerCpu", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanServerSave", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanSystemView", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.ScanUpdateMonitor", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scanRobot.scanRobotRule", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.common.scheduleWebStatusCheck.TimingRestartRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.serverInfoCheck.ServerInfoCheckRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.system.AutoUpdateSetting", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.agent.AgentListInit", "alice");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.arthas.ArthasTimeoutProcessKillSchedule", "frank");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.arthas.ArthasTunnetProcessStart", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.arthas.InitializationArthasPort", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.arthas.NginxLogArchiverBySizeSchedule", "judy");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.arthas.NginxLogArchiverByTimeSchedule", "mallory");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.dashBoardCards.CardDataSocketRule", "bob");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.dashBoardCards.MainWarningSocketRule", "erin");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.fileMonitor.util.ScanMd5Service", "dave");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.fileMonitor.util.WatchFileSchedule", "dave");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.SecondevCheck", "oscar");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevDepSchedule", "carol");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileCompareSchedule", "oscar");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileSchedule", "oscar");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileSyncSchedule", "oscar");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.services.secondev.util.SecondevPushAndCleanSchedule", "oscar");
        AUTHOR_MAP.put("weaver.monitor.rule.common.ui.task.RunDailyTask", "carol");
    }


    /**
     * Private so the utility cannot be instantiated; every member is static.
     */
    private ScheduleJobMetaUtil() {
    }

    /**
     * Resolves a module label in order of cost: null name gives "-", then a table hit is returned
     * directly, and only then is the cached resolution consulted. For example,
     * "weaver.monitor.rule.ServerRuleInit" returns "rule-server" without touching clazz. clazz may
     * be null, in which case only the package-prefix rules can apply.
     */
    public static String getModuleName(String className, Class<?> clazz) {
        if (className == null) {
            return UNKNOWN;
        }
        // A table hit never reaches MODULE_CACHE, so fixed entries override whatever the class
        // location would suggest and are not duplicated in the cache.
        String mapped = MODULE_MAP.get(className);
        if (mapped != null) {
            return mapped;
        }
        // computeIfAbsent runs resolveModule at most once per name and stores its result.
        // resolveModule never returns null, so every miss, including "-" from an error, is stored
        // and not retried on later calls.
        return MODULE_CACHE.computeIfAbsent(className, k -> resolveModule(k, clazz));
    }

    /**
     * clazz is accepted but not used. The result depends only on AUTHOR_MAP. For example, a name
     * with no entry, or a null name, gives "-".
     */
    public static String getAuthorName(String className, Class<?> clazz) {
        if (className == null) {
            return UNKNOWN;
        }
        return AUTHOR_MAP.getOrDefault(className, UNKNOWN);
    }

    /**
     * Derives a module label for a name missing from MODULE_MAP. It prefers the class's code
     * location, then falls back to package prefixes, then to "-". It never returns null, which
     * lets the caller's computeIfAbsent always store an entry. Any exception is logged and turned
     * into "-", and that value is then cached.
     */
    private static String resolveModule(String className, Class<?> clazz) {
        try {
            // Location parsing is skipped entirely without a Class object. A location that yields
            // no module (null from either helper) also falls through to the prefix rules rather
            // than ending with "-".
            if (clazz != null) {
                String location = getClassLocation(clazz);
                if (location != null) {
                    String module = parseModuleFromLocation(location);
                    if (module != null) {
                        return module;
                    }
                }
            }
            // Prefix defaults for classes whose location gave nothing. For example,
            // "weaver.monitor.robot.Foo" gives "e-monitor-robot", "weaver.monitor.rule.x.Bar"
            // gives "rule-base", and anything else gives "-". The trailing dots keep a package
            // such as "weaver.monitor.ruleset" from matching.
            if (className.startsWith("weaver.monitor.robot.")) {
                return "e-monitor-robot";
            }
            if (className.startsWith("weaver.monitor.rule.")) {
                return "rule-base";
            }
            return UNKNOWN;
        } catch (Exception e) {
            log.error("resolveModule error, className: {}", className, e);
            return UNKNOWN;
        }
    }

    /**
     * Turns a code-source URL string into a module name. A jar location gives the jar file name
     * minus any version suffix. A directory location gives the directory name just before a known
     * build-output or source-tree segment. It returns null when neither shape fits or on error, so
     * resolveModule moves on to the prefix rules.
     */
    private static String parseModuleFromLocation(String location) {
        try {
            // Covers both a plain jar URL and the "jar!/" form used for nested jar URLs. Any other
            // location, including one with "!/" followed by an inner path, is handled as a
            // directory.
            if (location.endsWith(".jar") || location.endsWith(".jar!/")) {
                // Drops the two-character "!/" so that the last slash found below is the one
                // before the jar file name.
                String jarPath = location.endsWith("!/") ? location.substring(0, location.length() - 2) : location;
                int lastSlash = jarPath.lastIndexOf('/');
                String jarName = jarPath.substring(lastSlash + 1);
                // Removes everything from the first hyphen followed by a digit up to the ".jar"
                // ending. For example, "rule-ui-1.2.3.jar" becomes "rule-ui", and
                // "e-monitor-robot-2.0.jar" becomes "e-monitor-robot", because the earlier hyphens
                // are followed by letters. The jar branch does not URL-decode, so percent-encoded
                // characters in the file name stay encoded.
                jarName = jarName.replaceAll("-[\\d].*\\.jar$", "");
                // Handles jars with no version suffix, where the regex matched nothing. For
                // example, "rule-base.jar" becomes "rule-base".
                if (jarName.endsWith(".jar")) {
                    jarName = jarName.substring(0, jarName.length() - 4);
                }
                return jarName;
            }

            // URL.toString keeps percent-encoding, such as %20 for a space. Decoding first lets
            // the marker search and the returned directory name use the real characters. A
            // malformed escape throws and is handled by the catch below as null.
            String path = URLDecoder.decode(location, StandardCharsets.UTF_8.name());

            // Markers are tried in a fixed order: the first is the compiled-classes directory of
            // one common build layout, the second is that of another, and the third is a source
            // tree. Only the first marker found is used, so a path containing several of them is
            // cut at the earliest marker in this order, not the earliest in the string.
            String marker = "/target/classes/";
            int idx = path.indexOf(marker);
            if (idx < 0) {
                marker = "/build/classes/java/main/";
                idx = path.indexOf(marker);
            }
            if (idx < 0) {
                marker = "/src/main/java/";
                idx = path.indexOf(marker);
            }
            // idx must be positive, so a marker at the very start, with no parent directory,
            // yields null. For example, "file:/home/u/proj/rule-ui/target/classes/" is cut to
            // "file:/home/u/proj/rule-ui", and the text after the last slash, "rule-ui", is
            // returned.
            if (idx > 0) {
                String modulePath = path.substring(0, idx);
                int slash = modulePath.lastIndexOf('/');
                return modulePath.substring(slash + 1);
            }

            // No jar suffix and no known marker, for example a class loaded from some other
            // directory; the caller then applies the package-prefix defaults.
            return null;
        } catch (Exception e) {
            log.error("parseModuleFromLocation error, location: {}", location, e);
            return null;
        }
    }

    /**
     * Follows the ProtectionDomain, then the CodeSource, then the location URL. Any of them may be
     * null, for example for classes with no code source, and then null is returned instead of
     * throwing. Exceptions such as a security check rejecting getProtectionDomain are logged and
     * also give null.
     */
    private static String getClassLocation(Class<?> clazz) {
        try {
            ProtectionDomain pd = clazz.getProtectionDomain();
            if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
                return null;
            }
            // The string form is a URL, for example with a "file:" scheme, which is why
            // parseModuleFromLocation searches for slash-delimited markers and decodes
            // percent-escapes.
            return pd.getCodeSource().getLocation().toString();
        } catch (Exception e) {
            log.error("getClassLocation error, class: {}", clazz, e);
            return null;
        }
    }
}
