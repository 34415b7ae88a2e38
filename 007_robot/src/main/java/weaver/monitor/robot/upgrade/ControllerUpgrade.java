package weaver.monitor.robot.upgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.io.FileUtil;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 插件 e-monitor-robot-upgrade：运维平台升级中心与系统备份在子节点上的文件操作。
 * 参数由运维平台以盐值 AES 加密，逐个解密后使用；返回 {status: "1"/"0", message, msg, data}。
 */
public class ControllerUpgrade implements PluginController {

    private static final Logger logger = LogManager.getLogger(ControllerUpgrade.class);

    private static String getSalt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    @Override
    public Map<String, Object> execute(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        String action = param(jsonObject, "action");
        if (action == null || action.isEmpty()) {
            return result(false, "Please set the action parameter", null);
        }
        try {
            switch (action) {
                case "cleanupBackupSpace":
                    return cleanupBackupSpace(param(jsonObject, "bakupPath"),
                            Long.parseLong(param(jsonObject, "maxOccupiedSpaceKb")),
                            Long.parseLong(param(jsonObject, "totalNeedBackupSpace")));
                case "moveFilesToFinalLocation":
                    return moveFilesToFinalLocation(param(jsonObject, "tempFolderPath"), param(jsonObject, "finalPath"));
                case "clearBackupFiles":
                    return clearBackupFiles(param(jsonObject, "installPath"));
                case "refreshBakupRecord":
                    return refreshBakupRecord();
                case "restoreBakupFile":
                    return restoreBakupFile(param(jsonObject, "bakPath"), param(jsonObject, "serverInstallPath"),
                            param(jsonObject, "projectName"), param(jsonObject, "simpleUUID"),
                            "1".equals(param(jsonObject, "skipCurrentBackupBeforeRestore")));
                case "deleteFrontSpecialFile":
                    return deleteFrontSpecialFile(param(jsonObject, "installPath"));
                case "getFreeDiskSpace":
                    return getFreeDiskSpace(param(jsonObject, "path"));
                case "checkServerConnect":
                    return checkServerConnect(param(jsonObject, "path"));
                case "checkPgAlreadyExsit":
                    return checkPgAlreadyExsit(param(jsonObject, "path"), param(jsonObject, "pgName"), param(jsonObject, "pgLength"));
                default:
                    return result(false, "unknown action: " + action, null);
            }
        } catch (Exception e) {
            logger.error("e-monitor-robot-upgrade " + action + " error", e);
            return result(false, action + " 执行失败：" + e.getMessage(), null);
        }
    }

    /**
     * 参数先按密文解密，解密失败时按明文使用（数值类参数不加密）
     */
    private String param(JSONObject jsonObject, String key) {
        Object value = jsonObject.get(key);
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        try {
            return AESCoder.decrypt(text, getSalt());
        } catch (Exception e) {
            return text;
        }
    }

    private Map<String, Object> result(boolean success, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", success ? "1" : "0");
        result.put("message", message);
        result.put("msg", message);
        result.put("data", data);
        return result;
    }

