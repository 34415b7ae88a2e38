package weaver.monitor.rule.common.service.system.common;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

/**
 * 系统控制台的公共查询
 */
public class SystemCommonService {

    private static final SystemCommonService INSTANCE = new SystemCommonService();

    public static SystemCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * 启用的各机器（代理节点）ip
     */
    public List<String> getAllAgentIp() {
        List<String> ips = new ArrayList<>();
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getAllNormalMachineInfos()) {
            ips.add(machineInfo.getIp());
        }
        return ips;
    }
}
