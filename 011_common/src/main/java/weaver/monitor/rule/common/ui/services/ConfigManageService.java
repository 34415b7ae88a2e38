package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 修改机器上服务配置文件中的 jvm 内存参数（xms / xmx，值如 2048m）
 */
public class ConfigManageService {

    private static final Logger logger = Logger.getLogger(ConfigManageService.class);

    private static final ConfigManageService INSTANCE = new ConfigManageService();

    public static ConfigManageService getInstance() {
        return INSTANCE;
    }

    /**
     * 把 ip 上 filePath 中的 -Xms / -Xmx（key 为 xms / xmx）改为 value
     *
     * @return {status: 1 成功 / 0 失败, msg}
     */
    public Map<String, Object> modifyConfigByPath(String key, String value, String filePath, String ip) {
        Map<String, Object> result = new HashMap<>();
        if (!key.matches("(?i)xm[sx]") || !value.matches("\\d+[mMgG]?")) {
            result.put("status", "0");
            result.put("msg", "不支持的配置:" + key + "=" + value);
            return result;
        }
        String option = "-X" + key.substring(1).toLowerCase();
        String file = "'" + filePath.replace("'", "'\\''") + "'";
        String cmd = "test -f " + file + " && sed -i -E 's/" + option + "[0-9]+[mMgG]?/" + option + value + "/g' " + file
                + " && grep -q -- '" + option + value + "' " + file + " && echo true || echo false";
        XcShellResult shell = XcShellUtils.doLinuxShellRemote2(ip, cmd);
        boolean success = shell.isSuccess() && shell.getResult() != null && shell.getResult().contains("true");
        logger.info(ip + "修改" + filePath + "的" + option + "为" + value + "结果:" + success);
        result.put("status", success ? "1" : "0");
        result.put("msg", success ? "修改成功" : "修改失败:" + shell.getResult());
        return result;
    }
}
