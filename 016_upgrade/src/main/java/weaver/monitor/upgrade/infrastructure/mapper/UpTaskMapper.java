package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;

/**
 * 升级任务表 up_task
 */
public class UpTaskMapper {

    private static final String COLUMNS = "task_id, status, pg_codes, create_time, update_time, upgrade_type, current_batch, total_batch, up_policy, emonitor_version, is_pre_upgrade, canceled";

    /**
     * 全部任务，最新的在前
     */
    public List<UpTaskDo> getAllInEm() {
        return toDos(UpMapperSupport.jdbc().queryForList("select " + COLUMNS + " from up_task order by create_time desc, id desc"));
    }

    public List<UpTaskDo> getListInEm(String taskId) {
        return toDos(UpMapperSupport.jdbc().queryForList("select " + COLUMNS + " from up_task where task_id = ? order by id", taskId));
    }

    /**
     * 任务的升级包编号，任务不存在时为 null
     */
    public String getPagecodeByTaskId(String taskId) {
        List<String> rows = UpMapperSupport.jdbc().queryForList("select pg_codes from up_task where task_id = ?", String.class, taskId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteTask(String taskId) {
        UpMapperSupport.jdbc().update("delete from up_task where task_id = ?", taskId);
    }

    /**
     * 升级成功的任务，按页（页码从1开始）：{data: List&lt;UpTaskDo&gt;, totalSize: Integer}
     */
    public Map<String, Object> querySucceedTask(int currentPage, int pageSize) {
        Integer total = UpMapperSupport.jdbc().queryForObject(
                "select count(1) from up_task where status = ?", Integer.class, Status.UPGRADE_SUCCESS.getKey());
        int offset = Math.max(0, (currentPage - 1) * pageSize);
        List<UpTaskDo> data = toDos(UpMapperSupport.jdbc().queryForList(
                "select " + COLUMNS + " from up_task where status = ? order by create_time desc, id desc limit ? offset ?",
                Status.UPGRADE_SUCCESS.getKey(), pageSize, offset));
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("totalSize", total == null ? 0 : total);
        return result;
    }

    private List<UpTaskDo> toDos(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> {
            UpTaskDo d = new UpTaskDo();
            d.setTaskId(UpMapperSupport.str(row, "task_id"));
            d.setStatus(UpMapperSupport.str(row, "status"));
            d.setPgCodes(UpMapperSupport.str(row, "pg_codes"));
            d.setCreateTime(UpMapperSupport.str(row, "create_time"));
            d.setUpdateTime(UpMapperSupport.str(row, "update_time"));
            d.setUpgradeType(UpMapperSupport.str(row, "upgrade_type"));
            d.setCurrentBatch(UpMapperSupport.integer(row, "current_batch"));
            d.setTotalBatch(UpMapperSupport.integer(row, "total_batch"));
            d.setUpPolicy(UpMapperSupport.str(row, "up_policy"));
            d.setEmonitorVersion(UpMapperSupport.str(row, "emonitor_version"));
            d.setIsPreUpgrade(UpMapperSupport.integer(row, "is_pre_upgrade"));
            d.setCanceled(UpMapperSupport.integer(row, "canceled"));
            return d;
        }).collect(Collectors.toList());
    }
}
