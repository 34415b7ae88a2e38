package weaver.monitor.rule.e10DbConnectionPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.ecologyJvmlocal.ecologyJvmLocalRule;

/**
 * E10 Druid pool and JVM memory collection from the local E10 service (an HTTP stand-in on
 * loopback serving /remote/emonitor/...).
 */
@ExtendWith(MonitorTestContext.class)
class E10CollectRulesTest {

    private static final String IP = "127.0.0.6";
    private static HttpServer e10;
    private static String previousIp;
    private static File serverDir;

    @BeforeAll
    static void e10Service() throws Exception {
        e10 = HttpServer.create(new InetSocketAddress(IP, 0), 0);
        reply("/remote/emonitor/druid/datasource", "{\"data\":[{\"Name\":\"weaverDruidDataSource\",\"ActiveCount\":3,\"InitialSize\":5,\"MaxActive\":100},"
                + "{\"Name\":\"other\",\"ActiveCount\":1,\"InitialSize\":2,\"MaxActive\":20}]}");
        reply("/remote/emonitor/getCurrentMemInfo", "{\"data\":{\"SCommitted\":229376,\"SUsed\":54265,\"ECommitted\":1835008,\"EUsed\":870275,"
                + "\"TCommitted\":4194304,\"TUsed\":1048576,\"Mc\":262144,\"Mu\":250000,\"YGC\":120,\"YGCT\":3,\"FGC\":2,\"FGCT\":1}}");
        e10.start();
        serverDir = MonitorTestContext.home().resolve("e10/weaver-base").toFile();
        JdbcTemplate jdbc = MonitorTestContext.jdbc();
        jdbc.update("insert into machine_info(id, ip, enable) values('e10m', ?, '1')", IP);
        jdbc.update("insert into server_machine(id, machine_id, server_name, server_type, server_port, install_path, status, enable) values('e10a','e10m','weaver-base','E10_MICRO',?,?,4,1)",
                String.valueOf(e10.getAddress().getPort()), serverDir.getAbsolutePath());
        previousIp = SystemSetting.getProperty("setting-ip");
        SystemSetting.setProperty("setting-ip", IP);
        MachineInfoManager.getInstance().resetLocalCache();
    }

    private static void reply(String path, String json) {
        e10.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterAll
    static void stop() {
        e10.stop(0);
        SystemSetting.setProperty("setting-ip", previousIp);
        MachineInfoManager.getInstance().resetLocalCache();
    }

    // the rule engine may also run these rules on their crons meanwhile: every row holds the same reading
    @Test
    void druidPoolIsStoredAndLogged() throws Exception {
        SystemSetting.setProperty("datasourceNum", null);
        new e10DbConnectionPoolRule().process();

        assertEquals("1", SystemSetting.getProperty("datasourceNum"), "default stored back");
        List<Map<String, Object>> rows = MonitorTestContext.jdbc().queryForList("select * from e10druidpoolinfo where server_id='e10a'");
        assertFalse(rows.isEmpty());
        assertEquals("weaverDruidDataSource", rows.get(0).get("name"));
        assertEquals("3", rows.get(0).get("active_count"));
        assertEquals("100", rows.get(0).get("max_active"));
        File poolFile = BaseConfig.getCurrentPoolInfoFile(IP, "weaver-base");
        assertTrue(Files.readString(poolFile.toPath()).contains("weaverDruidDataSource"));
    }

    @Test
    void jvmMemoryIsStoredAndLogged() throws Exception {
        new ecologyJvmLocalRule().process();

        List<Map<String, Object>> rows = MonitorTestContext.jdbc().queryForList("select * from JVM_MEM_INFO where SERVERID='e10a'");
        assertFalse(rows.isEmpty());
        assertEquals(1835008L, ((Number) rows.get(0).get("EC")).longValue());
        assertEquals(4194304L, ((Number) rows.get(0).get("OC")).longValue());
        assertEquals(4L, ((Number) rows.get(0).get("GCT")).longValue());
        File[] logs = new File(serverDir, "applog/memlog").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("mem_"));
        // time, S0, S1: both survivor columns give the joint survivor usage, 54265 of 229376
        String[] sample = Files.readAllLines(logs[0].toPath()).get(1).split("\t");
        assertEquals("23.66", sample[1]);
        assertEquals("23.66", sample[2]);
    }
}
