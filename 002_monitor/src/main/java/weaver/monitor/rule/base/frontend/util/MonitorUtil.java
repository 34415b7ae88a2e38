package weaver.monitor.rule.base.frontend.util;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

/**
 * 运维平台(主节点)相关的判断
 */
public class MonitorUtil {

    /**
     * ip 是否为运维平台主节点所在机器
     */
    public static boolean isMonitor(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        return local != null && ip.equals(local.getIp());
    }
}
