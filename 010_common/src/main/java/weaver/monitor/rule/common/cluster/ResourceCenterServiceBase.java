package weaver.monitor.rule.common.cluster;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.services.ResourceCenterService;

/**
 * 资源中心首页数据：本机（主监控）、机器与服务数量、机器列表（带其上的服务），每次 init 从库中读取。
 * 纳管、注销、上报后 flushResourceCenter 清除缓存的本机信息（MachineInfoManager），下次按当前机器表重新确定。
 */
public class ResourceCenterServiceBase {

    private ResourceCenterServiceBase() {
    }

    private static class Holder {
        private static final ResourceCenterServiceBase INSTANCE = new ResourceCenterServiceBase();
    }

    public static ResourceCenterServiceBase getInstance() {
        return Holder.INSTANCE;
    }

    public Map<String, Object> init(Map<String, Object> params) {
        ResourceCenterService service = new ResourceCenterService();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("localMachine", MachineInfoManager.getInstance().getLocalMachine());
        data.put("count", service.serverCount(new HashMap<>()));
        data.put("machines", service.getMahcineList(new HashMap<>()));
        return data;
    }

    public void flushResourceCenter() {
        MachineInfoManager.getInstance().resetLocalCache();
    }
}