    /**
     * 备份目录按批次（&lt;子目录&gt;/*_&lt;时间戳&gt;.zip|.tar.gz 中时间戳相同的文件）从旧到新删除，
     * 直到已用空间加本次所需空间不超过上限
     */
    Map<String, Object> cleanupBackupSpace(String bakupPath, long maxOccupiedSpaceKb, long totalNeedBackupSpaceKb) {
        File backupDir = new File(bakupPath);
        if (!backupDir.isDirectory()) {
            return result(true, "备份目录不存在，无需清理", null);
        }
        Map<String, List<File>> groups = new HashMap<>();
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                File[] files = subDir.listFiles(f -> f.isFile() && (f.getName().endsWith(".zip") || f.getName().endsWith(".tar.gz")));
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    String name = file.getName();
                    int underscore = name.lastIndexOf('_');
                    int dot = name.endsWith(".tar.gz") ? name.length() - ".tar.gz".length() : name.lastIndexOf('.');
                    if (underscore > 0 && dot > underscore) {
                        groups.computeIfAbsent(name.substring(underscore + 1, dot), k -> new ArrayList<>()).add(file);
                    }
                }
            }
        }
        List<String> timestamps = groups.keySet().stream().sorted().collect(Collectors.toList());
        long maxBytes = maxOccupiedSpaceKb * 1024;
        long needBytes = totalNeedBackupSpaceKb * 1024;
        long used = FileUtil.size(backupDir);
        int deleted = 0;
        for (int i = 0; i < timestamps.size() && used + needBytes > maxBytes; i++) {
            for (File file : groups.get(timestamps.get(i))) {
                if (FileUtil.del(file)) {
                    deleted++;
                }
            }
            used = FileUtil.size(backupDir);
        }
        logger.info("Ecology Backup: 清理备份空间完成，删除文件数: " + deleted + "，当前占用: " + used / 1024 / 1024 + "MB");
        return result(true, "清理完成，删除文件数: " + deleted, deleted);
    }

    /**
     * 临时目录下每个服务子目录中的 zip 移到最终目录的同名子目录
     */
    Map<String, Object> moveFilesToFinalLocation(String tempFolderPath, String finalPath) throws IOException {
        Path tempFolder = Paths.get(tempFolderPath);
        if (!Files.isDirectory(tempFolder)) {
            return result(true, "临时目录不存在，无需移动", 0);
        }
        int moved = 0;
        try (Stream<Path> folders = Files.list(tempFolder)) {
            for (Path folder : folders.filter(Files::isDirectory).collect(Collectors.toList())) {
                Path destination = Paths.get(finalPath, folder.getFileName().toString());
                Files.createDirectories(destination);
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path zip : files.filter(p -> p.toString().toLowerCase().endsWith(".zip")).collect(Collectors.toList())) {
                        Files.move(zip, destination.resolve(zip.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        moved++;
                    }
                }
            }
        }
        return result(true, "移动完成，文件数: " + moved, moved);
    }

    /**
     * 删除一份升级备份（目录或文件）
     */
    Map<String, Object> clearBackupFiles(String installPath) {
        File file = new File(installPath);
        if (!file.exists()) {
            return result(true, "备份文件不存在", null);
        }
        return FileUtil.del(file) ? result(true, "删除成功", null) : result(false, "删除失败：" + installPath, null);
    }

    private String bakRecordPath() {
        String home = HelperRobot.getInstance().getRobotResinHome();
        return home + File.separator + "versionupgrade" + File.separator + "bakRecord" + File.separator;
    }

    /**
     * 本节点的升级备份：bakRecord/&lt;服务目录&gt;/&lt;备份名&gt;，每条为 "备份名,绝对路径"
     */
    Map<String, Object> refreshBakupRecord() {
        List<String> infos = new ArrayList<>();
        File[] projects = new File(bakRecordPath()).listFiles(File::isDirectory);
        if (projects != null) {
            for (File project : projects) {
                File[] baks = project.listFiles();
                if (baks == null) {
                    continue;
                }
                for (File bak : baks) {
                    String name = bak.getName();
                    if (name.contains("change-info") || name.contains("version")) {
                        continue;
                    }
                    infos.add(name + "," + bak.getAbsolutePath());
                }
            }
        }
        return result(true, "获取成功", infos);
    }

    /**
     * 用备份还原服务目录；未要求跳过时先把当前目录备份到 bakRecord/&lt;服务目录&gt;/&lt;服务目录&gt;_&lt;日期&gt;_&lt;simpleUUID&gt;
     */
    Map<String, Object> restoreBakupFile(String bakPath, String serverInstallPath, String projectName, String simpleUUID, boolean skipCurrentBackup) {
        File bakFile = new File(bakPath);
        if (!bakFile.exists()) {
            return result(false, "需要还原的备份文件不存在：" + bakPath, null);
        }
        File installDir = new File(serverInstallPath);
        if (!skipCurrentBackup && installDir.isDirectory()) {
            String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
            File current = new File(bakRecordPath() + projectName + File.separator + projectName + "_" + date + "_" + simpleUUID);
            FileUtil.copyContent(installDir, FileUtil.mkdir(current), true);
        }
        if ("ide".equalsIgnoreCase(projectName) || "serverless".equalsIgnoreCase(projectName)) {
            FileUtil.clean(installDir);
        } else if (!"build".equalsIgnoreCase(projectName) && !"weaver-im".equalsIgnoreCase(projectName)) {
            FileUtil.clean(new File(installDir, "change-info"));
            FileUtil.clean(new File(installDir, "version"));
            File[] webappFiles = new File(installDir, "webapps" + File.separator + "ROOT").listFiles(f ->
                    !f.getName().contains("sqlupgrade") && !f.getName().contains("data") && !f.getName().contains("commondb"));
            if (webappFiles != null) {
                for (File f : webappFiles) {
                    FileUtil.del(f);
                }
            }
        }
        FileUtil.copyContent(bakFile, FileUtil.mkdir(installDir), true);
        return result(true, "还原成功", null);
    }

    /**
     * 删除前端服务目录（第一层）下的 zip 包
     */
    Map<String, Object> deleteFrontSpecialFile(String installPath) {
        File[] zips = new File(installPath).listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
        if (zips == null) {
            return result(false, "前端目录不存在：" + installPath, null);
        }
        int deleted = 0;
        for (File zip : zips) {
            if (zip.delete()) {
                deleted++;
            }
        }
        return deleted == zips.length ? result(true, "删除前端zip文件成功", deleted) : result(false, "部分前端zip文件删除失败", deleted);
    }

    /**
     * 路径所在磁盘剩余空间（GB），路径不存在时取最近的已存在上级目录
     */
    Map<String, Object> getFreeDiskSpace(String path) {
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return result(false, "路径无效：" + path, null);
        }
        double freeGb = file.getUsableSpace() / 1024.0 / 1024.0 / 1024.0;
        Map<String, Object> result = result(true, "获取成功", freeGb);
        result.put("freeDiskSpace", freeGb);
        return result;
    }

    /**
     * 准备接收升级包的目录
     */
    Map<String, Object> checkServerConnect(String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return result(false, "创建升级包目录失败：" + path, null);
        }
        Map<String, Object> result = result(true, "连接正常", null);
        result.put("uploadDirPath", path);
        return result;
    }

    /**
     * 升级包目录中是否已有同名且大小相同的包
     */
    Map<String, Object> checkPgAlreadyExsit(String path, String pgName, String pgLength) {
        File pg = new File(path, pgName);
        boolean exist = pg.isFile() && String.valueOf(pg.length()).equals(pgLength);
        return result(true, exist ? "升级包已存在" : "升级包不存在", exist);
    }
}
