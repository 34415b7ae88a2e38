package weaver.monitor.robot.e10.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

/**
 * 安装目录的文件变动监控（java.nio WatchService，含子目录）。
 * 每次变动追加一行到 app/logs/fileMonitor/fileChange.log：时间\t类型\t路径
 */
public class JNotifyService {
    private static final Logger logger = LogManager.getLogger(JNotifyService.class.getName());

    private static volatile WatchService watchService;
    private static final Map<WatchKey, Path> KEYS = new ConcurrentHashMap<>();

    public static File changeLog() {
        return new File(RuntimeUtil.getAppPath() + File.separator + "logs" + File.separator + "fileMonitor", "fileChange.log");
    }

    private static synchronized WatchService service() throws IOException {
        if (watchService == null) {
            final WatchService ws = FileSystems.getDefault().newWatchService();
            watchService = ws;
            Thread thread = new Thread(() -> loop(ws), "JNotifyService");
            thread.setDaemon(true);
            thread.start();
        }
        return watchService;
    }

    /** 把 installPath 及其子目录纳入监控 */
    public static void addWatchMethod(String installPath) throws IOException {
        Path root = Paths.get(installPath);
        if (!Files.isDirectory(root)) {
            throw new IOException("不是目录:" + installPath);
        }
        register(service(), root);
    }

    private static void register(WatchService ws, Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                KEYS.put(dir.register(ws, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY), dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** 关闭全部监控 */
    public static synchronized void closeJNotify() throws IOException {
        if (watchService != null) {
            watchService.close();
            watchService = null;
        }
        KEYS.clear();
    }

    private static void loop(WatchService ws) {
        while (true) {
            WatchKey key;
            try {
                key = ws.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            Path dir = KEYS.get(key);
            for (WatchEvent<?> event : key.pollEvents()) {
                if (event.kind() == OVERFLOW || dir == null) {
                    continue;
                }
                Path child = dir.resolve((Path) event.context());
                record(event.kind().name(), child.toString());
                if (event.kind() == ENTRY_CREATE && Files.isDirectory(child)) {
                    try {
                        register(ws, child);
                    } catch (Exception e) {
                        logger.warn("新目录纳入监控失败:" + child, e);
                    }
                }
            }
            if (!key.reset()) {
                KEYS.remove(key);
            }
        }
    }

    static synchronized void record(String type, String path) {
        File log = changeLog();
        log.getParentFile().mkdirs();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + type + "\t" + path + "\n";
        try {
            Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.error("写文件变动记录失败", e);
        }
    }
}
