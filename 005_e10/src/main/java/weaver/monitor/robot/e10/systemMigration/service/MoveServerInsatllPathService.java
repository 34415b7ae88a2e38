package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.nio.file.Path;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 单机更换服务安装路径：serverDir 移到 movePath/fileName，配置中的旧路径改为新路径
 */
public class MoveServerInsatllPathService {

    public String moveServerInstallPath(String serverDir, String movePath, String fileName) {
        File source = new File(serverDir);
        if (!source.isDirectory()) {
            return "服务目录不存在:" + serverDir;
        }
        File target = new File(movePath, fileName);
        if (target.exists()) {
            return "目标目录已存在:" + target;
        }
        try {
            target.getParentFile().mkdirs();
            FileUtil.move(source, target, false);
            String oldPath = source.getAbsolutePath();
            String newPath = target.getAbsolutePath();
            for (Path p : MigratonE10Service.confFiles(newPath)) {
                MigratonE10Service.replaceAll(p.toString(), oldPath, newPath);
            }
            SystemMigrationLogger.info("服务路径更换完成:" + oldPath + " -> " + newPath);
            return "success";
        } catch (Exception e) {
            SystemMigrationLogger.info("服务路径更换失败:" + e);
            return "服务路径更换失败:" + e.getMessage();
        }
    }
}
