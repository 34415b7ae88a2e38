package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import cn.hutool.extra.ssh.JschUtil;
import com.jcraft.jsch.Session;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 资源中心创建服务器：记录新建服务器的时间（按 ip），告警侧据此在新建后一段时间内不报代理失联；
 * 告警检查经 SSH（connection_hosts 中的账号）在目标机器上执行命令。
 * <p>
 * 纳管（Linux）：机器上已按说明启动代理节点（robot，与监控端同一盐值），监控端把代理端口记入 monitoragent，
 * 经 /robot/salt 的 register 把代理节点登记到本监控，经代理节点取主机名与其主目录（monitor_dir），再记入 machine_info；
 * SSH 账号记入 ansible 的 connection_hosts（ip ansible_port= ansible_user= ansible_ssh_pass=）。
 * 注销：代理节点 unregister，删除 monitoragent，machine_info 标记删除，其上服务停用。
 * <p>
 * 批量纳管：上传 Excel（第一行为表头，各列依次为 IP、系统类型(linux/windows)、账号、密码、SSH端口、代理端口），
 * 待纳管清单存于 TEMP_DIR_PATH/batchServer/batchServer.json，上报时逐台纳管，成功的移出清单。
 */
public class CreateServerService {

    private static final Logger logger = Logger.getLogger(CreateServerService.class);

    /**
     * ip -> 创建时间（毫秒）
     */
    public static Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    static final String UPLOAD_SUCCESS = "上传成功";
    private static final String BATCH_FILE = "batchServer.json";
    private static final String[] BATCH_COLUMNS = {"ip", "type", "account", "password", "sshPort", "agentPort"};
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int CONNECT_TIMEOUT = 5 * 1000;

