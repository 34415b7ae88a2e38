package weaver.monitor.rule.common.systemBakup.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份进度，按 (task_id, file_name) 插入或更新；多个备份线程同时写入
 */
public class SystemBakupProcessMapper {

    private static final Object LOCK = new Object();

    public void insertOrUpdateTable(SystemBakupProcess process) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        synchronized (LOCK) {
            int updated = jdbcTemplate.update(
                    "update system_bakup_process set status = ?, process = ?, end_time = ? where task_id = ? and file_name = ?",
                    process.getStatus(), process.getProcess(), process.getEndTime(), process.getTaskId(), process.getFileName());
            if (updated == 0) {
                jdbcTemplate.update(
                        "insert into system_bakup_process (task_id, file_name, status, process, end_time) values (?, ?, ?, ?, ?)",
                        process.getTaskId(), process.getFileName(), process.getStatus(), process.getProcess(), process.getEndTime());
            }
        }
    }
}
