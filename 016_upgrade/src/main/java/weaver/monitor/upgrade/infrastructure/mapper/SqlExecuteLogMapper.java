package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.upgrade.domain.SqlExecuteLog;
import weaver.monitor.util.JdbcTemplateUtil;

/**
 * 升级 SQL 执行记录表 up_sql_execute_log
 */
public class SqlExecuteLogMapper {

    /**
     * 按脚本名（包含匹配，空为全部）分页查询，最新的在前；page 从 1 开始
     */
    public PageInfo<SqlExecuteLog> querySqlRecord(String sqlFileName, int page, int size) {
        PageInfo<Map<String, Object>> rows = JdbcTemplateUtil.queryListForPage(
                "select sql_file_name, task_id, server_name, db_name, upg_names, err_count, skip_count, exec_detail, message, sql_file_path, exectime"
                        + " from up_sql_execute_log where sql_file_name like ? order by exectime desc, id desc",
                new Object[]{"%" + (sqlFileName == null ? "" : sqlFileName) + "%"}, page, size);
        List<SqlExecuteLog> content = rows.getContent().stream().map(row -> {
            SqlExecuteLog log = new SqlExecuteLog();
            log.setSqlFileName(UpMapperSupport.str(row, "sql_file_name"));
            log.setTaskId(UpMapperSupport.str(row, "task_id"));
            log.setServerName(UpMapperSupport.str(row, "server_name"));
            log.setDbName(UpMapperSupport.str(row, "db_name"));
            log.setUpgNames(UpMapperSupport.str(row, "upg_names"));
            log.setErrCount(UpMapperSupport.integer(row, "err_count"));
            log.setSkipCount(UpMapperSupport.integer(row, "skip_count"));
            log.setExecDetail(UpMapperSupport.str(row, "exec_detail"));
            log.setMessage(UpMapperSupport.str(row, "message"));
            log.setSqlFilePath(UpMapperSupport.str(row, "sql_file_path"));
            log.setExectime(UpMapperSupport.str(row, "exectime"));
            return log;
        }).collect(Collectors.toList());
        return new PageInfo<>(content, rows.getTotalSize(), rows.getPage(), rows.getPageSize());
    }
}
