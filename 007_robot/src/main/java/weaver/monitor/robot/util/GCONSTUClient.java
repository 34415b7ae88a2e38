/*
 * Builds the fixed upgrade directory layout under the robot's resin home, and resolves per-server
 * temporary and root paths from the upgrade process registered for a server id. The static path
 * fields are set in textual order at class load, and each one extends a field declared above it,
 * so that declaration order must be kept. The per-server methods look the id up in
 * UpProcessManager.upProcessMap and need an entry for it, because its UpServerInfo is read without
 * a check.
 */
package weaver.monitor.robot.util;

import java.io.File;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.upgrade.microup.UpProcessManager;

public class GCONSTUClient {
    /**
     * 本地服务管理
     */
    public static UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    /**
     * 监控所在根目录
     */
    public static String monitorRootPath = UpFileUtil.formatPath(HelperRobot.getInstance().getRobotResinHome() + File.separator);

    /**
     * 升级所需文件 根目录
     */
    public static String versionupgradePath = monitorRootPath + "versionupgrade" + File.separatorChar;

    /**
     * 升级压缩包 根目录
     */
    public static String uploadPackagePath = versionupgradePath + "uploadpackage" + File.separator;
    /**
     * 备份记录文件 根目录
     */
    public static final String bakRecordPath = versionupgradePath + "bakRecord" + File.separator;
    /**
     * 历史升级压缩包
     */
    public static String historyPackagePath = versionupgradePath + "historypackage" + File.separator;

    /**
     * 升级中心 根目录
     */
    public static String upgradeCenterPath = monitorRootPath + "app" + File.separator + "upgradeCenter" + File.separator;
    /**
     * sql执行 根目录
     */
    public static String sqlExecuteRootPath = upgradeCenterPath + "sqlexecute" + File.separator;
    /**
     * 版本信息历史 根目录
     */
    public static final String versionInfoHisPath = upgradeCenterPath + "sqlexecute/public/versionInfoHis/";
    /**
     * 备份排除规则 文件路径
     */
    public static String bakFileFilterRules = upgradeCenterPath + "config" + File.separator + "bakFileFilterRules.properties";

    private GCONSTUClient() {
    }

    /**
     * A single instance is created eagerly behind the private constructor; every other member is
     * static, so callers can use those members without it.
     */
    private static GCONSTUClient GCONSTUClient_ins = new GCONSTUClient();

    public static GCONSTUClient getInstance() {
        return GCONSTUClient_ins;
    }


    /**
     * 获取解压归档路径
     *
     * @param serverId::String
     */
    public static String getUnzipTempPath(String serverId) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverId);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        //e10-front 解压到安装目录的上级目录
        if ("e10-front".equalsIgnoreCase(serverInfo.getServerName())) {
            return UpFileUtil.formatPath(UpFileUtil.getParentPath(serverInfo.getInstallPath()) + File.separator + "versionupgrade" + File.separator + "unziptemp" + File.separator);
        }
        return UpFileUtil.formatPath(serverInfo.getInstallPath() + File.separator + "versionupgrade" + File.separator + "unziptemp" + File.separator);
    }

    /**
     * 获取本地备份路径
     *
     * @param serverid::String
     */
    public static String getBakupTempPath(String serverid) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverid);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        // Only the install path goes through formatLinuxPath; the segments appended after it use
        // File.separator. getUnzipTempPath, by contrast, formats the whole result.
        return UpFileUtil.formatLinuxPath(serverInfo.getInstallPath()) + File.separator + "versionupgrade" + File.separator + "bakuptemp" + File.separator;
    }

    //获取服务根目录
    public static String getRootDir(String serverid) {
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverid);
        UpServerInfo serverInfo = upProcess.getUpServerInfo();
        return UpFileUtil.formatLinuxPath(serverInfo.getRootDir() + File.separator);
    }

}
