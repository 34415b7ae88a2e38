package weaver.monitor.robot.e10.service;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * e10-front 的 build 目录（前端版本信息文件所在）变动监控
 */
public class PathFileWatchServiceUtil {
    private static final Logger logger = LogManager.getLogger(PathFileWatchServiceUtil.class.getName());

    public boolean frontVersionFileWatch(String buildPath) {
        File dir = new File(buildPath);
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        try {
            JNotifyService.addWatchMethod(dir.getAbsolutePath());
            return true;
        } catch (Exception e) {
            logger.error("前端版本信息文件监控失败:" + buildPath, e);
            return false;
        }
    }
}
