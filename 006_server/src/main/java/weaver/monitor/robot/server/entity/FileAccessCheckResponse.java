package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * 文件(目录)读写检查结果
 */
@Data
public class FileAccessCheckResponse {

    private String path;

    private boolean exists;

    private boolean directory;

    private boolean readable;

    private boolean writable;

    private String message;
}
