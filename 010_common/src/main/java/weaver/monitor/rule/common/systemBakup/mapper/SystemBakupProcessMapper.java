package weaver.monitor.rule.common.systemBakup.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.util.SpringContextUtil;

/**
 * 备份进度的写入：同一任务同一文件只保留一条，已有时更新
 */
public class SystemBakupProcessMapper {

    public synchronized void insertOrUpdateTable(SystemBakupProcess process) {
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        int updated = jdbc.update("update system_bakup_process set status=?, process=?, end_time=? where task_id=? and file_name=?",
                process.getStatus(), process.getProcess(), process.getEndTime(), process.getTaskId(), process.getFileName());
        if (updated == 0) {
            jdbc.update("insert into system_bakup_process (task_id, file_name, status, process, end_time) values (?,?,?,?,?)",
                    process.getTaskId(), process.getFileName(), process.getStatus(), process.getProcess(), process.getEndTime());
        }
    }
}
