package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.domain.BackupRecordInfo;

/**
 * 升级备份记录表 up_backup_record
 */
public class BackupRecordMapper {

    private static final String COLUMNS = "id, server_name, server_id, task_id, ip, bak_name, bak_date, upgrade_package_num, bakfile_status, install_path";

    public List<BackupRecordInfo> queryById(String id) {
        return toInfos(UpMapperSupport.jdbc().queryForList("select " + COLUMNS + " from up_backup_record where id = ?", id));
    }

    public List<BackupRecordInfo> queryByTaskId(String taskId) {
        return toInfos(UpMapperSupport.jdbc().queryForList("select " + COLUMNS + " from up_backup_record where task_id = ? order by id", taskId));
    }

    /**
     * 备份文件已删除
     */
    public void updateStatusById(String id) {
        UpMapperSupport.jdbc().update("update up_backup_record set bakfile_status = '0' where id = ?", id);
    }

    public void clear() {
        UpMapperSupport.jdbc().update("delete from up_backup_record");
    }

    public void insertListInEm(BackupRecordInfo info) {
        UpMapperSupport.jdbc().update("insert into up_backup_record (server_name, server_id, task_id, ip, bak_name, bak_date, upgrade_package_num, bakfile_status, install_path) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                info.getServerName(), info.getServerId(), info.getTaskId(), info.getIp(), info.getBakName(), info.getBakDate(),
                info.getUpgradePackageNum(), info.getBakfileStatus(), info.getInstallPath());
    }

    /**
     * 有备份记录的任务号，最新备份在前，按页（从1开始）：{data: List&lt;String&gt;, totalSize: Integer}。
     * taskId 为包含匹配，startDate/endDate（yyyy-MM-dd）为备份日期范围，空值不限制。
     */
    public Map<String, Object> queryAllTaskId(String taskId, String startDate, String endDate, int page, int size) {
        StringBuilder where = new StringBuilder(" where task_id is not null");
        List<Object> params = new ArrayList<>();
        if (taskId != null && !taskId.isEmpty()) {
            where.append(" and task_id like ?");
            params.add("%" + taskId + "%");
        }
        if (startDate != null && !startDate.isEmpty()) {
            where.append(" and replace(bak_date, '-', '') >= ?");
            params.add(startDate.replace("-", ""));
        }
        if (endDate != null && !endDate.isEmpty()) {
            where.append(" and replace(bak_date, '-', '') <= ?");
            params.add(endDate.replace("-", ""));
        }
        String grouped = "select task_id, max(replace(bak_date, '-', '')) as last_date from up_backup_record" + where + " group by task_id";
        Integer total = UpMapperSupport.jdbc().queryForObject("select count(1) from (" + grouped + ") t", Integer.class, params.toArray());
        List<Object> pageParams = new ArrayList<>(params);
        pageParams.add(size);
        pageParams.add(Math.max(0, (page - 1) * size));
        List<String> data = UpMapperSupport.jdbc().queryForList(grouped + " order by last_date desc, task_id desc limit ? offset ?", pageParams.toArray())
                .stream().map(row -> UpMapperSupport.str(row, "task_id")).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("totalSize", total == null ? 0 : total);
        return result;
    }

    private List<BackupRecordInfo> toInfos(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> {
            BackupRecordInfo info = new BackupRecordInfo();
            info.setId(UpMapperSupport.str(row, "id"));
            info.setServerName(UpMapperSupport.str(row, "server_name"));
            info.setServerId(UpMapperSupport.str(row, "server_id"));
            info.setTaskId(UpMapperSupport.str(row, "task_id"));
            info.setIp(UpMapperSupport.str(row, "ip"));
            info.setBakName(UpMapperSupport.str(row, "bak_name"));
            info.setBakDate(UpMapperSupport.str(row, "bak_date"));
            info.setUpgradePackageNum(UpMapperSupport.str(row, "upgrade_package_num"));
            info.setBakfileStatus(UpMapperSupport.str(row, "bakfile_status"));
            info.setInstallPath(UpMapperSupport.str(row, "install_path"));
            return info;
        }).collect(Collectors.toList());
    }
}
