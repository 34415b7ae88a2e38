package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * 迁移中的文件读取
 */
public class ZookeeperService {

    /**
     * 读取文件全文（去掉首尾空白），文件不存在或读取失败返回空串
     */
    public static String readFileToString(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            SystemMigrationLogger.info("读取文件失败:" + path + "//" + e);
            return "";
        }
    }
}
