package weaver.monitor.rule.common.ui.manage;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 服务安装任务(server_install_task)管理
 */
public class ServerInstallTaskManager {
    /** 安装任务成功状态，与 server_machine 的安装成功状态一致 */
    public static final int STATUS_SUCCESS = 4;

    private static final ServerInstallTaskManager INSTANCE = new ServerInstallTaskManager();

    public static ServerInstallTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * 最近一次成功的安装任务 id，没有时返回 null
     */
    public String getSuccessTaskId() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select id from server_install_task where deleted = 0 and status = ? order by create_time desc, id desc",
                STATUS_SUCCESS);
        if (list.isEmpty()) {
            return null;
        }
        Object id = list.get(0).get("id");
        return id == null ? null : id.toString();
    }
}
