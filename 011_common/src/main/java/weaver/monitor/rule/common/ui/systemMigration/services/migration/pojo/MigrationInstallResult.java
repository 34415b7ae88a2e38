package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 迁移安装中一台机器上一个服务的进度：发送、安装、其他（端口/内存/版本）、保存数据
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MigrationInstallResult {

    private String ip;
    private String name;
    private Boolean sendResult;
    private Boolean installResult;
    private Boolean otherResult;
    private Boolean saveDataResult;

    /**
     * 四个阶段都成功才算安装完成，未记录（null）视为未完成
     */
    public boolean isAllSuccess() {
        return Boolean.TRUE.equals(sendResult)
                && Boolean.TRUE.equals(installResult)
                && Boolean.TRUE.equals(otherResult)
                && Boolean.TRUE.equals(saveDataResult);
    }
}
