package weaver.monitor.rule.common.db;

import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import weaver.monitor.monitorX.bean.DruidPoolInfo;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 采集数据入库：E10 服务的数据库连接池（e10druidpoolinfo）与 JVM 内存（JVM_MEM_INFO）
 */
public class BaseDbService {

    private static final BaseDbService INSTANCE = new BaseDbService();

    private BaseDbService() {
    }

    public static BaseDbService getInstance() {
        return INSTANCE;
    }

    private JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    public void insertDruidPoolInfo(DruidPoolInfo poolInfo, String serverId) {
        jdbc().update("insert into e10druidpoolinfo (server_id, name, active_count, initial_size, max_active, info_time) values (?,?,?,?,?,?)",
                serverId, poolInfo.getName(), String.valueOf(poolInfo.getActiveCount()), String.valueOf(poolInfo.getInitialSize()),
                String.valueOf(poolInfo.getMaxActive()), new Date());
    }

    /**
     * 一条 jstat 采样：T（老年代）存为 OC/OU，GCT 为 YGCT+FGCT；CurrentTime 为 0 时取当前时间
     */
    public void insertMemInfo(MemInfo mem, String serverId) {
        Date infoTime = mem.getCurrentTime() > 0 ? new Date(mem.getCurrentTime()) : new Date();
        jdbc().update("insert into JVM_MEM_INFO (ID, INFO_TIME, SC, SU, EC, EU, OC, OU, PC, PU, YGC, YGCT, FGC, FGCT, GCT, MC, MU, SERVERID) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                IdWorker.getId(), infoTime, mem.getSCommitted(), mem.getSUsed(), mem.getECommitted(), mem.getEUsed(),
                mem.getTCommitted(), mem.getTUsed(), mem.getPCommitted(), mem.getPUsed(), mem.getYGC(), mem.getYGCT(),
                mem.getFGC(), mem.getFGCT(), mem.getYGCT() + mem.getFGCT(), mem.getMc(), mem.getMu(), serverId);
    }
}
