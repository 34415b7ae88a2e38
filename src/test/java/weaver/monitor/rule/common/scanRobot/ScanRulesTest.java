package weaver.monitor.rule.common.scanRobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.jdbc.core.JdbcTemplate;

import com.sun.net.httpserver.HttpServer;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.CommonTestRig;

/**
 * The scan rules as the rule engine runs them (process()) on the data they read.
 */
@ExtendWith(MonitorTestContext.class)
class ScanRulesTest {

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(p[0], p.length > 1 ? p[1] : "");
        }
        return m;
    }

    /** ESB setting service: latest CPU (as %), a fresh CPU warning as unhealthy, latest pool count, reported to the service's setInfo */
    @Test
    void esbServiceGetsItsMetrics() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer esb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        esb.createContext("/sapi/framework/service/setInfo", ex -> {
            queries.add(ex.getRequestURI().getRawQuery());
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        esb.start();
        // the rule engine runs this scan at second 0 of each minute: keep clear of it
        while (java.time.LocalTime.now().getSecond() > 45 || java.time.LocalTime.now().getSecond() < 5) {
            Thread.sleep(500);
        }
        Timestamp later = new Timestamp(System.currentTimeMillis() + 3600_000L);
        try {
            jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) "
                    + "values ('h9-esb', ?, 'weaver-esb-setting-service', 'E10_MICRO', '/srv/esb', ?, 4, 1)",
                    CommonTestRig.masterId(jdbc), String.valueOf(esb.getAddress().getPort()));
            jdbc.update("insert into cpu_info (ip, cpu_usage, info_time) values ('127.0.0.1', 0.42, ?)", later);
            jdbc.update("insert into e10druidpoolinfo (server_id, active_count, info_time) values ('h9-esb', '7', ?)", later);
            jdbc.update("insert into warning_message (ip, title, msg_type, level, in_white_list, time) values ('127.0.0.1', 'cpu使用率过高', 'h9', 'HIGH', 0, ?)",
                    new Timestamp(System.currentTimeMillis()));

            new ScanEsbServiceInfo().process();

            assertEquals(1, queries.size(), queries.toString());
            Map<String, String> q = query(queries.get(0));
            assertEquals("42", q.get("cpu"));
            assertEquals("false", q.get("cpuHealth"));
            assertEquals("7", q.get("pool"));
            assertEquals("true", q.get("poolHealth"));
        } finally {
            esb.stop(0);
            jdbc.update("delete from server_machine where id = 'h9-esb'");
            jdbc.update("delete from cpu_info where info_time = ?", later);
            jdbc.update("delete from e10druidpoolinfo where server_id = 'h9-esb'");
            jdbc.update("delete from warning_message where msg_type = 'h9'");
        }
    }

    /** readonly user moves to a "日志下载" role with menus 7 and 25, role 4 goes; a requested password reset sets user 1's password once */
    @Test
    void resetReadonlyRoleAndPassword() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        jdbc.update("delete from monitor_user where user_name in ('readonly', 'h9-admin')");
        jdbc.update("delete from monitor_user where id = 1");
        jdbc.update("insert into monitor_user (id, user_name, pass_word, status) values (1, 'h9-admin', 'old', 0)");
        jdbc.update("insert into monitor_user (user_name, pass_word, status) values ('readonly', 'somehash', 0)");
        Long userId = jdbc.queryForObject("select id from monitor_user where user_name = 'readonly'", Long.class);
        jdbc.update("delete from monitor_role where id = 4");
        jdbc.update("insert into monitor_role (id, name, status) values (4, 'readonly', 0)");
        jdbc.update("insert into monitor_role_menu (role_id, menu_id) values (4, 1)");
        jdbc.update("insert into monitor_user_role (user_id, role_id) values (?, 4)", userId);
        SystemSetting.setProperty("resetReadonly", null);
        SystemSetting.setProperty("resetPass", "1");
        SystemSetting.setProperty("monitor.resetPass", "h9-new-pass");
        try {
            new ScanResetPass().process();

            Long roleId = jdbc.queryForObject("select role_id from monitor_user_role where user_id = ?", Long.class, userId);
            assertEquals("日志下载", jdbc.queryForObject("select name from monitor_role where id = ?", String.class, roleId));
            assertEquals(List.of(7L, 25L), jdbc.queryForList("select menu_id from monitor_role_menu where role_id = ? order by menu_id", Long.class, roleId));
            assertEquals(0, jdbc.queryForObject("select count(*) from monitor_role where id = 4", Integer.class));
            assertEquals(0, jdbc.queryForObject("select count(*) from monitor_role_menu where role_id = 4", Integer.class));
            assertEquals("1", SystemSetting.getProperty("resetReadonly"));

            assertEquals("h9-new-pass", jdbc.queryForObject("select pass_word from monitor_user where id = 1", String.class));
            assertEquals("h9-admin", SystemSetting.getProperty("resetPass"));
            // a second run neither duplicates menus nor resets the password again
            jdbc.update("update monitor_user set pass_word = 'changed' where id = 1");
            new ScanResetPass().process();
            assertEquals("changed", jdbc.queryForObject("select pass_word from monitor_user where id = 1", String.class));
            assertTrue(jdbc.queryForObject("select count(*) from monitor_role_menu where role_id = ?", Integer.class, roleId) == 2);
        } finally {
            jdbc.update("delete from monitor_user_role where user_id = ?", userId);
            jdbc.update("delete from monitor_user where user_name in ('readonly', 'h9-admin')");
            SystemSetting.setProperty("resetPass", null);
            SystemSetting.setProperty("resetReadonly", null);
        }
    }

    /** readonly user still on the old default password: it is deleted with role 4, whatever its id; user 2 stays */
    @Test
    void readonlyOnTheDefaultPasswordIsDeletedNotUserTwo() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        jdbc.update("delete from monitor_user where user_name in ('readonly', 'h9-other') or id in (2, 9002)");
        jdbc.update("insert into monitor_user (id, user_name, pass_word, status) values (2, 'h9-other', 'x', 0)");
        jdbc.update("insert into monitor_user (id, user_name, pass_word, status) values (9002, 'readonly', 'a28f6621caa3db0bf4f54831360bae81', 0)");
        SystemSetting.setProperty("resetReadonly", null);
        SystemSetting.setProperty("resetPass", null);
        try {
            new ScanResetPass().process();

            assertEquals(0, jdbc.queryForObject("select count(*) from monitor_user where user_name = 'readonly'", Integer.class));
            assertEquals("h9-other", jdbc.queryForObject("select user_name from monitor_user where id = 2", String.class));
            assertEquals("1", SystemSetting.getProperty("resetReadonly"));
        } finally {
            jdbc.update("delete from monitor_user where user_name in ('readonly', 'h9-other')");
            SystemSetting.setProperty("resetReadonly", null);
        }
    }
}
