package weaver.monitor.upgrade.microup;

import java.io.File;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * 升级中心在运维平台主节点上的目录
 */
public class GCONSTUClient {

    public static String emonitorRootPath = rootPath();

    public static String versionupgradePath = emonitorRootPath + "versionupgrade" + File.separator;

    /**
     * 升级前的文件备份
     */
    public static String bakRecordPath = versionupgradePath + "bakRecord" + File.separator;

    /**
     * 升级包解压目录
     */
    public static String unzipVersionTempPath = versionupgradePath + "unziptemp" + File.separator;

    /**
     * 下载目录，由 /cd/downloadFile 提供下载
     */
    public static String downloadPath = emonitorRootPath + "app" + File.separator + "download" + File.separator;

    public static String upgradeCenterPath = emonitorRootPath + "app" + File.separator + "upgradeCenter" + File.separator;

    public static String sqlExecuteRootPath = upgradeCenterPath + "sqlexecute" + File.separator;

    /**
     * 升级后保存的各服务配置文件：configed/&lt;标签&gt;/nacosFile/&lt;dataId&gt;，同目录两级之上为 customConfigRule.json
     */
    public static String configedPath = sqlExecuteRootPath + "public" + File.separator + "configed" + File.separator;

    /**
     * 升级后自动导出的版本文件
     */
    public static String versionJsonPath = sqlExecuteRootPath + "public" + File.separator + "versionJson" + File.separator;

    /**
     * docker 升级日志目录
     */
    public static String dockerUrl = upgradeCenterPath + "dockerurl" + File.separator;

    private static String rootPath() {
        String root = ConfigPath.EMONITOR_ROOT_PATH;
        return root.endsWith("/") || root.endsWith(File.separator) ? root : root + File.separator;
    }
}
