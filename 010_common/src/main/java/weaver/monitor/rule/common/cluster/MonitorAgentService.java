package weaver.monitor.rule.common.cluster;

import org.springframework.core.env.Environment;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 主监控（master）信息
 */
public class MonitorAgentService {

    /**
     * 主监控所在机器的 id、ip 与监控服务端口
     */
    public MonitorInfo getMasterInfo() {
        MonitorInfo info = new MonitorInfo();
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local != null) {
            info.setId(local.getId());
            info.setIp(local.getIp());
        }
        Environment env = SpringContextUtil.getApplicationContext() == null ? null
                : SpringContextUtil.getApplicationContext().getEnvironment();
        if (env != null) {
            info.setPort(env.getProperty("server.port"));
        }
        return info;
    }
}
