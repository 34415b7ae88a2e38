package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.services.MigrationService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.services.migration.MigrationInstallService;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.util.TransferUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.BatchConfigSaveVO;
import weaver.monitor.vo.input.ServerConfigIptVO;

/**
 * 微服务迁移（非 Tomcat 部署的服务复制）与服务节点的堆内存批量配置。
 * 迁移任务记在 server_machine（task_id，未装完 status=0），安装计划与进度放在
 * MIGRATION_DIR/&lt;migration_uuid&gt;（uuid 存在 MIGRATION_DIR/uuidFile.txt），中断后再次执行从断点继续。
 */
public class MigrationMicroservice {
    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);

    private static final String UUID_FILE = ZipFolderService.MIGRATION_DIR + File.separator + "uuidFile.txt";

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 迁移微服务。入参 taskId、targetPage（进度推送的页面），首次执行时带安装计划 distributeEntities
     * [{ip, machineId, serverName, port, installPath, lastInstallPath, lastXmx, sourceFileName}]；
     * 同一迁移已保存的计划不会被覆盖。
     */
    public Map<String, Object> handle(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        String targetPage = (String) requestBody.get("targetPage");
        if (StringUtils.isBlank(taskId) || StringUtils.isBlank(targetPage)) {
            return result(0, "未传入正确入参");
        }
        String migrationUuid = ZookeeperService.readFileToString(UUID_FILE);
        if (StringUtils.isEmpty(migrationUuid)) {
            migrationUuid = UUID.randomUUID().toString();
            FileUtil.writeUtf8String(migrationUuid, UUID_FILE);
            logger.info("新建迁移migration_uuid:" + migrationUuid);
        }
        MigrationInstallService installService = new MigrationInstallService(new MigrationWsUtil(targetPage));
        Object plan = requestBody.get("distributeEntities");
        if (plan != null) {
            List<MigrationDistributeEntity> entities = JSON.parseArray(JSON.toJSONString(plan), MigrationDistributeEntity.class);
            MigrationService.distributeEntities = entities;
            installService.saveInstallPlan(JSONUtil.toJsonPrettyStr(entities), migrationUuid);
            // 安装用的应用包从源服务拉取到本机；上次已拉取成功的不再拉取
            List<String> pulled = TransferUtils.getTransferInfos().stream().filter(TransferInfo::isSuccess).map(TransferInfo::getName).collect(Collectors.toList());
            boolean allPulled = entities.stream().allMatch(e -> StringUtils.isNotBlank(e.getLastInstallPath())
                    && pulled.contains(Paths.get(e.getLastInstallPath()).getFileName().toString()));
            if (!allPulled) {
                TransferUtils.generateAllServerWar("migration", entities.stream().map(MigrationDistributeEntity::getServerName).distinct().collect(Collectors.toList()), targetPage);
            }
        }
        boolean succ = installService.install(taskId);
        logger.info("迁移微服务任务" + taskId + "结果:" + succ);
        return succ ? result(1, "迁移微服务完成") : result(0, "迁移微服务失败，请查看迁移日志，处理后可再次执行继续迁移");
    }

    /**
     * 修改迁移任务中一条分配记录的端口：端口在目标机器上空闲才改。
     */
    public boolean modifyPort(String id, String port, String taskId) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList(
                "select machine_id from server_machine where id = ? and task_id = ? and deleted = 0", id, taskId);
        if (rows.isEmpty() || !port.matches("\\d{1,5}")) {
            logger.info("修改端口失败，任务" + taskId + "中没有记录" + id + "或端口不合法:" + port);
            return false;
        }
        String machineId = (String) rows.get(0).get("machine_id");
        boolean portFree;
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try (ServerSocket ignored = new ServerSocket(Integer.parseInt(port))) {
                portFree = true;
            } catch (Exception e) {
                portFree = false;
            }
        } else {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> map = new HashMap<>();
            map.put("port", port);
            String respon = HttpClient.doPostSecurity("checkPortUsed", "e-monitor-robot-e10", machineInfo.getIp(), map, 60 * 1000, 15 * 1000);
            JSONObject jsonObject = respon == null ? null : JSONObject.parseObject(respon);
            portFree = jsonObject != null && "1".equals(jsonObject.getString("status"));
        }
        if (!portFree) {
            logger.info("修改端口失败，端口" + port + "在目标机器上已被占用");
            return false;
        }
        return jdbcTemplate().update("update server_machine set server_port = ? where id = ? and task_id = ?", port, id, taskId) == 1;
    }

    /**
     * 关闭迁移任务：未装完的分配记录作废，清掉内存中的计划与持久化的 migration_uuid（下次迁移重新生成计划）。
     */
    public void clearMigrationTask(Map<String, Object> requestBody) {
        String taskId = (String) requestBody.get("taskId");
        if (StringUtils.isNotBlank(taskId)) {
            int n = jdbcTemplate().update("update server_machine set deleted = 1 where task_id = ? and status = 0 and deleted = 0", taskId);
            logger.info("关闭迁移任务" + taskId + "，作废未安装的记录" + n + "条");
        }
        MigrationService.distributeEntities = null;
        FileUtil.del(UUID_FILE);
    }

    /**
     * 全部微服务节点：{status 1, data [{id, serverName, ip, machineId, serverPort, installPath}]}
     */
    public JSONObject getServerNode() {
        JSONArray nodes = new JSONArray();
        for (ServerInfo info : ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos()) {
            JSONObject node = new JSONObject(true);
            node.put("id", info.getId());
            node.put("serverName", info.getServerName());
            node.put("ip", info.getMachineInfo() == null ? null : info.getMachineInfo().getIp());
            node.put("machineId", info.getMachineId());
            node.put("serverPort", info.getServerport());
            node.put("installPath", info.getInstallPath());
            nodes.add(node);
        }
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("data", nodes);
        return resObj;
    }

    /**
     * 选中的服务节点设同一组堆内存（只记下，batchConfigSave 时写进服务）。
     */
    public Map<String, Object> batchConfigUpdate(ServerConfigIptVO serverConfigIptVO) {
        if (serverConfigIptVO == null || serverConfigIptVO.getServerIds() == null || serverConfigIptVO.getServerIds().isEmpty()) {
            return result(0, "请选择服务节点");
        }
        List<String> unknown = new ArrayList<>();
        int count = 0;
        for (String id : serverConfigIptVO.getServerIds()) {
            if (ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).isEmpty()) {
                unknown.add(id);
                continue;
            }
            saveConfig(id, serverConfigIptVO.getXms(), serverConfigIptVO.getXmx());
            count++;
        }
        Map<String, Object> res = result(unknown.isEmpty() ? 1 : 0, unknown.isEmpty() ? "保存成功" : "找不到服务节点" + unknown);
        res.put("count", count);
        return res;
    }

    /**
     * 已配置的服务节点：[{id, serverName, ip, serverPort, xms, xmx}]，已不存在的节点不列出
     */
    public List<Map<String, Object>> getAllServerConfigs() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate().queryForList("select id, xms, xmx from server_config order by update_time, id")) {
            List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) row.get("id"));
            if (infos.isEmpty()) {
                continue;
            }
            ServerInfo info = infos.get(0);
            Map<String, Object> item = new HashMap<>();
            item.put("id", info.getId());
            item.put("serverName", info.getServerName());
            item.put("ip", info.getMachineInfo() == null ? null : info.getMachineInfo().getIp());
            item.put("serverPort", info.getServerport());
            item.put("xms", row.get("xms"));
            item.put("xmx", row.get("xmx"));
            list.add(item);
        }
        return list;
    }

    /**
     * 逐项保存并写进服务的 bin/catalina.sh（-Xms/-Xmx），服务重启后生效。
     */
    public Map<String, Object> batchConfigSave(BatchConfigSaveVO batchConfigSaveVO) {
        if (batchConfigSaveVO == null || batchConfigSaveVO.getConfigs() == null || batchConfigSaveVO.getConfigs().isEmpty()) {
            return result(0, "没有要保存的配置");
        }
        List<String> failed = new ArrayList<>();
        for (BatchConfigSaveVO.ConfigItem item : batchConfigSaveVO.getConfigs()) {
            List<ServerInfo> infos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(item.getId());
            if (infos.isEmpty()) {
                failed.add(item.getId());
                continue;
            }
            ServerInfo info = infos.get(0);
            if (info.getMachineInfo() == null) {
                failed.add(item.getId());
                continue;
            }
            saveConfig(info.getId(), item.getXms(), item.getXmx());
            String catalina = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
            String ip = info.getMachineInfo().getIp();
            Map<String, Object> xms = ConfigManageService.getInstance().modifyConfigByPath("xms", item.getXms(), catalina, ip);
            Map<String, Object> xmx = ConfigManageService.getInstance().modifyConfigByPath("xmx", item.getXmx(), catalina, ip);
            logger.info("修改" + ip + "上" + info.getServerName() + "的内存:" + xms + "//" + xmx);
            if (!modified(xms) || !modified(xmx)) {
                failed.add(ip + ":" + info.getServerName());
            }
        }
        Map<String, Object> res = result(failed.isEmpty() ? 1 : 0, failed.isEmpty() ? "保存成功，重启服务后生效" : "以下节点修改失败:" + failed);
        res.put("failed", failed);
        return res;
    }

    private static boolean modified(Map<String, Object> res) {
        Object status = res == null ? null : res.get("status");
        return status != null && ("1".equals(String.valueOf(status)) || "true".equals(String.valueOf(status)));
    }

    private void saveConfig(String id, String xms, String xmx) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (jdbcTemplate().update("update server_config set xms = ?, xmx = ?, update_time = ? where id = ?", xms, xmx, now, id) == 0) {
            jdbcTemplate().update("insert into server_config (id, xms, xmx, update_time) values (?, ?, ?, ?)", id, xms, xmx, now);
        }
    }

    private static Map<String, Object> result(int status, String msg) {
        Map<String, Object> res = new HashMap<>();
        res.put("status", status);
        res.put("msg", msg);
        return res;
    }
}
