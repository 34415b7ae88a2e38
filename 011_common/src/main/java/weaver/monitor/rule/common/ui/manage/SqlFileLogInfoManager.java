package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.bean.PageResult;
import weaver.monitor.util.SpringContextUtil;

/**
 * 安装时 sql 文件执行记录(sql_file_log_info)查询
 */
public class SqlFileLogInfoManager {
    private static final SqlFileLogInfoManager INSTANCE = new SqlFileLogInfoManager();

    public static SqlFileLogInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * 按 sql 文件名（包含匹配）分页查询，page 从 1 开始，最新在前；
     * 行的键：sql_file_name, sql_file_path, task_id, create_time, db_name, status
     */
    public PageResult queryBySqlFileName(String sqlFileName, int page, int size) {
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        String like = "%" + (sqlFileName == null ? "" : sqlFileName) + "%";
        Integer total = jdbc.queryForObject("select count(1) from sql_file_log_info where sql_file_name like ?", Integer.class, like);
        List<Map<String, Object>> list = jdbc.queryForList(
                "select sql_file_name, sql_file_path, task_id, create_time, db_name, status from sql_file_log_info"
                        + " where sql_file_name like ? order by create_time desc, id desc limit ? offset ?",
                like, size, Math.max(0, (page - 1) * size));
        return new PageResult(list, total == null ? 0 : total);
    }
}
