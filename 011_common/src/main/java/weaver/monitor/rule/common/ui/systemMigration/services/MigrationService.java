package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.util.List;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * 配置中心迁移：备份全部配置 -> 改写 -> 发布。
 * 文件放在 MIGRATION_DIR/&lt;date&gt;/nacos_bak（原样备份）与 MIGRATION_DIR/&lt;date&gt;/nacos_replace（改写后发布）
 */
public class MigrationService {
    /** 迁移安装计划（页面分配结果） */
    public static List<MigrationDistributeEntity> distributeEntities;

    private static final String CONFIG_CENTER_REL = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

    private static File bakDir(String date) {
        return new File(ZipFolderService.MIGRATION_DIR + File.separator + date + File.separator + "nacos_bak");
    }

    private static File replaceDir(String date) {
        return new File(ZipFolderService.MIGRATION_DIR + File.separator + date + File.separator + "nacos_replace");
    }

    /**
     * 导出全部配置到备份目录，并复制一份到改写目录
     */
    public String bakupReplaceConfig(String date) {
        try {
            File bak = bakDir(date);
            FileUtil.mkdir(bak);
            NacosUtil.getAllConfig(bak.getAbsolutePath());
            File[] files = bak.listFiles(File::isFile);
            if (files == null || files.length == 0) {
                return "未导出到任何配置文件，停止修改";
            }
            File replace = replaceDir(date);
            FileUtil.mkdir(replace);
            for (File file : files) {
                FileUtil.copy(file, new File(replace, file.getName()), true);
            }
            SystemMigrationLogger.info("配置备份完成:" + bak.getAbsolutePath() + "，共" + files.length + "个");
            return "success";
        } catch (Exception e) {
            SystemMigrationLogger.err("备份配置失败:" + e, "MigrationService.bakupReplaceConfig");
            return "备份配置失败:" + e.getMessage();
        }
    }

    /**
     * 改写目录中的配置：127.0.0.1 替换为 ip
     */
    public String changeSingleAloneIp(String date, String ip) {
        File[] files = replaceDir(date).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return "未找到备份的配置文件:" + replaceDir(date).getAbsolutePath();
        }
        for (File file : files) {
            if (!NacosBakProperties.replaceFileStr(file.getAbsolutePath(), "127.0.0.1", ip)) {
                return "修改配置失败:" + file.getName();
            }
        }
        return "success";
    }

    /**
     * 发布改写后的配置：使用本地配置时放回每个 E10 服务的 config-center 目录，否则发布到 nacos
     */
    public String pushConfig(String date) {
        File[] files = replaceDir(date).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return "未找到要发布的配置文件:" + replaceDir(date).getAbsolutePath();
        }
        boolean local = NacosService.useLocalConfig();
        List<ServerInfo> e10List = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10");
        for (File file : files) {
            boolean ok;
            if (local) {
                ok = e10List != null && !e10List.isEmpty();
                for (ServerInfo serverInfo : e10List == null ? java.util.Collections.<ServerInfo>emptyList() : e10List) {
                    ok &= NacosUtil.pushLocalConfig(serverInfo.getMachineId(), file.getAbsolutePath(),
                            serverInfo.getInstallPath() + CONFIG_CENTER_REL);
                }
            } else {
                ok = NacosUtil.push(file.getName(), file.getAbsolutePath());
            }
            if (!ok) {
                return "发布配置失败:" + file.getName();
            }
        }
        return "success";
    }
}
