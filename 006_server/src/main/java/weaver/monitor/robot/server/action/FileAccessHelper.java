package weaver.monitor.robot.server.action;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.server.entity.FileAccessCheckResponse;

/**
 * 检查 robot 进程对某个文件或目录是否真正可读、可写。
 * 目录的写权限通过创建并删除一个临时文件来验证，文件的写权限通过以追加方式打开来验证。
 */
public class FileAccessHelper {

    private static final Logger logger = LogManager.getLogger(FileAccessHelper.class.getName());

    public static FileAccessCheckResponse check(String filePath) {
        FileAccessCheckResponse response = new FileAccessCheckResponse();
        response.setPath(filePath);
        if (filePath == null || filePath.trim().isEmpty()) {
            response.setMessage("路径为空");
            return response;
        }
        File file = new File(filePath);
        response.setExists(file.exists());
        if (!file.exists()) {
            response.setMessage("文件不存在");
            return response;
        }
        response.setDirectory(file.isDirectory());
        Path path = file.toPath();
        response.setReadable(file.isDirectory() ? file.list() != null : Files.isReadable(path));
        if (file.isDirectory()) {
            try {
                Path probe = Files.createTempFile(path, ".emonitor_access_", ".tmp");
                Files.deleteIfExists(probe);
                response.setWritable(true);
            } catch (IOException | SecurityException e) {
                logger.info("目录不可写:{},{}", filePath, e.getMessage());
                response.setWritable(false);
            }
        } else {
            try (java.io.FileOutputStream ignored = new java.io.FileOutputStream(file, true)) {
                response.setWritable(true);
            } catch (IOException | SecurityException e) {
                logger.info("文件不可写:{},{}", filePath, e.getMessage());
                response.setWritable(false);
            }
        }
        response.setMessage(response.isReadable() && response.isWritable() ? "可读写" : (response.isReadable() ? "只读" : "不可读"));
        return response;
    }
}
