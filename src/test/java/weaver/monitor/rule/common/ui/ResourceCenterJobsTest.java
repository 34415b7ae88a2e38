package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;
import weaver.monitor.rule.common.ui.control.ResourceCenterControl;

/**
 * R1, R2 and R5 through ResourceCenterControl.doPost: onboarding machines whose robot (a loopback
 * stand-in on 127.0.0.2 / 127.0.0.3 for the managed host) registers with this monitor, the batch
 * upload, the page init that registers pending agents, and starting/stopping apps via their robot.
 */
class ResourceCenterJobsTest {

    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
        jdbc = CommonTestRig.start();
    }

    @AfterEach
    void cleanUp() {
        for (String ip : new String[]{"127.0.0.2", "127.0.0.3"}) {
            jdbc.update("update machine_info set isDeleted = '1' where ip = ?", ip);
            jdbc.update("delete from monitoragent where ip = ?", ip);
        }
        new weaver.monitor.rule.common.cluster.CreateServerService().clearBatchFile();
    }

    /** a managed host's robot: /robot/salt register (once) and unregister, /robot systemProp answers its home, execSystemCommand its hostname */
    static final class HostRobot implements AutoCloseable {
        final HttpServer server;
        final List<String> actions = new CopyOnWriteArrayList<>();
        volatile boolean started = true;
        volatile boolean registered;

        HostRobot(String ip, String hostname) throws IOException {
            server = HttpServer.create(new InetSocketAddress(ip, 0), 0);
            server.createContext("/robot/salt", ex -> answer(ex, action -> {
                if (!started) {
                    return Map.of("status", 0, "msg", "time out error");
                }
                if ("register".equals(action)) {
                    boolean first = !registered;
                    registered = true;
                    return first ? Map.of("status", 1, "msg", "register robot salt success")
                            : Map.of("status", 0, "msg", "robot salt has been registered.");
                }
                registered = false;
                return Map.of("status", 1, "msg", "unregister robot salt success");
            }));
            server.createContext("/robot", ex -> answer(ex, action -> Map.of("status", 1, "msg", "",
                    "data", "systemProp".equals(action) ? "/home/" + hostname + "/e-monitor-robot" : List.of(hostname))));
            server.start();
        }

        private void answer(HttpExchange ex, java.util.function.Function<String, Map<String, Object>> reply) throws IOException {
            try (InputStream in = ex.getRequestBody()) {
                String action = CommonTestRig.decrypt(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("action"));
                actions.add(action);
                byte[] body = JSON.toJSONString(reply.apply(action)).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        }

        String port() {
            return String.valueOf(server.getAddress().getPort());
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    private static JSONObject post(String operation, Map<String, Object> body) {
        return post(operation, Requests.request(new HashMap<>()), body);
    }

    private static JSONObject post(String operation, HttpServletRequest request, Map<String, Object> body) {
        return JSON.parseObject(JSON.toJSONString(new ResourceCenterControl().doPost(operation, request, null, new HashMap<>(body))));
    }

    private static Integer agentStatus(String ip) {
        List<Integer> status = jdbc.queryForList("select monitorstatus from monitoragent where ip = ?", Integer.class, ip);
        return status.isEmpty() ? null : status.get(0);
    }

    /** R2: check, onboard (robot registers, hostname becomes the machine name, SSH account kept for ansible), refuse a second time, log out */
    @Test
    void linuxMachineIsCheckedOnboardedAndLoggedOut() throws Exception {
        try (HostRobot robot = new HostRobot("127.0.0.2", "app-node-2")) {
            JSONObject check = post("rc_createServerCheck.json", Map.of("ip", "127.0.0.2", "agentPort", robot.port())).getJSONObject("data");
            assertEquals(1, check.getIntValue("status"), check.toJSONString());

            Map<String, Object> create = Map.of("ip", "127.0.0.2", "agentPort", robot.port(), "account", "ops", "password", "pw", "sshPort", "2222");
            JSONObject created = post("rc_createServer.json", create).getJSONObject("data");
            assertEquals("纳管成功", created.getString("msg"));
            assertEquals("app-node-2", MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.2").getMachineName());
            assertEquals(1, agentStatus("127.0.0.2"));
            assertEquals("/home/app-node-2/e-monitor-robot", MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.2").getMonitorDir());
            assertEquals(Arrays.asList("register", "execSystemCommand", "systemProp"), robot.actions);
            String hosts = Files.readString(Path.of(RuntimeUtil.getAnsibleConfPath(), "connection_hosts"));
            assertTrue(hosts.contains("127.0.0.2 ansible_port='2222' ansible_user='ops' ansible_ssh_pass='pw'"), hosts);

            assertEquals("机器已纳管: 127.0.0.2", post("rc_createServer.json", create).getJSONObject("data").getString("msg"));
            JSONObject recheck = post("rc_createServerCheck.json", Map.of("ip", "127.0.0.2", "agentPort", robot.port())).getJSONObject("data");
            assertEquals(0, recheck.getIntValue("status"));

            assertEquals("注销成功", post("rc_logoutServer.json", Map.of("ip", "127.0.0.2")).getJSONObject("data").getString("msg"));
            assertFalse(robot.registered);
            assertNull(MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.2"));
            assertNull(agentStatus("127.0.0.2"));
            assertFalse(Files.readString(Path.of(RuntimeUtil.getAnsibleConfPath(), "connection_hosts")).contains("127.0.0.2"));
            assertEquals("主监控节点不能注销", post("rc_logoutServer.json", Map.of("id", UiTestRig.MASTER_ID)).getJSONObject("data").getString("msg"));
        }
    }

    private static HttpServletRequest upload(String name, byte[] content) {
        HttpServletRequest request = Requests.request(new HashMap<>());
        request.setAttribute("file", Proxy.newProxyInstance(ResourceCenterJobsTest.class.getClassLoader(), new Class<?>[]{MultipartFile.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOriginalFilename":
                            return name;
                        case "isEmpty":
                            return content.length == 0;
                        case "transferTo":
                            Files.write(((File) args[0]).toPath(), content);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                }));
        return request;
    }

    private static byte[] sheet(List<List<Object>> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<List<String>> head = Arrays.asList(List.of("IP"), List.of("系统类型"), List.of("账号"), List.of("密码"), List.of("SSH端口"), List.of("代理端口"));
        EasyExcel.write(out).head(head).sheet("机器").doWrite(rows);
        return out.toByteArray();
    }

    /** R2 batch: the uploaded sheet becomes the pending list; a report onboards each row and keeps the one whose robot refused */
    @Test
    void batchUploadOnboardsEachRowAndKeepsTheFailedOne() throws Exception {
        try (HostRobot robot = new HostRobot("127.0.0.2", "app-node-2"); HostRobot refusing = new HostRobot("127.0.0.3", "win-3")) {
            refusing.started = false;
            JSONObject bad = post("rc_uploadBatchServer.json", upload("servers.xlsx", sheet(List.of(List.of("10.0.0.300", "linux")))), Map.of());
            assertEquals(0, bad.getIntValue("status"));
            assertEquals("第2行IP格式错误: 10.0.0.300", bad.getString("msg"));

            byte[] sheet = sheet(List.of(List.of("127.0.0.2", "linux", "ops", "pw", "22", robot.port()),
                    List.of("127.0.0.3", "linux", "ops", "pw", "22", refusing.port())));
            assertEquals(1, post("rc_uploadBatchServer.json", upload("servers.xlsx", sheet), Map.of()).getIntValue("status"));

            JSONObject report = post("rc_batchReportServer.json", Map.of()).getJSONObject("data");
            assertEquals("纳管成功", report.getString("127.0.0.2"));
            assertEquals("代理节点注册失败: time out error", report.getString("127.0.0.3"));
            assertNull(MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.3"));
            JSONArray pending = post("rc_createBatchServer.json", Map.of()).getJSONArray("data");
            assertEquals(1, pending.size());
            assertEquals("127.0.0.3", pending.getJSONObject(0).getString("ip"));
            assertEquals(0, post("rc_deleteBatchServer.json", Map.of("ips", List.of("127.0.0.3"))).getJSONArray("data").size());
        }
    }

    /** R1: a Windows machine whose agent is not up yet is kept pending; opening the resource center registers it once the agent runs */
    @Test
    void initRegistersPendingAgentsAndListsTheMachines() throws Exception {
        try (HostRobot robot = new HostRobot("127.0.0.3", "win-3")) {
            robot.started = false;
            JSONObject created = post("rc_createWindowsServer.json", Map.of("ip", "127.0.0.3", "agentPort", robot.port())).getJSONObject("data");
            assertEquals(1, created.getIntValue("status"));
            assertTrue(created.getString("msg").startsWith("已纳管"), created.getString("msg"));
            assertEquals(0, agentStatus("127.0.0.3"));

            robot.started = true;
            JSONObject init = post("rc_init.json", Map.of()).getJSONObject("data");
            assertEquals(1, agentStatus("127.0.0.3"));
            assertEquals("/home/win-3/e-monitor-robot", MachineInfoManager.getInstance().getMachineInfoByIp("127.0.0.3").getMonitorDir());
            assertEquals(UiTestRig.MASTER_ID, init.getJSONObject("localMachine").getString("id"));
            List<String> ips = init.getJSONArray("machines").stream().map(m -> ((JSONObject) m).getString("ip")).collect(java.util.stream.Collectors.toList());
            assertTrue(ips.containsAll(List.of("127.0.0.1", "127.0.0.3")), ips.toString());
            assertEquals("代理节点已注册", post("rc_checkRobotRegistered.json", Map.of("ip", "127.0.0.3")).getJSONObject("data").getString("msg"));
        }
    }

    /** R5: start, status check and stop of an app go to the robot of its machine and are written back */
    @Test
    void appsStartCheckAndStopThroughTheirRobot() throws Exception {
        jdbc.update("delete from server_machine where id = 'ha-app'");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values ('ha-app', ?, 'weaver-demo-service', 'E10_MICRO', '/srv/demo', '18080', 4, 4, 1)", CommonTestRig.masterId(jdbc));
        try (FakeRobot robot = new FakeRobot(req -> {
            JSONObject data = new JSONObject();
            data.put("running", !"STOP".equals(req.getString("action")));
            return Map.of("status", 1, "msg", "ok", "data", data);
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            assertTrue(post("rc_startApp.json", Map.of("serverId", "ha-app")).getJSONObject("data").getBooleanValue("ha-app"));
            assertEquals("检查服务状态完成", post("rc_checkAppStatus.json", Map.of("serverIds", "ha-app", "targetPage", "p")).getString("data"));
            assertEquals(6, jdbc.queryForObject("select serverstatus from server_info where id = 'ha-app'", Integer.class));
            long deadline = System.currentTimeMillis() + 15000;
            while (jdbc.queryForList("select success from server_start_time_log where server_id = 'ha-app'").isEmpty()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(post("rc_stopApp.json", Map.of("serverIds", List.of("ha-app"))).getJSONObject("data").getBooleanValue("ha-app"));
            assertEquals(4, jdbc.queryForObject("select serverstatus from server_info where id = 'ha-app'", Integer.class));
            assertEquals("START", robot.calls.get(0).getString("action"));
            assertEquals("STOP", robot.calls.get(robot.calls.size() - 1).getString("action"));
        }
    }
}
