package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.util.SpringContextUtil;

/**
 * 升级任务仓库：读运维平台库的 up_process 表
 */
public class UpTaskRepositoryImpl implements UpTaskRepository {

    @Override
    public List<UpTask> getListByServerNameInEm(String serverName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> taskIds = jdbcTemplate.queryForList(
                "select distinct task_id from up_process where server_name like ?", String.class, serverName + "%");
        return taskIds.stream().map(taskId -> {
            UpTask upTask = new UpTask();
            upTask.setTaskId(taskId);
            return upTask;
        }).collect(Collectors.toList());
    }
}
