package weaver.monitor.dbmanager.util;

import java.io.InputStream;

/**
 * 读取jar包（classpath）中的资源
 */
public class ResourceUtils {

    /**
     * 资源不存在时返回null
     */
    public static InputStream getResourceAsStream(String name) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ResourceUtils.class.getClassLoader();
        }
        InputStream in = cl.getResourceAsStream(name);
        return in != null ? in : ResourceUtils.class.getClassLoader().getResourceAsStream(name);
    }
}
