package weaver.monitor.upgrade.infrastructure.dataobject;

import lombok.Data;

/**
 * 升级任务表 up_task 的一行
 */
@Data
public class UpTaskDo {
    private String taskId;
    /**
     * 当前步骤（Status 的 key）
     */
    private String status;
    /**
     * 升级包编号，逗号分隔
     */
    private String pgCodes;
    private String createTime;
    private String updateTime;
    /**
     * 升级类型（容器/非容器）
     */
    private String upgradeType;
    private int currentBatch;
    private int totalBatch;
    private String upPolicy;
    private String emonitorVersion;
    /**
     * 是否预升级：1 是
     */
    private int isPreUpgrade;
    /**
     * 是否已取消：1 是
     */
    private int canceled;
}
