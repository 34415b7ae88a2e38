package weaver.monitor.rule.common.base;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;

/**
 * 采集数据文件的位置
 */
public class BaseConfig {

    private BaseConfig() {
    }

    /**
     * 当天的连接池信息文件：&lt;appData&gt;/pool/&lt;ip&gt;/pool_&lt;yyyyMMdd&gt;_&lt;server&gt;.log（目录不存在时创建，文件由调用方创建）
     */
    public static File getCurrentPoolInfoFile(String ip, String server) {
        File dir = new File(RuntimeUtil.getAppDataPath() + File.separator + "pool" + File.separator + ip);
        dir.mkdirs();
        return new File(dir, "pool_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_" + server + ".log");
    }
}
