package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * 升级时 SQL 脚本执行记录（表 up_sql_execute_log）
 */
@Data
public class SqlExecuteLog {
    private String sqlFileName;
    private String taskId;
    private String serverName;
    private String dbName;
    private String upgNames;
    private int errCount;
    private int skipCount;
    private String execDetail;
    private String message;
    private String sqlFilePath;
    private String exectime;
}
