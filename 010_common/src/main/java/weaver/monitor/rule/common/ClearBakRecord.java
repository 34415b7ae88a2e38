/*
 * Cron rule of the upgrade centre (module rule-ecology.upgrade; the upgrade centre's
 * "clear expired backups" button also runs it). For each service it keeps the newest N upgrade
 * backups (N = clearBakRecordReservedQuantity of the upgrade settings, default 10) and deletes the
 * older backup folders: on the master node locally, on other nodes through the robot's
 * e-monitor-robot-upgrade clearBackupFiles. A deleted backup keeps its record with
 * bakfile_status '0'.
 */
package weaver.monitor.rule.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class ClearBakRecord extends CronScheduleRuleTemplate {

    private static final Logger logger = Logger.getLogger(ClearBakRecord.class);

    @Override
    public void process() {
        int reserved;
        try {
            reserved = Integer.parseInt(UpSettingEnum.CLEAR_BAKRECORD_RESERVED_QUANTITY.getPropVal("10").trim());
        } catch (NumberFormatException e) {
            reserved = 10;
        }
        JdbcTemplate jdbc = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> rows = jdbc.queryForList(
                "select id, server_name, ip, install_path from up_backup_record where bakfile_status = '1'"
                        + " order by server_name, replace(bak_date, '-', '') desc, id desc");
        Map<String, List<Map<String, Object>>> byServer = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            byServer.computeIfAbsent(Util.null2String(row.get("server_name")), k -> new ArrayList<>()).add(row);
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        int deleted = 0;
        for (Map.Entry<String, List<Map<String, Object>>> entry : byServer.entrySet()) {
            List<Map<String, Object>> records = entry.getValue();
            for (int i = reserved; i < records.size(); i++) {
                Map<String, Object> record = records.get(i);
                String id = Util.null2String(record.get("id"));
                String ip = Util.null2String(record.get("ip"));
                String installPath = Util.null2String(record.get("install_path"));
                if (Util.isBlank(installPath)) {
                    continue;
                }
                try {
                    MachineInfo machineInfo = machineInfoManager.getMachineInfoByIp(ip);
                    if (machineInfo == null || machineInfoManager.isMasterMonitor(machineInfo.getId())) {
                        File file = new File(installPath);
                        if (file.exists()) {
                            UpFileUtil.deleteFileWithForce(file.getAbsolutePath(), true);
                        }
                    } else {
                        Map<String, Object> requestParam = new HashMap<>();
                        requestParam.put("installPath", installPath);
                        String resp = HttpClient.doPostSecurity("clearBackupFiles", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
                        JSONObject json = Util.isBlank(resp) ? null : JSON.parseObject(resp);
                        if (json == null || !"1".equals(json.getString("status"))) {
                            logger.error("清理过期备份失败，节点：" + ip + "，备份：" + installPath + "，返回：" + resp);
                            continue;
                        }
                    }
                    jdbc.update("update up_backup_record set bakfile_status = '0' where id = ?", id);
                    deleted++;
                } catch (Exception e) {
                    logger.error("清理过期备份失败：" + installPath, e);
                }
            }
        }
        logger.info("清理过期备份完成，每个服务保留" + reserved + "次，删除" + deleted + "个备份");
    }
}
