package weaver.monitor.robot.core.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.util.PropUtil;

/**
 * 机器人配置 robot.properties（在机器人主目录 MonitroConfig.resinHome 下），启动时读入内存。
 * store 改一个键并立即写回文件；setProperty 只改内存，saveProp 时写回。写回时文件里的其它行保持原样。
 */
public class UtilProperties {

    private static final Logger logger = LogManager.getLogger(UtilProperties.class.getName());

    public static final String FILE_NAME = "robot.properties";

    private static volatile UtilProperties instance;

    private final File file;

    private final Properties properties;

    private UtilProperties(File file) {
        this.file = file;
        this.properties = PropUtil.getProperties(file);
        if (!file.isFile()) {
            logger.warn("robot properties not found: {}", file.getAbsolutePath());
        }
    }

    public static UtilProperties getInstance() {
        if (instance == null) {
            synchronized (UtilProperties.class) {
                if (instance == null) {
                    instance = new UtilProperties(new File(MonitroConfig.init().resinHome, FILE_NAME));
                }
            }
        }
        return instance;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * 设置并写回文件。
     */
    public synchronized void store(String key, String value) throws Exception {
        properties.setProperty(key, value);
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        if (!PropUtil.putSafeObjectProperties(file.getAbsolutePath(), map)) {
            throw new Exception("store robot properties failed: " + file.getAbsolutePath());
        }
    }

    /**
     * 配置文件的最后修改时间（毫秒），文件不存在时为 0。
     */
    public long getPropertiesFileTime() {
        return file.lastModified();
    }

    /**
     * 把内存中的全部配置写回文件。
     */
    public static void saveProp() {
        UtilProperties utilProperties = getInstance();
        synchronized (utilProperties) {
            if (!PropUtil.putSafeObjectProperties(utilProperties.file.getAbsolutePath(), new HashMap<>(utilProperties.properties))) {
                logger.error("save robot properties failed: {}", utilProperties.file.getAbsolutePath());
            }
        }
    }
}
