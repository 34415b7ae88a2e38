/*
 * Decides whether an upgrade may continue after checking whether this machine's identity still
 * matches its stored record. check() collects the nacos address from the around_server table and
 * the namespace from settings, skipping both in standalone mode. It reduces the database URLs to
 * IPs, logs all of this, and asks MigrationUpgradeCheckDBMsg whether the "upgradeE10" identity
 * changed. If nothing changed, or the skip key equals "1", it returns success; with the skip key
 * it first refreshes the stored record. Otherwise it returns a failure result carrying an HTML
 * block message, and exceptions thrown inside check also become failure results.
 */
package weaver.monitor.upgrade.microup.tools;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationUpgradeCheckDBMsg;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 【机器身份变化检测工具类（nacos变化检测）】
 * 升级拦截：拦截后可通过快速秘钥skipNacosChangeCheck放行（人工已确认整改完成）
 * 放行后立即刷新机器身份存档
 * 检查拦截后在页面输出当前nacos地址、namespace、E10库地址，便于核对
 */
public class NacosChangeCheckTool {

    private static Logger logger = LogManager.getLogger(NacosChangeCheckTool.class);
    /**
     * Per-instance upgrade logger; every progress message here goes through info(..., true), while
     * the static logger receives only exception stack traces.
     */
    private UpgradeLogger uplogger = new UpgradeLogger();

    /** 从数据库连接地址中提取IP的正则 */
    private static final Pattern IP_PATTERN = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");

    /**
     * 机器身份变化检测
     * 流程：
     *  1. 与历史存档对比机器身份，无变化视为正常
     *  2. 有变化 → 命中快速秘钥 skipNacosChangeCheck 则放行并刷新存档；
     *     否则输出当前nacos地址 + E10库地址，写入日志后阻断
     *
     * @param dbUrls E10数据库连接地址（可能为空）
     */
    public JSONObject check(Set<String> dbUrls) {
        // Everything runs inside one try, so a failing setting lookup, identity check or log call
        // yields a failed result instead of propagating to the caller.
        try {
            boolean standAlone = NacosService.isStandAlone();
            String nacosAddr = "";
            String nameSpace = "";
            // In standalone mode nacosAddr and nameSpace stay empty; buildBlockMessage uses the
            // same flag to leave them out.
            if (!standAlone) {
                nacosAddr = getNacosAddress();
                nameSpace = Util.null2String(SharedUtility.getSetting(ConfigPath.PARAM_PATH, "nameSpace"));
                if (Util.isEmpty(nameSpace)) {
                    nameSpace = "public（默认命名空间）";
                }
            }
            // dbInfo is built once, before the identity check, so the start log and any block
            // message show identical database text.
            String dbInfo = buildDbInfo(dbUrls);

            String nacosLog = standAlone ? "（单体环境，无nacos）"
                    : "，当前nacos地址：" + nacosAddr + "，nameSpace：" + nameSpace;
            uplogger.info("开始机器身份变化检测（nacos变化检测）" + nacosLog + "，E10库地址：" + dbInfo, true);

            // ① 判断机器身份是否与上次存档一致
            boolean changed = MigrationUpgradeCheckDBMsg.checkAndRecord("upgradeE10");

            // ② 无变化：正常放行
            if (!changed) {
                uplogger.info("机器身份变化检测通过，环境未发生变化", true);
                return UpHelper.successed("机器身份变化检测通过！");
            }

            // ③ 有变化 → 查快速秘钥，命中则放行并刷新存档（人工已确认整改完成）
            if (UpSettingEnum.SKIP_NACOS_CHANGE_CHECK.encryptEquals("1")) {
                uplogger.info("已配置skipNacosChangeCheck快速秘钥，人工确认整改完成，放行本次升级", true);
                // The refresh passes the same "upgradeE10" key as checkAndRecord, so the next
                // check compares against the current identity. A failed refresh still returns
                // success; only its text reports the failure.
                String refreshRes = refreshIdentityRecord();
                uplogger.info("机器身份存档刷新结果：" + refreshRes, true);
                return UpHelper.successed("已配置快速秘钥，机器身份变化检测放行！存档刷新结果：" + refreshRes);
            }

            // ④ 拦截：阻断升级，提示人工确认 + 解决方案
            String message = buildBlockMessage(nacosAddr, nameSpace, dbInfo, standAlone);
            // The full HTML message is also written to the upgrade log.
            uplogger.info("机器身份变化检测不通过！机器身份与历史记录不一致，已阻断升级。" + message, true);
            return UpHelper.failed("<div style='text-align:left'>" + message + "</div>");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("机器身份变化检测异常", e);
            uplogger.info("机器身份变化检测出现异常：" + e.getMessage(), true);
            // The exception message is appended to the returned failure text as well as logged.
            return UpHelper.failed("机器身份变化检测出现异常！" + e.getMessage());
        }
    }

    /**
     * 快速秘钥放行时调用：以当前机器身份刷新存档。
     */
    public String refreshIdentityRecord() {
        // Only a descriptive string reaches the caller; check embeds it in its success message
        // instead of branching on the boolean.
        boolean ok = MigrationUpgradeCheckDBMsg.upgradeConfirmForMacIpNetCheck("upgradeE10");
        return ok ? "成功，存档已更新为当前机器身份"
                  : "失败，下次升级将再次阻断，请检查MACHINE_RECORD_UPGRADE表";
    }

