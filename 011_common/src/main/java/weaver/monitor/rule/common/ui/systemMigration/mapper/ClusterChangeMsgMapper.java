package weaver.monitor.rule.common.ui.systemMigration.mapper;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 集群变更记录（cluster_change_msg 表）
 */
public class ClusterChangeMsgMapper {

    public static boolean insert(String type, String msg) {
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            return jdbcTemplate.update("insert into cluster_change_msg(type, msg, create_time) values (?, ?, ?)",
                    type, msg, new java.sql.Timestamp(System.currentTimeMillis())) > 0;
        } catch (Exception e) {
            SystemMigrationLogger.err("记录集群变更失败:" + e, "ClusterChangeMsgMapper.insert");
            return false;
        }
    }
}
