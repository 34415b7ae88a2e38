package weaver.monitor.rule.common.util;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 * 磁盘写入速度检测记录的存放位置：&lt;appData&gt;/diskCheck/&lt;ip&gt;.json
 */
public class DiskCheckConfig {

    private DiskCheckConfig() {
    }

    public static String getDiskCheckFilePath(String ip) {
        String name = ip.replace(':', '_').replace('/', '_').replace('\\', '_');
        return RuntimeUtil.getAppDataPath() + File.separator + "diskCheck" + File.separator + name + ".json";
    }
}
