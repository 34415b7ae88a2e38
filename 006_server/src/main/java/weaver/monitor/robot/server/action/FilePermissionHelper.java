package weaver.monitor.robot.server.action;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件属主与 robot 运行用户
 */
public class FilePermissionHelper {

    private static final Logger logger = LogManager.getLogger(FilePermissionHelper.class.getName());

    /**
     * 路径的属主(不跟随符号链接)，取不到时返回 null
     */
    public static String getOwnerForPath(String path) {
        try {
            return Files.getOwner(Paths.get(path), LinkOption.NOFOLLOW_LINKS).getName();
        } catch (Exception e) {
            logger.error("获取文件属主失败:" + path, e);
            return null;
        }
    }

    /**
     * 运行 robot 进程的用户
     */
    public static String getOwner() {
        return System.getProperty("user.name");
    }
}
