package weaver.monitor.robot.core.base.scan.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.core.entity.ServerInfo;

/**
 * 机器人本地服务登记表：&lt;主目录&gt;/app/data/serverInfo.json（ServerInfo 的 JSON 数组），每次读取时从文件载入。
 */
public class ServerInfoManager {

    private static final Logger logger = LogManager.getLogger(ServerInfoManager.class.getName());

    public static final String FILE_NAME = "serverInfo.json";

    private static final ServerInfoManager INSTANCE = new ServerInfoManager();

    private ServerInfoManager() {
    }

    public static ServerInfoManager getInstance() {
        return INSTANCE;
    }

    private File file() {
        return new File(RuntimeUtil.getAppDataPath(), FILE_NAME);
    }

    public synchronized List<ServerInfo> getAllServerInfos() {
        File file = file();
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            List<ServerInfo> list = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    ServerInfo.class);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            logger.error("read {} error", file, e);
            return new ArrayList<>();
        }
    }

    /**
     * 删除 id 对应的服务，删到时返回 true。
     */
    public synchronized boolean removeServerInfo(String id) {
        List<ServerInfo> list = getAllServerInfos();
        boolean removed = list.removeIf(s -> id != null && id.equals(s.getId()));
        if (removed) {
            try {
                File file = file();
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), JSON.toJSONString(list, SerializerFeature.PrettyFormat)
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.error("write {} error", file(), e);
                return false;
            }
        }
        return removed;
    }
}
