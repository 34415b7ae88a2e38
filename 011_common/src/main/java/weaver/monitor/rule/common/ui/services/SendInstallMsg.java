package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.CreateServerWindowsService;
import weaver.monitor.util.SpringContextUtil;

/**
 * 向已纳管、代理节点尚未注册（monitoragent.monitorstatus 为 0）的机器发送注册消息：
 * 代理节点在纳管后才手动安装启动的，打开资源中心时即完成注册。
 */
public class SendInstallMsg {

    private static final Logger logger = Logger.getLogger(SendInstallMsg.class);

    public static void sendAllMsg() {
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        List<String> ids = jdbc.queryForList("select m.id from machine_info m join monitoragent a on a.machine_id = m.id"
                + " where a.monitorstatus = 0 and (m.isDeleted is null or m.isDeleted <> '1')", String.class);
        CreateServerWindowsService service = new CreateServerWindowsService();
        for (String id : ids) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", id);
            try {
                logger.info("代理节点注册 " + id + ": " + service.checkRobotRegistered(params).get("msg"));
            } catch (Exception e) {
                logger.error("代理节点注册异常 " + id, e);
            }
        }
    }
}
