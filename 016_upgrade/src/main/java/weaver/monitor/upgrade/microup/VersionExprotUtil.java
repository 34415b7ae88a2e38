package weaver.monitor.upgrade.microup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.hutool.core.io.FileUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import weaver.monitor.upgrade.domain.UpServerVer;
import weaver.monitor.upgrade.domain.VersionOverview;

/**
 * 导出当前环境的版本快照（每个服务的版本），写入 web 根目录的 download 目录
 */
public class VersionExprotUtil {

    private static final Logger logger = LogManager.getLogger(VersionExprotUtil.class);

    /**
     * {status: "1"/"0", filename}
     */
    public JSONObject exprotSysVersionSnap() {
        try {
            VersionOverview overview = VersionOverview.getInstance();
            overview.loadEcDbVer();
            Map<String, Object> snap = new TreeMap<>();
            for (UpServerVer ver : overview.getUpServerVerMap().values()) {
                JSONObject one = new JSONObject(true);
                one.put("ip", ver.getIp());
                one.put("port", ver.getPort());
                one.put("verEmDb", ver.getVerEmDb());
                one.put("verEcDb", ver.getVerEcDb());
                List<UpServerVer> subs = overview.getSingleServerVerMap().get(ver.getServerId());
                if (subs != null) {
                    Map<String, String> subVer = new TreeMap<>();
                    for (UpServerVer sub : subs) {
                        subVer.put(sub.getServerName(), sub.getVerEmDb());
                    }
                    one.put("include", subVer);
                }
                snap.put(ver.getServerName() + "@" + ver.getIp() + ":" + ver.getPort(), one);
            }
            String fileName = "versionSnap_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
            File file = new File(GCONSTUClient.downloadPath + fileName);
            FileUtil.writeString(JSON.toJSONString(snap, SerializerFeature.PrettyFormat), file, StandardCharsets.UTF_8);
            JSONObject json = UpHelper.successed("导出成功");
            json.put("filename", fileName);
            return json;
        } catch (Exception e) {
            logger.error("导出环境版本文件失败", e);
            return UpHelper.failed("导出环境版本文件失败：" + e.getMessage());
        }
    }
}
