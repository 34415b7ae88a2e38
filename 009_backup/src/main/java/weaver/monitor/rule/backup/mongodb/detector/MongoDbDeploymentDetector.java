/*
 * Builds a shell command that runs mongodump for one server and then creates a completion marker
 * file, with the command's form chosen by how MongoDB is deployed. The public entry point first
 * requires an install path. detectDeploymentType then picks Windows from the machine type or host
 * OS; otherwise it maps the deploy type that ServiceUtil reports for "mongodb" onto container or
 * virtual machine. Each generator reads host, port and password from one Nacos data id, fills in
 * defaults, builds the dump path with buildBackupPath and appends the marker step. The result is
 * wrapped in BackupCommand, and an empty command with type UNKNOWN tells callers that no backup
 * should run.
 */
package weaver.monitor.rule.backup.mongodb.detector;

import cn.hutool.system.SystemUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * @Description 备份-MongoDB部署方式检测工具类
 */
public class MongoDbDeploymentDetector {
    
    // 容器部署默认容器名称
    public static final String DEFAULT_CONTAINER_NAME = "mongodb";
    // 容器内备份目录（容器内挂载路径）
    public static final String CONTAINER_BACKUP_DIR = "/data/db/backup";
    /**
     * The marker is created inside the dump directory only after mongodump exits successfully,
     * because it is chained with &&, so its presence shows the dump finished.
     */
    public static final String COMPLETION_MARKER_FILE = ".backup-complete";

    
    /**
     * 生成备份命令
     * 
     * @param serverInfo      服务器对象
     * @param backupFileName  备份文件名
     * @return 备份命令和部署类型
     */
    public BackupCommand detectAndGenerateBackupCommand(ServerInfo serverInfo, String backupFileName) {
        // Passing null makes the generators fall back to the backup folder under the install path,
        // or to the fixed directory in the container case.
        return detectAndGenerateBackupCommand(serverInfo, backupFileName, null);
    }
    
