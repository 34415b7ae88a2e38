package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ecology 备份进度（system_bakup_process 表）：任务、文件、状态文字、进度百分比、时间
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupProcess {
    private Integer id;
    private String taskId;
    private String fileName;
    private String status;
    private String process;
    private String endTime;
}
