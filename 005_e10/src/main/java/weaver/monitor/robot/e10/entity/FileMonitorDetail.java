package weaver.monitor.robot.e10.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 被监控文件的MD5明细
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileMonitorDetail {
    private String filePath;
    private String md5;
    private long lastModified;
    private long size;
}
