/*
 * Refreshes the front end (e10-front) version after its build folder changed (upgrade, restore or
 * the upgrade centre's "refresh front version"): the robot of the node that holds the front end is
 * asked, through e-monitor-robot-e10 frontVersionFileWatch, to watch <installPath>/build again, so
 * that the version files there (htmlversion.json, libversion.json, ...) are read anew.
 */
package weaver.monitor.rule.base.frontend;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;

public class FrontUpgradeUtil {

    private static final Logger logger = Logger.getLogger(FrontUpgradeUtil.class);

    /**
     * @param installPath e10-front 安装目录
     * @param targetPage  推送进度的页面，可为空
     * @param machineId   e10-front 所在机器
     */
    public static void upgrade(String installPath, String targetPage, String machineId) throws Exception {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            throw new IllegalStateException("未找到机器：" + machineId);
        }
        String buildPath = installPath + File.separator + "build";
        Map<String, Object> params = new HashMap<>();
        params.put("buildPath", buildPath);
        String resp = HttpClient.doPostSecurity("frontVersionFileWatch", "e-monitor-robot-e10", machineInfo.getIp(), params, 60000, 10000);
        JSONObject json = resp == null || resp.trim().isEmpty() ? null : JSON.parseObject(resp);
        if (json == null || !"1".equals(json.getString("status"))) {
            throw new IllegalStateException("刷新前端版本失败：" + resp);
        }
        logger.info("刷新前端版本文件：" + machineInfo.getIp() + " " + buildPath);
    }
}
