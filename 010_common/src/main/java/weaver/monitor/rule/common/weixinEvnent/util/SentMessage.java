package weaver.monitor.rule.common.weixinEvnent.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.common.util.MD5Util;

/**
 * 告警消息发送（短信或运维服务推送，见 SentMessageBak），另含客户标识与告警白名单。
 * 实例经 getInstance() 取得。
 */
public class SentMessage extends SentMessageBak {

    /**
     * 客户标识：配置 ecologyCid；未配置且 useCompanyName 为 true 时取公司名称 ecologyCompanyName 的 MD5
     */
    public String getCustomKey(boolean useCompanyName) {
        String customKey = MonitorConfig.getProperty("ecologyCid");
        if ((customKey == null || "null".equals(customKey) || customKey.isEmpty()) && useCompanyName) {
            customKey = MD5Util.encrypt(MonitorConfig.getProperty("ecologyCompanyName"));
        }
        return customKey;
    }

    /**
     * 告警白名单：外部配置目录下 warnWhiteList.conf，每行一条 ip,消息类型,标题关键字（# 开头为注释，某项留空表示不限）。
     * 告警与任一条全部匹配时为 true（不提示）。
     */
    public static boolean checkWhiteList(String ip, String title, String msgType) {
        File file = new File(RuntimeUtil.getExtConfigFilePath(), "warnWhiteList.conf");
        if (!file.isFile()) {
            return false;
        }
        List<String> lines = FileUtil.readLines(file, StandardCharsets.UTF_8);
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] parts = l.split(",", -1);
            String ruleIp = parts[0].trim();
            String ruleType = parts.length > 1 ? parts[1].trim() : "";
            String ruleTitle = parts.length > 2 ? parts[2].trim() : "";
            if ((ruleIp.isEmpty() || ruleIp.equals(ip))
                    && (ruleType.isEmpty() || ruleType.equals(msgType))
                    && (ruleTitle.isEmpty() || (title != null && title.contains(ruleTitle)))) {
                return true;
            }
        }
        return false;
    }
}
