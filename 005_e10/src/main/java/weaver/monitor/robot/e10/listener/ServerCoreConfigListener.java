package weaver.monitor.robot.e10.listener;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

/**
 * 应用服务器（AAS）下 E10 服务核心配置目录（&lt;安装目录&gt;/conf）的变动监听，变动写入日志。
 * 由 JobServerConfigListening 保证只有一个在跑；没有可监听的目录或被中断时结束。
 */
public class ServerCoreConfigListener implements Runnable {
    private static final Logger logger = LogManager.getLogger(ServerCoreConfigListener.class.getName());

    @Override
    public void run() {
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            Map<WatchKey, Path> keys = new HashMap<>();
            for (ServerInfo server : ServerInfoManager.getInstance().getAllServerInfos()) {
                if (server.getRootdir() == null) {
                    continue;
                }
                File conf = new File(server.getRootdir(), "conf");
                if (conf.isDirectory()) {
                    keys.put(conf.toPath().register(ws, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY), conf.toPath());
                }
            }
            if (keys.isEmpty()) {
                return;
            }
            while (!Thread.currentThread().isInterrupted()) {
                WatchKey key = ws.take();
                Path dir = keys.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    logger.info("服务核心配置变动:" + event.kind().name() + " " + (dir == null ? "" : dir.resolve(String.valueOf(event.context()))));
                }
                if (!key.reset()) {
                    keys.remove(key);
                    if (keys.isEmpty()) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("服务核心配置监听异常", e);
        }
    }
}
