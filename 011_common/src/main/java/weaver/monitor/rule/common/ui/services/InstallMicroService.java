/*
 * Micro-service install support used by the upgrade centre: analysisWesFileFromUpgrade reads the
 * install packages that an upgrade package carries under public/install/package (the .wes
 * packages, or their .zip form) and returns the services they install, one per package file.
 * The install wizard that goes on from there is not part of this code base. setConfig writes the
 * per-service install config that the XC migration's install script reads on the target machine.
 * distributeMachine places the new nodes of the node-copy job on the chosen machines and ports.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.ActionType;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.util.SpringContextUtil;

public class InstallMicroService {

    private static final Logger logger = Logger.getLogger(InstallMicroService.class);

    /**
     * @param unzipPath 升级包解压目录
     * @return {status, msg, packages: [{name, serverName, path, length}]}
     */
    public JSONObject analysisWesFileFromUpgrade(String unzipPath) {
        JSONObject result = new JSONObject();
        File packageDir = new File(unzipPath + File.separator + "public" + File.separator + "install" + File.separator + "package");
        File[] files = packageDir.listFiles(f -> f.isFile() && (f.getName().endsWith(".wes") || f.getName().endsWith(".zip")));
        if (files == null || files.length == 0) {
            result.put("status", "0");
            result.put("msg", "升级包中没有安装包：" + packageDir.getAbsolutePath());
            return result;
        }
        Arrays.sort(files);
        JSONArray packages = new JSONArray();
        for (File file : files) {
            String name = file.getName();
            JSONObject pg = new JSONObject();
            pg.put("name", name);
            pg.put("serverName", name.substring(0, name.lastIndexOf('.')));
            pg.put("path", file.getAbsolutePath());
            pg.put("length", file.length());
            packages.add(pg);
        }
        logger.info("升级包中的安装包：" + packages.toJSONString());
        result.put("status", "1");
        result.put("msg", "解析安装包成功");
        result.put("packages", packages);
        return result;
    }

    /**
     * 节点复制的自动分配：serverList 中每个服务 [{serverName, count, serverPort}] 扩展 count 个节点，
     * 分到 machineIds 中还没有该服务的机器上，优先分到本次分配得少的机器（同样多时按页面勾选顺序）。
     * 端口从页面给的 serverPort（没给时为该服务现有节点的端口）起，取目标机器上第一个未占用、
     * 也未被该机器其他安装记录和本次分配使用的端口。分配结果写入 server_machine（status=0，任务号 taskId），
     * 同一任务重新分配某服务时先删除该服务上次的分配。
     *
     * @return {status "1"/"0", msg, data: List&lt;ServerMachine&gt;}
     */
    public JSONObject distributeMachine(List<Map> serverList, List<String> machineIds, String taskId) {
        JSONObject result = new JSONObject();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        Map<String, Integer> assignCount = new LinkedHashMap<>();
        for (String machineId : machineIds) {
            assignCount.put(machineId, 0);
        }
        Map<String, Set<Integer>> usedPorts = new HashMap<>();
        List<ServerMachine> machines = new ArrayList<>();
        for (Map server : serverList) {
            String serverName = String.valueOf(server.get("serverName"));
            int count = Integer.parseInt(String.valueOf(server.get("count")));
            List<ServerInfo> sources = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if (sources == null || sources.isEmpty()) {
                return fail(result, "找不到" + serverName + "服务的现有节点");
            }
            ServerInfo source = sources.get(0);
            Set<String> hasServer = sources.stream().map(s -> s.getMachineInfo().getId()).collect(Collectors.toSet());
            List<String> candidates = machineIds.stream().filter(id -> !hasServer.contains(id)).collect(Collectors.toList());
            if (candidates.size() < count) {
                return fail(result, serverName + "需要扩展" + count + "个节点，可分配的服务器只有" + candidates.size() + "台（已有该服务的服务器不能再分配）");
            }
            candidates.sort(Comparator.comparingInt(assignCount::get));
            Object pagePort = server.get("serverPort");
            int startPort = Integer.parseInt(pagePort != null && StringUtils.isNotBlank(pagePort.toString())
                    ? pagePort.toString() : source.getServerport());
            for (String machineId : candidates.subList(0, count)) {
                Set<Integer> ports = usedPorts.computeIfAbsent(machineId, id -> recordedPorts(jdbcTemplate, id));
                int port = choosePort(machineId, startPort, ports);
                if (port == 0) {
                    return fail(result, "服务器" + machineId + "上找不到" + startPort + "之后可用的端口");
                }
                ports.add(port);
                assignCount.put(machineId, assignCount.get(machineId) + 1);
                ServerMachine machine = new ServerMachine();
                machine.setId(UUID.randomUUID().toString());
                machine.setServerName(serverName);
                machine.setMachineId(machineId);
                machine.setInstallPath(source.getInstallPath());
                machine.setServerPort(String.valueOf(port));
                machines.add(machine);
            }
        }
        for (Map server : serverList) {
            jdbcTemplate.update("delete from server_machine where task_id = ? and server_name = ? and status = 0",
                    taskId, String.valueOf(server.get("serverName")));
        }
        for (ServerMachine machine : machines) {
            ServerInfo source = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(machine.getServerName()).get(0);
            jdbcTemplate.update("insert into server_machine (id, machine_id, server_name, server_type, server_port, install_path, status, enable, deleted, task_id, create_time)"
                            + " values (?, ?, ?, ?, ?, ?, 0, 0, 0, ?, ?)",
                    machine.getId(), machine.getMachineId(), machine.getServerName(), source.getServertype(), machine.getServerPort(),
                    machine.getInstallPath(), taskId, new Timestamp(System.currentTimeMillis()));
        }
        logger.info("节点复制自动分配完成：" + JSON.toJSONString(machines));
        result.put("status", "1");
        result.put("msg", "分配成功");
        result.put("data", machines);
        return result;
    }

    private JSONObject fail(JSONObject result, String msg) {
        result.put("status", "0");
        result.put("msg", msg);
        return result;
    }

    /** 该机器上未删除的安装记录已使用的端口 */
    private Set<Integer> recordedPorts(JdbcTemplate jdbcTemplate, String machineId) {
        Set<Integer> ports = new HashSet<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(
                "select server_port from server_machine where machine_id = ? and deleted = 0", machineId)) {
            Object port = row.get("server_port");
            if (port != null && port.toString().trim().matches("\\d+")) {
                ports.add(Integer.parseInt(port.toString().trim()));
            }
        }
        return ports;
    }

    /** 从 startPort 起在 2000 个端口内取第一个可用端口，找不到为 0 */
    private int choosePort(String machineId, int startPort, Set<Integer> usedPorts) {
        for (int port = startPort; port <= startPort + 2000 && port <= 65535; port++) {
            if (!usedPorts.contains(port) && portFree(machineId, port)) {
                return port;
            }
        }
        return 0;
    }

    /** 主节点本地试绑端口；其他节点问代理节点 checkPortUsed（status 1 为未占用） */
    private boolean portFree(String machineId, int port) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try (ServerSocket ignored = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("port", String.valueOf(port));
        String resp = HttpClient.doPostSecurity("checkPortUsed", "e-monitor-robot-e10",
                MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp(), params, 60 * 1000, 15 * 1000);
        JSONObject obj = resp == null ? null : JSON.parseObject(resp);
        return obj != null && obj.getIntValue("status") == 1;
    }

    /**
     * 生成一个服务的安装配置 install.properties 并发到目标机器的 &lt;运维目录&gt;/package/&lt;workDir&gt;（安装脚本从那里读取）：
     * 以运维平台 package/config/install.properties 为底，加本次安装的 install_path、gateway_port、open_gateway_port、
     * deploy、task_id、server_name、machine_id 与 migration（信创迁移固定传 1）。
     * 本地副本在 &lt;package&gt;/&lt;workDir&gt;/&lt;machineId&gt;/install.properties。
     */
    public boolean setConfig(String workDir, String machineId, String installPath, String gatewayPort, String openGatewayPort, String deploy,
                             String taskId, int migration, String serverName) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            logger.error("生成安装配置失败，机器不存在:" + machineId);
            return false;
        }
        Properties props = new Properties();
        File base = new File(InstallConstant.PACKAGE_PATH + "config" + File.separator + "install.properties");
        File local = new File(InstallConstant.PACKAGE_PATH + workDir + File.separator + machineId + File.separator + "install.properties");
        try {
            if (base.isFile()) {
                try (Reader in = new InputStreamReader(new FileInputStream(base), StandardCharsets.UTF_8)) {
                    props.load(in);
                }
            }
            props.setProperty("install_path", StringUtils.defaultString(installPath));
            props.setProperty("gateway_port", StringUtils.defaultString(gatewayPort));
            props.setProperty("open_gateway_port", StringUtils.defaultString(openGatewayPort));
            props.setProperty("deploy", StringUtils.defaultString(deploy));
            props.setProperty("task_id", StringUtils.defaultString(taskId));
            props.setProperty("server_name", StringUtils.defaultString(serverName));
            props.setProperty("machine_id", StringUtils.defaultString(machineId));
            props.setProperty("migration", String.valueOf(migration));
            local.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(local), StandardCharsets.UTF_8)) {
                props.store(out, "install config of " + serverName);
            }
        } catch (IOException e) {
            logger.error("生成安装配置失败:" + e);
            return false;
        }
        XcShellResult result = XcShellUtils.sendFileRemoteWithResult(machineInfo.getIp(), local.getAbsolutePath(),
                machineInfo.getMonitorDir() + "/package/" + workDir);
        logger.info(machineInfo.getIp() + "下发" + serverName + "安装配置结果:" + result.isSuccess());
        return result.isSuccess();
    }
}
