package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 迁移前检查各服务的 JDK 版本是否一致
 */
public class MigrationJDKVersion {
    /** 检查结果：空串表示一致，否则为各服务的版本 */
    public static String messageString = "";

    /**
     * 读取每个 E10 java 服务 catalina.sh 中 JAVA_HOME 下 release 文件的 JAVA_VERSION，不全相同时写入 messageString
     */
    public static void checkJDKVersion() {
        Map<String, String> versions = new LinkedHashMap<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos();
        if (serverInfos != null) {
            for (ServerInfo serverInfo : serverInfos) {
                if (serverInfo.getMachineInfo() == null || serverInfo.getInstallPath() == null) {
                    continue;
                }
                String machineId = serverInfo.getMachineInfo().getId();
                String catalina = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                String javaHome = getJDKPath(catalina, machineId);
                if (javaHome == null || javaHome.isEmpty()) {
                    continue;
                }
                String version = "";
                for (String line : RemoteFileUtil.getLineContendForMachineId(javaHome + File.separator + "release", machineId)) {
                    if (line.startsWith("JAVA_VERSION=")) {
                        version = line.substring("JAVA_VERSION=".length()).replace("\"", "").trim();
                    }
                }
                versions.put(serverInfo.getIpPortServerName(), version);
            }
        }
        if (versions.values().stream().distinct().count() > 1) {
            StringBuilder sb = new StringBuilder();
            versions.forEach((server, version) -> sb.append(server).append(":").append(version).append(";"));
            messageString = sb.toString();
        } else {
            messageString = "";
        }
        SystemMigrationLogger.info("JDK版本检查:" + versions);
    }

    /**
     * catalina.sh 中未注释的 export JAVA_HOME= 的值；没有时为 null
     */
    public static String getJDKPath(String catalinaShPath, String machineId) {
        String javaHome = null;
        for (String line : RemoteFileUtil.getLineContendForMachineId(catalinaShPath, machineId)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#") || !trimmed.startsWith("export JAVA_HOME=")) {
                continue;
            }
            javaHome = trimmed.substring("export JAVA_HOME=".length()).replace("\"", "").trim();
        }
        return javaHome;
    }
}
