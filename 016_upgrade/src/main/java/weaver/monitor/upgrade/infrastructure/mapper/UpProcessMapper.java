package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;

/**
 * 升级过程表 up_process
 */
public class UpProcessMapper {

    private static final String COLUMNS = "task_id, server_id, server_name, ip, server_port, project_name, process_status, pg_codes, create_time, source_jars, target_jars";

    public List<UpProcessDo> getUpProcessByTaskId(String taskId) {
        return toDos(UpMapperSupport.jdbc().queryForList("select " + COLUMNS + " from up_process where task_id = ? order by id", taskId));
    }

    /**
     * 某台机器上某个服务目录参与过的升级，最新的在前
     */
    public List<UpProcessDo> getProcessByProjectName(String projectName, String ip) {
        return toDos(UpMapperSupport.jdbc().queryForList(
                "select " + COLUMNS + " from up_process where project_name = ? and ip = ? order by create_time desc, id desc", projectName, ip));
    }

    public void deleteProcess(String taskId) {
        UpMapperSupport.jdbc().update("delete from up_process where task_id = ?", taskId);
    }

    private List<UpProcessDo> toDos(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> {
            UpProcessDo d = new UpProcessDo();
            d.setTaskId(UpMapperSupport.str(row, "task_id"));
            d.setServerId(UpMapperSupport.str(row, "server_id"));
            d.setServerName(UpMapperSupport.str(row, "server_name"));
            d.setIp(UpMapperSupport.str(row, "ip"));
            d.setServerPort(UpMapperSupport.str(row, "server_port"));
            d.setProjectName(UpMapperSupport.str(row, "project_name"));
            d.setProcessStatus(UpMapperSupport.integer(row, "process_status"));
            d.setPgCodes(UpMapperSupport.str(row, "pg_codes"));
            d.setCreateTime(UpMapperSupport.str(row, "create_time"));
            d.setSourceJars(UpMapperSupport.list(row, "source_jars"));
            d.setTargetJars(UpMapperSupport.list(row, "target_jars"));
            return d;
        }).collect(Collectors.toList());
    }
}
