package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;
import weaver.monitor.util.UtilShell;

/**
 * 迁移中的 MongoDB：主节点查询、备份（mongodump）、导入（mongorestore），含 docker 部署的 mongo
 */
public class MongoService {

    private static String sh(String command) {
        return UtilShell.getInstance().doLinuxShell(Arrays.asList("/bin/sh", "-c", command), null, "\n", 30 * 60 * 1000L, "MongoService");
    }

    /** 执行查询主节点的命令，返回输出的最后一行（主节点 host:port），没有输出返回 null */
    public static String acquireMongoMasterShell(String powerShell) {
        String out = sh(powerShell);
        if (out == null || out.trim().isEmpty()) {
            return null;
        }
        String[] lines = out.trim().split("\n");
        return lines[lines.length - 1].trim();
    }

    /** 备份文件存在时执行导入命令，输出不含 error/failed（不计"0 document(s) failed"）视为成功 */
    public static boolean importMongoDbData(String importShell, String mongodbFileAbs) {
        if (!new File(mongodbFileAbs).exists()) {
            SystemMigrationLogger.info("mongo备份文件不存在:" + mongodbFileAbs);
            return false;
        }
        String out = sh(importShell);
        SystemMigrationLogger.info("导入mongo数据:" + out);
        String lower = out == null ? "" : out.toLowerCase().replaceAll("\\b0 document(?:\\(s\\)|s)? failed", "");
        return !lower.contains("error") && !lower.contains("failed");
    }

    /**
     * 执行 mongodump 命令，把其输出目录（命令中的 -o/--out，没有时为 migration/uuid/mongodb）打成 migration/uuid/mongodb.zip
     */
    public static String mongodbBak(String shellPower, String migrationUuid) {
        File uuidDir = new File(ZipFolderService.MIGRATION_DIR, migrationUuid);
        File dir = new File(uuidDir, "mongodb");
        Matcher m = Pattern.compile("(?:\\s-o|\\s--out)[=\\s]+([\"']?)([^\\s\"']+)\\1").matcher(shellPower);
        if (m.find()) {
            dir = new File(m.group(2));
        }
        dir.mkdirs();
        String out = sh(shellPower);
        SystemMigrationLogger.info("备份mongo数据:" + out);
        String[] files = dir.list();
        if (files == null || files.length == 0) {
            return null;
        }
        File zip = new File(uuidDir, "mongodb.zip");
        ZipUtil.zip(dir.getAbsolutePath(), zip.getAbsolutePath(), false);
        return zip.getAbsolutePath();
    }

    /** docker 部署：解开 installPath 下的 mongodb.zip 到 installPath/data */
    public static String dockerMongoUnzip(String installPath) {
        File zip = new File(installPath, "mongodb.zip");
        if (!zip.isFile()) {
            return "找不到" + zip;
        }
        ZipUtil.unzip(zip, new File(installPath, "data"));
        return "解压完成:" + new File(installPath, "data");
    }

    /**
     * docker 部署：容器内 mongodump 到 /data/db/emonitor_dump（即宿主机上 /data/db 挂载目录下），
     * 再打成 migration/uuid/mongodb.zip；取不到挂载时按 installPath/data
     */
    public static String dockerMongoDataHandler(String installPath, String migrationUuid) {
        String out = sh("docker exec mongodb mongodump --out /data/db/emonitor_dump");
        SystemMigrationLogger.info("docker mongo备份:" + out);
        File dataDir = new File(installPath, "data");
        try {
            JSONArray mounts = JSON.parseArray(sh("docker inspect mongodb --format '{{json .Mounts}}'").trim());
            for (int i = 0; i < mounts.size(); i++) {
                if ("/data/db".equals(mounts.getJSONObject(i).getString("Destination"))) {
                    dataDir = new File(mounts.getJSONObject(i).getString("Source"));
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("获取mongodb容器挂载目录失败:" + e);
        }
        File dump = new File(dataDir, "emonitor_dump");
        String[] files = dump.list();
        if (files == null || files.length == 0) {
            return null;
        }
        File dir = new File(ZipFolderService.MIGRATION_DIR, migrationUuid);
        dir.mkdirs();
        File zip = new File(dir, "mongodb.zip");
        ZipUtil.zip(dump.getAbsolutePath(), zip.getAbsolutePath(), false);
        FileUtil.del(dump);
        return zip.getAbsolutePath();
    }
}
