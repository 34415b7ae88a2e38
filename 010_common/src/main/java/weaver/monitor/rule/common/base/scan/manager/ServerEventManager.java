package weaver.monitor.rule.common.base.scan.manager;

import java.util.Date;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务事件的保存（server_event 表）
 */
public class ServerEventManager {

    private ServerEventManager() {
    }

    private static class Holder {
        private static final ServerEventManager INSTANCE = new ServerEventManager();
    }

    public static ServerEventManager getInstance() {
        return Holder.INSTANCE;
    }

    private JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 新增事件，补上 id 与创建时间
     */
    public ServerEvent addEvent(ServerEvent event) {
        if (event.getId() == null) {
            event.setId(UUID.randomUUID().toString());
        }
        Date now = new Date();
        event.setCreateTime(now);
        event.setUpdateTime(now);
        jdbc().update("insert into server_event (id, server_id, event_type, info, create_time, update_time) values (?,?,?,?,?,?)",
                event.getId(), event.getServerId(), event.getEventType(), event.getInfo(), now, now);
        return event;
    }

    public boolean updateEvent(ServerEvent event) {
        event.setUpdateTime(new Date());
        return jdbc().update("update server_event set info=?, update_time=? where id=?",
                event.getInfo(), event.getUpdateTime(), event.getId()) > 0;
    }
}