    /**
     * 生成备份命令（支持本次任务备份目录路径）
     * 
     * @param serverInfo          服务器对象
     * @param backupFileName      备份文件名
     * @param hostBackupBasePath  本次任务备份目录路径，为空时使用安装目录下的备份路径
     * @return 备份命令和部署类型
     */
    public BackupCommand detectAndGenerateBackupCommand(ServerInfo serverInfo, String backupFileName, String hostBackupBasePath) {
        // serverInfo and its machine info must be non-null, because the IP is read for logging
        // before any check.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 开始检测服务器[%s]的MongoDB部署方式", 
            serverInfo.getMachineInfo().getIp()));
        
        // 首先检查服务器配置中是否有MongoDB安装路径
        if (StringUtils.isBlank(serverInfo.getInstallPath())) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法生成备份命令", 
                serverInfo.getMachineInfo().getIp()));
                // An empty command and an empty container name mark a result that callers should
                // not execute.
                return new BackupCommand("", DeploymentType.UNKNOWN, "");
        }
        
        // 简化部署类型检测：从接口获取，如果不匹配预定义值则返回未知类型，不进行备份
        DeploymentType deploymentType = detectDeploymentType(serverInfo);

        // UNKNOWN, and any value not listed, falls through to the default branch.
        switch (deploymentType) {
            case CONTAINER:
                return generateContainerBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            case VIRTUAL_MACHINE:
                // generateVirtualMachineBackupCommand中会重新检查安装路径
                return generateVirtualMachineBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            case WINDOWS_MACHINE:
                return generateWindowsMachineBackupCommand(serverInfo, backupFileName, hostBackupBasePath);
            default:
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]无法检测到有效的MongoDB部署方式", 
                    serverInfo.getMachineInfo().getIp()));
                return new BackupCommand("", DeploymentType.UNKNOWN, "");
        }
    }
    
    /**
     * 检测MongoDB部署类型
     * 简化逻辑：Windows机器使用Windows部署；否则从接口获取，如果是docker、k8s、normal或vm，使用对应的部署方式；否则不进行备份
     * 
     * @param serverInfo 服务器对象
     * @return 部署类型（容器部署、虚拟机部署、Windows部署、未知部署）
     */
    private DeploymentType detectDeploymentType(ServerInfo serverInfo) {
        try {
            if (isWindowsMachine(serverInfo)) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到Windows系统，使用虚拟机部署模式",
                    serverInfo.getMachineInfo().getIp()));
                return DeploymentType.WINDOWS_MACHINE;
            }

            // The lookup passes only the service name and no data from serverInfo, so the answer
            // does not depend on which server is being backed up.
            String mongodbDeployType = ServiceUtil.getServerDeployType("mongodb");

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检测到MongoDB部署类型：%s", 
                serverInfo.getMachineInfo().getIp(), 
                StringUtils.isNotBlank(mongodbDeployType) ? mongodbDeployType : "未知"));

            if (StringUtils.isNotBlank(mongodbDeployType)) {
                // Matching is exact and case-sensitive, so values such as "Docker" or " vm" give
                // UNKNOWN.
                if ("docker".equals(mongodbDeployType) || "k8s".equals(mongodbDeployType)) {
                    return DeploymentType.CONTAINER;
                } else if ("normal".equals(mongodbDeployType) || "vm".equals(mongodbDeployType)) {
                    return DeploymentType.VIRTUAL_MACHINE;
                }
            }

            return DeploymentType.UNKNOWN;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]部署检测失败：%s", 
                serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return DeploymentType.UNKNOWN;
        }
    }
    
    /**
     * 生成容器部署备份命令
     * 从Nacos配置中获取MongoDB连接信息
     */
    private BackupCommand generateContainerBackupCommand(ServerInfo serverInfo, String backupDirName, String hostBackupBasePath) {
        // 从Nacos配置中获取MongoDB连接参数
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        // A blank host or port falls back below, while a blank password stays empty and reaches
        // the command as the quoted empty string ''.
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");

        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            port = "20501";
        }

        // 使用默认容器名称
        String containerName = DEFAULT_CONTAINER_NAME;
        // 容器部署时，使用固定的容器内路径（容器内挂载路径）
        String containerBackupDir = resolveContainerBackupDir(serverInfo, hostBackupBasePath);
        // This container-side path feeds only the marker step; the -o argument below is built from
        // the same two parts, so for a directory "dump1" both resolve to "/data/db/backup/dump1".
        String backupPath = buildBackupPath(containerBackupDir, backupDirName, "/");

        // 使用docker exec执行命令
        String command = String.format("docker exec -i %s mongodump -h %s --port %s -u admin -p %s --authenticationDatabase admin -o %s/%s",
            containerName, host, port, quoteUnixPath(StringUtils.defaultString(password)), containerBackupDir, backupDirName);
        // The marker is touched through a second docker exec in the same container, so it lands
        // beside the dump files.
        command = appendCompletionMarkerCommand(command, DeploymentType.CONTAINER, backupPath, containerName);
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成容器备份命令：%s", 
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        return new BackupCommand(command, DeploymentType.CONTAINER, containerName);
    }
    
    /**
     * 生成虚拟机部署备份命令
     * 从Nacos配置中获取MongoDB连接信息
     */
    private BackupCommand generateVirtualMachineBackupCommand(ServerInfo serverInfo, String backupDirName, String hostBackupBasePath) {
        // 从Nacos配置中获取MongoDB连接参数
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");

        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            port = "20501";
        }

        // For a Linux install path "/opt/mongo" this gives "/opt/mongo/bin/mongodump".
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);
        // A per-task directory from the caller takes precedence; otherwise the path is
        // "<install>/backup".
        String backupBasePath = StringUtils.defaultIfBlank(hostBackupBasePath, getBackupBasePath(serverInfo));
        String backupPath = buildBackupPath(backupBasePath, backupDirName, "/");

        String command = String.format("%s -h %s --port %s -u admin -p %s --authenticationDatabase admin -o %s",
            mongodumpPath, host, port, quoteUnixPath(StringUtils.defaultString(password)), backupPath);
        command = appendCompletionMarkerCommand(command, DeploymentType.VIRTUAL_MACHINE, backupPath, "");
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成虚拟机备份命令：%s", 
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));
        
        return new BackupCommand(command, DeploymentType.VIRTUAL_MACHINE, "");
    }
    
    /**
     * 生成Windows部署备份命令
     * 从Nacos配置中获取MongoDB连接信息，使用安装目录下的mongodump工具
     */
    private BackupCommand generateWindowsMachineBackupCommand(ServerInfo serverInfo, String backupDirName, String hostBackupBasePath) {
        // 从Nacos配置中获取MongoDB连接参数
        String host = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.host");
        String port = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.port");
        String password = NacosUtil.getSingleConfigByDataId("weaver-inc-biz-service.properties", "spring.data.mongodb.password");

        if (StringUtils.isBlank(host)) {
            host = "localhost";
        }
        if (StringUtils.isBlank(port)) {
            // The Windows default port differs from the 20501 used by the other two generators.
            port = "20500"; // Windows默认端口
        }
        if (StringUtils.isBlank(password)) {
            // Only the Windows branch defaults a blank password, and the password is inserted
            // without shell quoting.
            password = "admin";
        }

        // 使用安装目录下的mongodump工具
        String mongodumpPath = getMongodumpPathFromInstallDir(serverInfo);
        String backupBasePath = StringUtils.defaultIfBlank(hostBackupBasePath, getBackupBasePath(serverInfo));
        // A backslash default gives, for a base "D:\mongo\backup" and "dump1", the path
        // "D:\mongo\backup\dump1".
        String backupPath = buildBackupPath(backupBasePath, backupDirName, "\\");

        // cmd.exe splits arguments on spaces, so double quotes are added only when a path contains
        // one.
        String quotedMongodumpPath = mongodumpPath.contains(" ") ? "\"" + mongodumpPath + "\"" : mongodumpPath;
        String quotedBackupPath = backupPath.contains(" ") ? "\"" + backupPath + "\"" : backupPath;

        String command = String.format("%s -h %s --port %s -u admin -p %s --authenticationDatabase admin -o %s",
            quotedMongodumpPath, host, port, password, quotedBackupPath);
        command = appendCompletionMarkerCommand(command, DeploymentType.WINDOWS_MACHINE, backupPath, "");

        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]生成Windows备份命令：%s",
            serverInfo.getMachineInfo().getIp(), command.replaceAll("-p \\S+", "-p ****")));

        return new BackupCommand(command, DeploymentType.WINDOWS_MACHINE, "");
    }

    /**
     * The marker path uses the separator of the target system. Windows creates an empty file with
     * "type nul >" and doubles any embedded quotes. Containers run touch inside the container, and
     * other targets run touch locally.
     */
    String appendCompletionMarkerCommand(String backupCommand, DeploymentType deploymentType, String backupPath, String containerName) {
        String separator = deploymentType == DeploymentType.WINDOWS_MACHINE ? "\\" : "/";
        String markerPath = buildBackupPath(backupPath, COMPLETION_MARKER_FILE, separator);
        if (deploymentType == DeploymentType.CONTAINER) {
            return backupCommand + " && docker exec -i " + containerName + " touch " + quoteUnixPath(markerPath);
        }
        if (deploymentType == DeploymentType.WINDOWS_MACHINE) {
            return backupCommand + " && type nul > \"" + markerPath.replace("\"", "\"\"") + "\"";
        }
        return backupCommand + " && touch " + quoteUnixPath(markerPath);
    }

    private String quoteUnixPath(String path) {
        // This is the POSIX single-quote escape: each ' becomes '\'' (close quote, escaped quote,
        // reopen), so ab'c becomes 'ab'\''c'. A null path would throw, which is why callers pass
        // StringUtils.defaultString(password).
        return "'" + path.replace("'", "'\\''") + "'";
    }
    
    /**
     * 从安装目录获取mongodump工具路径
     * 支持设备信息中配置的安装路径，Windows和Linux都使用同一个安装目录
     * 
     * @param serverInfo 服务器对象
     * @return mongodump工具路径，如果安装路径未配置，返回空字符串
     */
    private String getMongodumpPathFromInstallDir(ServerInfo serverInfo) {
        String installPath = serverInfo.getInstallPath();
        if (StringUtils.isBlank(installPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法定位mongodump工具",
                serverInfo.getMachineInfo().getIp()));
            // The public entry point rejects a blank install path first, so this branch is not
            // reached through it.
            return "";
        }
        
        // 规范化路径：反斜杠转为斜杠，并确保以斜杠结尾
        String normalizedPath = installPath.replace("\\", "/");
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        
        // 构建mongodump路径
        String mongodumpPath = normalizedPath + "bin/mongodump";
        
        // Windows需要.exe后缀
        if (isWindowsMachine(serverInfo)) {
            mongodumpPath = mongodumpPath + ".exe";
            // Windows路径使用反斜杠
            mongodumpPath = mongodumpPath.replace("/", "\\");
        }
        
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]使用安装目录下的mongodump工具：%s", 
            serverInfo.getMachineInfo().getIp(), mongodumpPath));
        return mongodumpPath;
    }
    
    /**
     * 获取备份路径基准（兼容Windows和Linux）
     * 支持设备信息中配置的安装路径，Windows和Linux都使用同一个安装目录
     * 
     * @param serverInfo 服务器对象
     * @return 备份路径基准，如果安装路径未配置，返回空字符串
     */
    private String getBackupBasePath(ServerInfo serverInfo) {
        String installPath = serverInfo.getInstallPath();
        if (StringUtils.isBlank(installPath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未配置MongoDB安装路径，无法确定备份基础路径",
                serverInfo.getMachineInfo().getIp()));
            return "";
        }
        
        // 规范化路径：反斜杠转为斜杠，并确保以斜杠结尾
        String normalizedPath = installPath.replace("\\", "/");
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        
        // 使用安装路径下的backup目录作为备份基础路径
        String backupPath = normalizedPath + "backup";
        
        // Windows路径使用反斜杠
        if (isWindowsMachine(serverInfo)) {
            backupPath = backupPath.replace("/", "\\");
        }
        
        return backupPath;
    }

    /**
     * The host path only appears in the log; the container side is always the fixed mount path,
     * and nothing here checks that the host directory is mounted there.
     */
    private String resolveContainerBackupDir(ServerInfo serverInfo, String hostBackupBasePath) {
        if (StringUtils.isNotBlank(hostBackupBasePath)) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器备份路径映射：宿主机[%s] -> 容器[%s]",
                serverInfo.getMachineInfo().getIp(), hostBackupBasePath, CONTAINER_BACKUP_DIR));
        }
        return CONTAINER_BACKUP_DIR;
    }

    /**
     * Joins parent and child paths. A blank parent returns the child alone, and a parent ending in
     * either separator is concatenated directly. A parent with only backslashes gets a backslash
     * whatever the default, so "C:\b" plus "x" with "/" gives "C:\b\x". All other parents use the
     * given default separator.
     */
    private String buildBackupPath(String parentPath, String childPath, String defaultSeparator) {
        if (StringUtils.isBlank(parentPath)) {
            return childPath;
        }
        if (parentPath.endsWith("/") || parentPath.endsWith("\\")) {
            return parentPath + childPath;
        }
        if (parentPath.contains("\\") && !parentPath.contains("/")) {
            return parentPath + "\\" + childPath;
        }
        return parentPath + defaultSeparator + childPath;
    }

    private boolean isWindowsMachine(ServerInfo serverInfo) {
        // Any machine type whose lowercase form starts with "win" counts, for example "winserver",
        // and contains("windows") also accepts values such as "ms windows".
        if (serverInfo != null && serverInfo.getMachineInfo() != null &&
            StringUtils.isNotBlank(serverInfo.getMachineInfo().getMachineType())) {
            String normalized = serverInfo.getMachineInfo().getMachineType().trim().toLowerCase(Locale.ROOT);
            return "windows".equals(normalized)
                || "window".equals(normalized)
                || "win".equals(normalized)
                || normalized.startsWith("win")
                || normalized.contains("windows");
        }
        // With no machine type recorded, the decision falls back to the operating system of the
        // JVM running this code, not of the target server.
        return SystemUtil.getOsInfo().isWindows();
    }
    
    /**
     * MongoDB部署类型枚举
     */
    public enum DeploymentType {
        CONTAINER("容器部署"),
        VIRTUAL_MACHINE("虚拟机部署"),
        WINDOWS_MACHINE("Windows部署"),
        UNKNOWN("未知部署");
        
        /**
         * A display label only; the code here never branches on it.
         */
        private final String description;
        
        DeploymentType(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * 备份命令结果类
     */
    public static class BackupCommand {
        /**
         * Immutable result holder; the container name is non-empty only for container deployments.
         */
        private final String command;
        private final DeploymentType deploymentType;
        private final String containerName;
        
        public BackupCommand(String command, DeploymentType deploymentType, String containerName) {
            this.command = command;
            this.deploymentType = deploymentType;
            this.containerName = containerName;
        }
        
        public String getCommand() {
            return command;
        }
        
        public DeploymentType getDeploymentType() {
            return deploymentType;
        }
        
        public String getContainerName() {
            return containerName;
        }
    }
}
