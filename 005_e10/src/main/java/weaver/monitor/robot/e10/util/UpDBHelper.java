package weaver.monitor.robot.e10.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 用插件目录下的 JDBC 驱动（InitDbDriverJar 同步过来的）连数据库
 */
public class UpDBHelper {
    private static final Logger logger = LogManager.getLogger(UpDBHelper.class.getName());

    private static volatile ClassLoader driverLoader;

    private static ClassLoader driverLoader() throws Exception {
        if (driverLoader == null) {
            synchronized (UpDBHelper.class) {
                if (driverLoader == null) {
                    List<URL> urls = new ArrayList<>();
                    // 驱动包由 InitDbDriverJar 拷到插件 jar 所在目录
                    File self = new File(UpDBHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    File[] jars = self.isFile() ? self.getParentFile().listFiles((d, n) -> n.endsWith(".jar")) : null;
                    if (jars != null) {
                        for (File jar : jars) {
                            urls.add(jar.toURI().toURL());
                        }
                    }
                    driverLoader = new URLClassLoader(urls.toArray(new URL[0]), UpDBHelper.class.getClassLoader());
                }
            }
        }
        return driverLoader;
    }

    /**
     * 依次试 drivers 中的驱动类，第一个能加载的用来连接
     */
    public static Connection getConnection(String[] drivers, String url, String user, String password) throws Exception {
        Exception last = null;
        for (String driverName : drivers) {
            if (driverName == null || driverName.trim().isEmpty()) {
                continue;
            }
            try {
                Driver driver = (Driver) Class.forName(driverName.trim(), true, driverLoader()).getDeclaredConstructor().newInstance();
                Properties info = new Properties();
                if (user != null) {
                    info.put("user", user);
                }
                if (password != null) {
                    info.put("password", password);
                }
                Connection conn = driver.connect(url, info);
                if (conn == null) {
                    throw new IllegalArgumentException("驱动" + driverName + "不接受该URL:" + url);
                }
                return conn;
            } catch (ClassNotFoundException e) {
                logger.error("找不到驱动类:" + driverName, e);
                last = e;
            }
        }
        throw last != null ? last : new IllegalArgumentException("未传入驱动类");
    }
}
