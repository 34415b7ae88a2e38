package weaver.monitor.robot.e10.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;

/**
 * 运行期文件变动监控：对本机 E10 服务的安装目录开启/关闭监控，按主控 ip 记录开关
 */
public class RuntimeFileMonitorService {
    private static final Logger logger = LogManager.getLogger(RuntimeFileMonitorService.class.getName());

    /** 开启监控的 ip -> 开启时间 */
    static final Map<String, Long> WATCHING = new ConcurrentHashMap<>();

    /** 开启文件变动功能：已开启的不重复开启 */
    public static void watchFileChange(String ip) {
        if (!WATCHING.containsKey(ip)) {
            startWatchFileMonitorThread(ip);
        }
    }

    public static synchronized void startWatchFileMonitorThread(String ip) {
        try {
            JNotifyService.closeJNotify();
            for (ServerInfo server : ServerInfoManager.getInstance().getAllServerInfos()) {
                if (StringUtils.isNotEmpty(server.getRootdir())
                        && ("E10_MICRO".equals(server.getServertype()) || "ecology".equals(server.getServertype()))) {
                    JNotifyService.addWatchMethod(server.getRootdir());
                }
            }
            WATCHING.put(String.valueOf(ip), System.currentTimeMillis());
        } catch (Exception e) {
            logger.error("开启文件变动监控失败", e);
        }
    }

    public static synchronized void destoryWatchFileMonitorThread(String ip) {
        WATCHING.remove(String.valueOf(ip));
        if (WATCHING.isEmpty()) {
            try {
                JNotifyService.closeJNotify();
            } catch (Exception e) {
                logger.error("关闭文件变动监控失败", e);
            }
        }
    }
}
