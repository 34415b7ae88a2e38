package weaver.monitor.robot.e10.service.secondev;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.e10.service.JNotifyService;

/**
 * 二开共享目录的文件变动监控（变动记入 JNotifyService 的变动日志，getSecondevDelInfo 从中取删除记录）
 */
public class SecondevRobotFileMonitorService {
    private static final Logger logger = LogManager.getLogger(SecondevRobotFileMonitorService.class.getName());

    /** 正在监控的共享目录与其服务 */
    static volatile Map<String, String> monitoring = new HashMap<>();

    public Map<String, Object> startFunctionAPI(String sharePath, String serverId, String serverName, String serverIp) {
        if (sharePath == null || !new File(sharePath).isDirectory()) {
            return SecondevUtil.fail("共享目录不存在:" + sharePath);
        }
        try {
            JNotifyService.addWatchMethod(sharePath);
            Map<String, String> info = new HashMap<>();
            info.put("sharePath", sharePath);
            info.put("serverId", serverId);
            info.put("serverName", serverName);
            info.put("serverIp", serverIp);
            monitoring = info;
            return SecondevUtil.success(info);
        } catch (Exception e) {
            logger.error("开启二开文件监控失败", e);
            return SecondevUtil.fail("开启二开文件监控失败:" + e.getMessage());
        }
    }

    public Map<String, Object> stopFunctionAPI() {
        try {
            JNotifyService.closeJNotify();
            monitoring = new HashMap<>();
            return SecondevUtil.success(null);
        } catch (Exception e) {
            logger.error("关闭二开文件监控失败", e);
            return SecondevUtil.fail("关闭二开文件监控失败:" + e.getMessage());
        }
    }
}
