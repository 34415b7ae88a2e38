package weaver.monitor.rule.common.ui.systemMigration.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 迁移安装计划中的一项：服务安装到哪台机器、哪个目录、什么端口
 */
@Data
@NoArgsConstructor
public class MigrationDistributeEntity {
    private String ip;
    private String machineId;
    private String serverName;
    private String port;
    private String installPath;
    private String lastInstallPath;
    private String lastXmx;
    private String sourceFileName;
}
