package weaver.monitor.rule.common.ui.services.remerge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import weaver.monitor.log.Logger;

/**
 * 服务重新合并后的升级数据处理。
 * 升级中心按 &lt;服务名&gt;/&lt;库名&gt; 目录存放 sql 执行记录与初始化脚本，合并后把原目录移到新服务、新库名下。
 */
public class RemergeServerService {
    private static final Logger logger = Logger.getLogger(RemergeServerService.class);
    private static final RemergeServerService INSTANCE = new RemergeServerService();

    public static RemergeServerService getInstance() {
        return INSTANCE;
    }

    /**
     * sqlexecute/ecology/&lt;beforeParentName&gt;/&lt;beforeDbName&gt; 移到 &lt;newServerName&gt;/&lt;newDbName&gt;
     */
    public static void updateUpgradeData(File sqlexecuteEcologyDir, String beforeParentName, String newServerName,
                                         String beforeDbName, String newDbName) {
        requireNames(beforeParentName, newServerName, beforeDbName, newDbName);
        File source = new File(new File(sqlexecuteEcologyDir, beforeParentName), beforeDbName);
        File target = new File(new File(sqlexecuteEcologyDir, newServerName), newDbName);
        move(source, target);
    }

    /**
     * 初始化脚本目录 &lt;serverName&gt; 下唯一的库目录改名为 afterDbName
     */
    public void remergeInitDBScript(File initSqlDir, String serverName, String afterDbName) {
        requireNames(serverName, afterDbName);
        File serverDir = new File(initSqlDir, serverName);
        File[] dbDirs = serverDir.listFiles(File::isDirectory);
        if (dbDirs == null || dbDirs.length == 0) {
            throw new IllegalStateException("初始化脚本目录不存在: " + serverDir.getAbsolutePath());
        }
        if (dbDirs.length > 1) {
            throw new IllegalStateException("初始化脚本目录下有多个库目录: " + serverDir.getAbsolutePath());
        }
        if (!dbDirs[0].getName().equals(afterDbName)) {
            move(dbDirs[0], new File(serverDir, afterDbName));
        }
    }

    private static void move(File source, File target) {
        if (!source.isDirectory()) {
            throw new IllegalStateException("目录不存在: " + source.getAbsolutePath());
        }
        if (target.exists()) {
            throw new IllegalStateException("目标目录已存在: " + target.getAbsolutePath());
        }
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("移动目录失败: " + source + " -> " + target, e);
        }
        logger.info("升级数据目录 " + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
    }

    private static void requireNames(String... names) {
        for (String name : names) {
            if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
                throw new IllegalArgumentException("名称不正确: " + name);
            }
        }
    }
}
