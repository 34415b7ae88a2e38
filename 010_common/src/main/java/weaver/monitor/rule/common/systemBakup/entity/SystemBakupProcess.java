package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统备份进度（表 system_bakup_process），每个任务每个文件一行
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupProcess {
    private String taskId;
    private String fileName;
    private String status;
    /**
     * 进度百分比，如 "60"
     */
    private String process;
    private String endTime;
}
