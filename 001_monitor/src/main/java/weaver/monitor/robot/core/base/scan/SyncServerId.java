package weaver.monitor.robot.core.base.scan;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * 记录监控端给本机已安装服务分配的 id：&lt;主目录&gt;/app/data/installedServerId.properties，
 * 键为 ip、端口、服务名与安装路径拼成的串。
 */
public class SyncServerId {

    public static final String FILE_NAME = "installedServerId.properties";

    private static final SyncServerId INSTANCE = new SyncServerId();

    private SyncServerId() {
    }

    public static SyncServerId getInstance() {
        return INSTANCE;
    }

    public synchronized boolean putInstalledServerId(String ipPortServerNameServerPath, String serverId) {
        if (ipPortServerNameServerPath == null || serverId == null) {
            return false;
        }
        PropUtil.putSafeProperties(new File(RuntimeUtil.getAppDataPath(), FILE_NAME).getAbsolutePath(),
                ipPortServerNameServerPath, serverId);
        return serverId.equals(PropUtil.getProperties(new File(RuntimeUtil.getAppDataPath(), FILE_NAME).getAbsolutePath(),
                ipPortServerNameServerPath));
    }
}