    /**
     * 构建拦截提示信息（红色字体警示 + 需人工确认的环境信息 + 解决方案）
     * 整段放入 div 并经上层向左对齐（text-align:left）
     */
    private String buildBlockMessage(String nacosAddr, String nameSpace, String dbInfo, boolean standAlone) {
        StringBuilder msg = new StringBuilder();

        // 顶部警示（红色加粗）
        msg.append("<div style='color:#cf1322;font-weight:bold;font-size:15px;line-height:24px;margin-bottom:10px;'>")
           .append("检测到当前服务器信息发生变动（可能发生了环境克隆或机器变更），已阻断本次升级！</div>");

        // 需人工确认的环境信息（红色）
        msg.append("<div style='color:#cf1322;font-weight:bold;font-size:13px;margin-bottom:6px;'>")
           .append("▍请人工确认以下信息是否为当前环境期望的配置：</div>");
        msg.append("<div style='color:#595959;line-height:26px;margin-bottom:12px;padding-left:2px;'>");
        // Items are numbered by post-increment. A cluster shows 1 nacos, 2 namespace, 3 database;
        // standalone shows the database as item 1.
        int idx = 1;
        if (!standAlone) {
            msg.append("<div>").append(idx++).append(". 当前运维平台使用的nacos地址：<b style='color:#cf1322;'>")
               .append(nacosAddr).append("</b></div>");
            msg.append("<div>").append(idx++).append(". nacos命名空间：<b style='color:#cf1322;'>")
               .append(nameSpace).append("</b></div>");
        }
        msg.append("<div>").append(idx).append(". 当前运维平台连接的E10数据库地址：<b style='color:#cf1322;'>")
           .append(dbInfo).append("</b></div>");
        msg.append("</div>");

        // 解决方案（红色小标题 + 步骤）
        msg.append("<div style='color:#cf1322;font-weight:bold;font-size:13px;margin-bottom:6px;'>")
           .append("▍确认无误需继续升级的，可通过以下方案跳过校验，继续升级：</div>");
        msg.append("<div style='color:#595959;line-height:24px;margin-bottom:12px;padding-left:2px;'>");
        msg.append("<div>a. 点击此页面左上角扳手图标获取任务号和客户编号，并复制此信息（点击一键复制按钮即可）</div>");
        msg.append("<div>b. 提交“<b style='color:#262626;'>E10服务升级校验配置秘钥/密钥申请</b>”流程，选择“<b style='color:#262626;'>服务器信息变动检测</b>”，并填入任务号和客户编号</div>");
        msg.append("<div>c. 获取跳过秘钥，填入左上角弹出的框中并点击“确定”</div>");
        msg.append("<div>d. 点击升级任务框下方的“重试”按钮，尝试继续升级</div>");
        msg.append("</div>");

        // 通用提示语（灰色，非关键）
        msg.append("<div style='border-top:1px solid #f0f0f0;padding-top:8px;color:#8c8c8c;font-size:13px;'>")
           .append(TaskManager.commonTip).append("</div>");

        return msg.toString();
    }

    /**
     * 从around_server表获取当前nacos地址
     * 格式: ip:port，多个nacos用逗号分隔
     */
    private String getNacosAddress() {
        try {
            // The JdbcTemplate bean is looked up on every call rather than cached.
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            // Only rows that are not deleted (deleted = '0') and have type 'nacos' count.
            String sql = "select ip, port from around_server where deleted = '0' and type = 'nacos'";
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
            // With no rows, placeholder text is returned so the message never shows a blank
            // address.
            if (Util.isEmpty(list)) {
                return "未查询到（around_server表中无nacos记录）";
            }
            List<String> addrs = new ArrayList<>();
            for (Map<String, Object> row : list) {
                addrs.add(Util.null2String(row.get("ip")) + ":" + Util.null2String(row.get("port")));
            }
            return String.join("，", addrs);
        } catch (Exception e) {
            logger.error("查询around_server中nacos地址异常", e);
            // Errors are returned as text, so a failed query does not abort check.
            return "查询异常：" + e.getMessage();
        }
    }

    /**
     * 从E10数据库连接地址集合中提取IP（去重），无法识别IP的地址原样展示
     *
     * @param dbUrls 数据库连接地址集合，单个地址可能含多个IP
     */
    private String buildDbInfo(Set<String> dbUrls) {
        // An empty set gives placeholder text saying the database connection check was skipped.
        if (Util.isEmpty(dbUrls)) {
            return "未获取到（本次升级跳过了数据库连接检测）";
        }

        // A LinkedHashSet removes IPs repeated across URLs and keeps first-seen order.
        Set<String> ips = new LinkedHashSet<>();
        List<String> noIpUrls = new ArrayList<>();
        for (String url : dbUrls) {
            // Blank entries are dropped and appear in neither the IP list nor the unmatched list.
            if (Util.isBlank(url)) {
                continue;
            }
            Matcher matcher = IP_PATTERN.matcher(url);
            boolean found = false;
            while (matcher.find()) {
                ips.add(matcher.group(1));
                found = true;
            }
            // 未匹配到IP的（如域名/实例名形式）原样展示，避免信息丢失
            if (!found) {
                noIpUrls.add(url);
            }
        }

        // IPs come first. The "；" separator is added only when IPs exist, so a lone hostname URL
        // yields just the unrecognised-address part.
        StringBuilder sb = new StringBuilder(String.join("，", ips));
        if (!noIpUrls.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("；");
            }
            sb.append("无法识别IP的地址（原样展示）：").append(String.join("，", noIpUrls));
        }
        return sb.toString();
    }
}
