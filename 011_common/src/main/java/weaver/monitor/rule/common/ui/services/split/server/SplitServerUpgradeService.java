package weaver.monitor.rule.common.ui.services.split.server;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务拆分后的升级数据处理：拆出的服务与库沿用原服务、原库的升级 SQL 执行记录(up_sql_execute_log)
 */
public class SplitServerUpgradeService {
    private static final Logger logger = Logger.getLogger(SplitServerUpgradeService.class);
    private static final SplitServerUpgradeService INSTANCE = new SplitServerUpgradeService();

    public static SplitServerUpgradeService getInstance() {
        return INSTANCE;
    }

    public void afterUpgradeData(String oldDbName, String targetDbName, String oldServiceName, String targetServiceName) {
        if (isBlank(oldDbName) || isBlank(targetDbName) || isBlank(oldServiceName) || isBlank(targetServiceName)) {
            throw new IllegalArgumentException("服务名和库名不能为空");
        }
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        int rows = jdbcTemplate.update(
                "insert into up_sql_execute_log (task_id, sql_file_name, server_name, db_name, upg_names, err_count, skip_count, exec_detail, message, sql_file_path, exectime)"
                        + " select task_id, sql_file_name, ?, ?, upg_names, err_count, skip_count, exec_detail, message, sql_file_path, exectime"
                        + " from up_sql_execute_log where server_name = ? and db_name = ?",
                targetServiceName, targetDbName, oldServiceName, oldDbName);
        logger.info("拆分服务升级记录 " + oldServiceName + "/" + oldDbName + " -> " + targetServiceName + "/" + targetDbName + " : " + rows);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