    private static File batchDir() {
        return new File(ConfigPath.TEMP_DIR_PATH + "batchServer");
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    static Map<String, Object> result(int status, String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        return result;
    }

    private static String str(Object o) {
        return o == null ? null : StringUtils.trimToNull(String.valueOf(o));
    }

    /**
     * 在 ip 所在机器上经 SSH 执行一条 shell 命令（账号取 connection_hosts 中该 ip 的一行，不经代理节点），
     * 返回 {msg: 输出}；没有该机器的 SSH 账号或连接不上时返回 null。
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String command, String tag) {
        String[] account = sshAccount(ip);
        if (account == null) {
            logger.warn("[" + tag + "] connection_hosts 中没有 SSH 账号: " + ip);
            return null;
        }
        Session session = null;
        try {
            session = JschUtil.openSession(ip, Integer.parseInt(account[0]), account[1], account[2], CONNECT_TIMEOUT);
            Map<String, Object> result = new HashMap<>();
            result.put("msg", JschUtil.exec(session, command, StandardCharsets.UTF_8));
            return result;
        } catch (Exception e) {
            logger.error("[" + tag + "] SSH 执行命令失败: " + ip, e);
            return null;
        } finally {
            if (session != null) {
                JschUtil.close(session);
            }
        }
    }

    /**
     * connection_hosts 中 ip 的 SSH 账号 {端口, 用户, 密码}（缺省 22、root、空）；没有该行时为 null
     */
    private static String[] sshAccount(String ip) {
        File hosts = new File(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        if (!hosts.isFile()) {
            return null;
        }
        for (String line : FileUtil.readUtf8Lines(hosts)) {
            String[] parts = line.trim().split("\\s+");
            if (!parts[0].equals(ip)) {
                continue;
            }
            String[] account = {"22", "root", ""};
            for (String part : parts) {
                if (part.startsWith("ansible_port=")) {
                    account[0] = part.substring("ansible_port=".length()).replace("'", "");
                } else if (part.startsWith("ansible_user=")) {
                    account[1] = part.substring("ansible_user=".length()).replace("'", "");
                } else if (part.startsWith("ansible_ssh_pass=")) {
                    String pass = part.substring("ansible_ssh_pass=".length());
                    account[2] = pass.length() > 1 && pass.startsWith("'") && pass.endsWith("'")
                            ? pass.substring(1, pass.length() - 1) : pass;
                }
            }
            return account;
        }
        return null;
    }

    /**
     * 清空批量纳管目录（上次上传的文件与待纳管清单）
     */
    public void clearBatchFile() {
        FileUtil.del(batchDir());
    }

    /**
     * 读上传的 Excel（请求属性 file）生成待纳管清单，成功返回"上传成功"，否则返回错误原因
     */
    public String uploadBatchServer(HttpServletRequest request) {
        MultipartFile file = (MultipartFile) request.getAttribute("file");
        if (file == null || file.isEmpty()) {
            return "未找到上传的文件";
        }
        String name = StringUtils.defaultString(file.getOriginalFilename()).toLowerCase();
        if (!name.endsWith(".xlsx") && !name.endsWith(".xls")) {
            return "文件格式错误，请上传 xlsx 或 xls 文件";
        }
        File dir = batchDir();
        File saved = new File(dir, name.endsWith(".xlsx") ? "batchServer.xlsx" : "batchServer.xls");
        List<Map<String, String>> servers = new ArrayList<>();
        try {
            dir.mkdirs();
            file.transferTo(saved.getAbsoluteFile());
            List<Map<Integer, String>> rows = EasyExcel.read(saved).sheet().headRowNumber(1).doReadSync();
            for (int i = 0; i < rows.size(); i++) {
                Map<Integer, String> row = rows.get(i);
                Map<String, String> server = new LinkedHashMap<>();
                for (int c = 0; c < BATCH_COLUMNS.length; c++) {
                    String value = str(row.get(c));
                    if (value != null) {
                        server.put(BATCH_COLUMNS[c], value);
                    }
                }
                if (server.isEmpty()) {
                    continue;
                }
                if (!IPUtil.isIp(server.get("ip"), true)) {
                    return "第" + (i + 2) + "行IP格式错误: " + StringUtils.defaultString(server.get("ip"));
                }
                server.put("type", "windows".equalsIgnoreCase(server.get("type")) ? "windows" : "linux");
                servers.add(server);
            }
        } catch (Exception e) {
            logger.error("读取批量纳管文件失败", e);
            return "读取文件失败: " + e.getMessage();
        }
        if (servers.isEmpty()) {
            return "文件中没有机器信息";
        }
        saveBatch(servers);
        return UPLOAD_SUCCESS;
    }

    /**
     * 从待纳管清单中删除 ips（列表或逗号分隔），返回剩余清单
     */
    public List<Map<String, String>> deleteBatchServer(Map<String, Object> params) {
        List<String> ips = ips(params);
        List<Map<String, String>> servers = readBatch();
        servers.removeIf(server -> ips.contains(server.get("ip")));
        saveBatch(servers);
        return servers;
    }

    /**
     * 向待纳管清单加入（同 ip 则替换）一台机器，返回清单；请求中没有 ip 时只返回清单
     */
    public Object createBatchServer(Map<String, Object> params) {
        List<Map<String, String>> servers = readBatch();
        String ip = str(params.get("ip"));
        if (ip == null) {
            return servers;
        }
        if (!IPUtil.isIp(ip, true)) {
            return result(0, "IP格式错误: " + ip);
        }
        Map<String, String> server = new LinkedHashMap<>();
        for (String column : BATCH_COLUMNS) {
            String value = str(params.get(column));
            if (value != null) {
                server.put(column, value);
            }
        }
        server.put("type", "windows".equalsIgnoreCase(server.get("type")) ? "windows" : "linux");
        servers.removeIf(s -> ip.equals(s.get("ip")));
        servers.add(server);
        saveBatch(servers);
        return servers;
    }

    /**
     * 逐台纳管待纳管清单中的机器（请求给了 ips 时只纳管这些），返回 ip -> 结果；成功的移出清单
     */
    public Map<String, String> batchReportServer(Map<String, Object> params, String token) {
        List<String> ips = ips(params);
        List<Map<String, String>> servers = readBatch();
        Map<String, String> results = new LinkedHashMap<>();
        List<Map<String, String>> remaining = new ArrayList<>();
        CreateServerWindowsService windowsService = new CreateServerWindowsService();
        for (Map<String, String> server : servers) {
            if (!ips.isEmpty() && !ips.contains(server.get("ip"))) {
                remaining.add(server);
                continue;
            }
            Map<String, Object> request = new HashMap<>(server);
            Map<String, Object> rs = "windows".equals(server.get("type"))
                    ? windowsService.rcCreateServer(request, token) : rcCreateServer(request, token);
            results.put(server.get("ip"), String.valueOf(rs.get("msg")));
            if (!"1".equals(String.valueOf(rs.get("status")))) {
                remaining.add(server);
            }
        }
        saveBatch(remaining);
        return results;
    }

    /**
     * 纳管一台 Linux 机器：ip、agentPort（默认 9081）、machineName（空时取主机名）、account、password、sshPort
     */
    public Map<String, Object> rcCreateServer(Map<String, Object> params, String token) {
        return onboard(params, "linux", false);
    }

    /**
     * 注销机器（id 或 ip）
     */
    public Map<String, Object> rcLogoutServer(Map<String, Object> params) {
        String id = str(params.get("id"));
        String ip = str(params.get("ip"));
        MachineInfo machine = id != null ? MachineInfoManager.getInstance().getMachineInfoById(id)
                : MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machine == null || "1".equals(machine.getIsDeleted())) {
            return result(0, "机器不存在");
        }
        if (MachineInfoManager.getInstance().isMasterMonitor(machine.getId())) {
            return result(0, "主监控节点不能注销");
        }
        String resp = HttpClient.doPostSalt("unregister", machine.getIp(), SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        logger.info("注销代理节点 " + machine.getIp() + ": " + resp);
        JdbcTemplate jdbc = jdbc();
        jdbc.update("delete from monitoragent where machine_id=? or ip=?", machine.getId(), machine.getIp());
        jdbc.update("update machine_info set isDeleted='1', enable='0' where id=?", machine.getId());
        jdbc.update("update server_machine set enable=0 where machine_id=?", machine.getId());
        createServerMark.remove(machine.getIp());
        saveConnection(machine.getIp(), null);
        MachineInfoManager.getInstance().resetLocalCache();
        return result(1, "注销成功");
    }

    /**
     * 纳管：ip 校验、未纳管 → 代理端口记入 monitoragent → 代理节点注册 → 记入 machine_info。
     * keepWithoutRobot 为 true 时（Windows，代理由用户手动安装）注册失败也记入机器，monitorstatus 为 0，待检查注册。
     */
    static Map<String, Object> onboard(Map<String, Object> params, String machineType, boolean keepWithoutRobot) {
        String ip = str(params.get("ip"));
        if (!IPUtil.isIp(ip, true)) {
            return result(0, "IP格式错误: " + StringUtils.defaultString(ip));
        }
        if (MachineInfoManager.getInstance().getMachineInfoByIp(ip) != null) {
            return result(0, "机器已纳管: " + ip);
        }
        String agentPort = StringUtils.defaultIfBlank(str(params.get("agentPort")), HttpClient.DEFAULT_AGENT_PORT);
        JdbcTemplate jdbc = jdbc();
        jdbc.update("delete from monitoragent where ip=?", ip);
        jdbc.update("insert into monitoragent (ip, port, monitorstatus) values (?, ?, 0)", ip, agentPort);
        String error = registerRobot(ip);
        if (error != null && !keepWithoutRobot) {
            jdbc.update("delete from monitoragent where ip=?", ip);
            return result(0, error);
        }
        String machineName = str(params.get("machineName"));
        if (machineName == null && error == null && "linux".equals(machineType)) {
            XcShellResult hostname = XcShellUtils.doLinuxShellRemote2(ip, "hostname", "createServer");
            machineName = hostname.isSuccess() ? str(hostname.getResult()) : null;
        }
        String id = UUID.randomUUID().toString();
        jdbc.update("insert into machine_info (id, ip, machine_name, machine_type, monitor_dir, enable, create_time) values (?, ?, ?, ?, ?, '1', ?)",
                id, ip, machineName == null ? ip : machineName, machineType, error == null ? robotHome(ip) : null,
                new Timestamp(System.currentTimeMillis()));
        jdbc.update("update monitoragent set machine_id=?, monitorstatus=? where ip=?", id, error == null ? 1 : 0, ip);
        createServerMark.put(ip, System.currentTimeMillis());
        if ("linux".equals(machineType) && str(params.get("account")) != null) {
            saveConnection(ip, params);
        }
        Map<String, Object> result = result(1, error == null ? "纳管成功" : "已纳管，请在该机器启动代理节点后检查注册: " + error);
        result.put("id", id);
        logger.info("纳管机器 " + ip + ": " + result.get("msg"));
        return result;
    }

    /**
     * 向 ip 上的代理节点注册本监控；成功返回 null，否则返回原因
     */
    static String registerRobot(String ip) {
        String resp = HttpClient.doPostSalt("register", ip, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        if (StringUtils.isBlank(resp)) {
            return "代理节点无响应: " + ip;
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            return "1".equals(json.getString("status")) ? null : "代理节点注册失败: " + json.getString("msg");
        } catch (Exception e) {
            return "代理节点注册失败: " + resp;
        }
    }

    /**
     * 经代理节点的 systemProp 取其主目录（weaver.monitor.robot.home），取不到时为 null
     */
    static String robotHome(String ip) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", "weaver.monitor.robot.home");
        String resp = HttpClient.doPostSecurity("systemProp", "e-monitor-robot-server", ip, params, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        String home = null;
        try {
            JSONObject json = JSON.parseObject(resp);
            home = json != null && "1".equals(json.getString("status")) ? str(json.get("data")) : null;
        } catch (Exception e) {
            logger.warn("代理节点返回无法解析 " + ip + ": " + resp);
        }
        if (home == null) {
            logger.warn("未取到代理节点主目录 " + ip + ": " + resp);
        }
        return home;
    }

    /**
     * connection_hosts 中 ip 的一行换为本次的 SSH 账号（params 为 null 时删除该行）
     */
    private static void saveConnection(String ip, Map<String, Object> params) {
        File hosts = new File(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        try {
            List<String> lines = hosts.isFile() ? new ArrayList<>(Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
            lines.removeIf(line -> line.trim().split("\\s+")[0].equals(ip));
            if (params != null) {
                lines.add(ip + " ansible_port='" + StringUtils.defaultIfBlank(str(params.get("sshPort")), "22")
                        + "' ansible_user='" + str(params.get("account"))
                        + "' ansible_ssh_pass='" + StringUtils.defaultString(str(params.get("password"))) + "'");
            }
            FileUtil.writeLines(lines, hosts, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("写入 connection_hosts 失败: " + ip, e);
        }
    }

    private static List<String> ips(Map<String, Object> params) {
        Object value = params == null ? null : params.get("ips");
        List<String> ips = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                ips.add(String.valueOf(o).trim());
            }
        } else if (str(value) != null) {
            for (String ip : String.valueOf(value).split(",")) {
                if (!ip.trim().isEmpty()) {
                    ips.add(ip.trim());
                }
            }
        }
        return ips;
    }

    private static List<Map<String, String>> readBatch() {
        File file = new File(batchDir(), BATCH_FILE);
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        List<Map<String, String>> servers = new ArrayList<>();
        for (Object o : JSON.parseArray(FileUtil.readUtf8String(file))) {
            Map<String, String> server = new LinkedHashMap<>();
            ((JSONObject) o).forEach((k, v) -> server.put(k, v == null ? null : String.valueOf(v)));
            servers.add(server);
        }
        return servers;
    }

    private static void saveBatch(List<Map<String, String>> servers) {
        FileUtil.writeUtf8String(JSON.toJSONString(servers == null ? Collections.emptyList() : servers),
                new File(batchDir(), BATCH_FILE));
    }
}
