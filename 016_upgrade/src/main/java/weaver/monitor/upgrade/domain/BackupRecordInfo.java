package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * 升级备份记录（表 up_backup_record）
 */
@Data
public class BackupRecordInfo {
    private String id;
    private String serverName;
    private String serverId;
    private String taskId;
    private String ip;
    /**
     * 备份目录名
     */
    private String bakName;
    private String bakDate;
    /**
     * 升级包编号（lable）
     */
    private String upgradePackageNum;
    /**
     * 备份文件状态：1 存在，0 已删除
     */
    private String bakfileStatus;
    /**
     * 备份目录绝对路径
     */
    private String installPath;
}
