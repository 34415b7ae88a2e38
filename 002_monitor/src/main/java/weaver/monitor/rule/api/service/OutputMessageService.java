package weaver.monitor.rule.api.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * 安全服务的访问白名单：集群节点变化（节点复制、迁移）后，把所有机器的 IP 与 nginx 入口 ip:port
 * 写进安全服务配置（dataId = 服务名.properties）的 host 与 referer 白名单，已有的条目保留。
 */
public class OutputMessageService {
    private static final Logger logger = Logger.getLogger(OutputMessageService.class);

    /** 安全服务配置中 host 白名单的键 */
    static final String HOST_LIST_KEY = "security.host.list";
    /** 安全服务配置中 referer 白名单的键 */
    static final String REF_LIST_KEY = "security.ref.list";

    private static final String CONFIG_CENTER_REL = "/webapps/ROOT/WEB-INF/classes/weaver/config/config-center/";

    /**
     * 按当前集群的真实节点写白名单；服务未部署、配置读不到时只记日志。
     */
    public static void writerSecuritHostAndRefListReal(String serverName) {
        try {
            List<ServerInfo> securityServers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if (securityServers == null || securityServers.isEmpty()) {
                logger.info("未部署" + serverName + "，不需要写安全白名单");
                return;
            }
            Set<String> hosts = new LinkedHashSet<>();
            for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
                hosts.add(machineInfo.getIp());
            }
            for (ServerInfo nginx : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx")) {
                if (nginx.getMachineInfo() != null && nginx.getServerport() != null && !nginx.getServerport().isEmpty()) {
                    hosts.add(nginx.getMachineInfo().getIp() + ":" + nginx.getServerport());
                }
            }
            String dataId = serverName + ".properties";
            String path = NacosUtil.getProp(NacosUtil.DEFAULT_GROUP, dataId);
            if (path == null) {
                logger.info("读取" + dataId + "失败，安全白名单未写入");
                return;
            }
            File file = new File(path);
            List<String> lines = new ArrayList<>(FileUtil.readLines(file, StandardCharsets.UTF_8));
            boolean changed = mergeList(lines, HOST_LIST_KEY, hosts);
            changed |= mergeList(lines, REF_LIST_KEY, hosts);
            if (!changed) {
                logger.info(dataId + "中的安全白名单已包含全部节点");
                return;
            }
            FileUtil.writeLines(lines, file, StandardCharsets.UTF_8);
            boolean ok;
            if (NacosService.useLocalConfig()) {
                ok = true;
                for (ServerInfo e10 : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("E10")) {
                    ok &= NacosUtil.pushLocalConfig(e10.getMachineId(), file.getAbsolutePath(), e10.getInstallPath() + CONFIG_CENTER_REL);
                }
            } else {
                ok = NacosUtil.push(dataId, file.getAbsolutePath());
            }
            logger.info("写入" + dataId + "安全白名单" + hosts + "结果:" + ok);
        } catch (Exception e) {
            logger.error("写入安全白名单失败:" + serverName, e);
        }
    }

    /**
     * key 的值（逗号分隔）补上缺少的条目；没有这一行时追加。返回是否有改动。
     */
    private static boolean mergeList(List<String> lines, String key, Set<String> entries) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("#") || !line.startsWith(key)) {
                continue;
            }
            String rest = line.substring(key.length()).trim();
            if (!rest.startsWith("=") && !rest.startsWith(":")) {
                continue;
            }
            Set<String> values = new LinkedHashSet<>();
            for (String v : rest.substring(1).split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
            if (values.containsAll(entries)) {
                return false;
            }
            values.addAll(entries);
            lines.set(i, key + "=" + String.join(",", values));
            return true;
        }
        lines.add(key + "=" + String.join(",", entries));
        return true;
    }
}
