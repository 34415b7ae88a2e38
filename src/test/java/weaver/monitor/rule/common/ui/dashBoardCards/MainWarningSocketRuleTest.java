package weaver.monitor.rule.common.ui.dashBoardCards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.mainWarning.MainWarningHelper;
import weaver.monitor.websocket.WebSocketServer;

/**
 * The dashboard warning push as the rule engine runs it (process()), received by a websocket client on the
 * monitor's /websocket/{page} endpoint: fresh HIGH warnings and the licence warning, delay-one, delay-all,
 * clearing the delays, and the timezone snooze.
 */
@ExtendWith(MonitorTestContext.class)
class MainWarningSocketRuleTest {

    private JdbcTemplate jdbc;
    private CommonTestRig.FakeRobot robot;

    @BeforeEach
    void setUp() throws Exception {
        jdbc = CommonTestRig.start();
        SystemSetting.setProperty("main.warning.libreoffice.check", "0");
        SystemSetting.setProperty("main.warning.monitorPort.check", "0");
        // the licence service's robot answers with E10's licence warning
        robot = new CommonTestRig.FakeRobot(req -> {
            Map<String, Object> r = new HashMap<>();
            r.put("status", 1);
            if ("getLicenseInfoMsgForWarring".equals(req.getString("action"))) {
                r.put("data", Map.of("code", 200, "data", "h12 License将于30天后到期"));
            }
            return r;
        });
        CommonTestRig.useAgentPort(jdbc, robot.port());
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values ('h12-security', ?, 'weaver-security-framework-service', 'E10_MICRO', '/srv/sec', '18001', 6, 4, 1)", CommonTestRig.masterId(jdbc));
        jdbc.update("delete from warning_message where msg_type like 'h12-%'");
    }

    @AfterEach
    void tearDown() throws Exception {
        robot.close();
        MainWarningRuleAccess.resetTimezone();
        MainWarningSocketRule.clearDelayPushCache();
        MainWarningHelper.userDelayOne.clear();
        MainWarningHelper.targetUser.keySet().removeIf(p -> p.startsWith("h12-"));
        jdbc.update("delete from server_machine where id = 'h12-security'");
        jdbc.update("delete from warning_message where msg_type like 'h12-%'");
        jdbc.update("delete from server_install_task where id = 'h12-task'");
        SystemSetting.setProperty("main.warning.libreoffice.check", null);
        SystemSetting.setProperty("main.warning.monitorPort.check", null);
        SecurityContextHolder.clearContext();
    }

    /** the page opened by the logged-in user gets both fresh warnings and the licence warning; delay-one hides that type, delay-all hides everything, clearing brings them back */
    @Test
    void pushWithDelayOneAndDelayAll() throws Exception {
        insertWarning("h12-a", "h12 A告警");
        insertWarning("h12-b", "h12 B告警");
        Long idA = jdbc.queryForObject("select id from warning_message where msg_type = 'h12-a'", Long.class);
        try (Page page = new Page("h12-admin-page")) {
            // opening the page registered it for the logged-in user
            assertEquals("admin", MainWarningHelper.targetUser.get("h12-admin-page"));
            as("admin");

            new MainWarningSocketRule().process();
            String first = page.next();
            assertTrue(first.contains("h12 A告警") && first.contains("h12 B告警"), first);
            assertTrue(first.contains("h12 License将于30天后到期"), first);

            MainWarningSocketRule.delayPushOne(String.valueOf(idA));
            new MainWarningSocketRule().process();
            String second = page.next();
            assertFalse(second.contains("h12 A告警"), second);
            assertTrue(second.contains("h12 B告警"), second);

            MainWarningSocketRule.delayPushAll();
            new MainWarningSocketRule().process();
            assertNull(page.poll(1500), "nothing is pushed during delay-all");

            MainWarningSocketRule.clearDelayPushCache();
            new MainWarningSocketRule().process();
            String fourth = page.next();
            assertTrue(fourth.contains("h12 A告警") && fourth.contains("h12 B告警"), fourth);
        }
    }

    /** a snoozed timezone warning stays off the snoozing user's page, reaches another user's page, and survives clearing the delays */
    @Test
    void timezoneSnoozeIsPerUser() throws Exception {
        insertWarning("h12-a", "h12 A告警");
        jdbc.update("insert into server_install_task (id, deploy, status, deleted, create_time) values ('h12-task', 'STANDALONE', 4, 0, ?)",
                new Timestamp(System.currentTimeMillis()));
        ServerDetInfo tz = ServerDetInfo.builder().ip("127.0.0.1").serverName("h12")
                .msg("时区检测告警\n服务器时区不一致\n当前：Asia/Tokyo JST +0900").build();
        MainWarningRuleAccess.setTimezone(List.of(tz));
        String tzId = TimezoneWarningPayload.warningId(tz);
        try (Page admin = new Page("h12-admin-page"); Page ops = new Page("h12-ops-page")) {
            as("admin");
            MainWarningSocketRule.addTargetPage("h12-admin-page");
            MainWarningSocketRule.delayPushOne(tzId);
            MainWarningSocketRule.clearDelayPushCache();
            as("ops");
            MainWarningSocketRule.addTargetPage("h12-ops-page");

            new MainWarningSocketRule().process();

            String toAdmin = admin.next();
            assertTrue(toAdmin.contains("h12 A告警"), toAdmin);
            assertFalse(toAdmin.contains(tzId), toAdmin);
            String toOps = ops.next();
            assertTrue(toOps.contains(tzId) && toOps.contains("h12 A告警"), toOps);
        }
    }

    /** a reloaded page: the old connection closing after the new one opened leaves the page online */
    @Test
    void reloadKeepsThePageOnline() throws Exception {
        try (Page old = new Page("h12-reload-page"); Page reloaded = new Page("h12-reload-page")) {
            Thread.sleep(200);
            old.close();
            Thread.sleep(1000);
            assertTrue(WebSocketServer.checkOnline("h12-reload-page"));
            assertTrue(WebSocketServer.send("h12-reload-page", "h12 ping"));
            String message = reloaded.next();
            // the rule's own push of the warnings on its minute cron may come first
            while (message.startsWith("[")) {
                message = reloaded.next();
            }
            assertEquals("h12 ping", message);
        }
    }

    private void insertWarning(String type, String title) {
        jdbc.update("insert into warning_message (ip, title, msg_type, level, in_white_list, time) values ('127.0.0.1', ?, ?, 'high', 0, ?)",
                title, type, new Timestamp(System.currentTimeMillis()));
    }

    private static void as(String user) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "x", List.of()));
    }

    /** the rule's cached timezone scan result, as the scan's executor leaves it */
    static final class MainWarningRuleAccess {
        static void setTimezone(List<ServerDetInfo> warnings) throws Exception {
            set("cachedTimezoneWarnings", new TimezoneWarningDeliveryState.Snapshot(warnings, System.currentTimeMillis()));
            set("lastWarningTimezoneRefreshStart", System.currentTimeMillis());
        }

        static void resetTimezone() throws Exception {
            set("cachedTimezoneWarnings", TimezoneWarningDeliveryState.Snapshot.EMPTY);
            set("lastWarningTimezoneRefreshStart", 0L);
        }

        private static void set(String name, Object value) throws Exception {
            Field f = MainWarningSocketRule.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
    }

    /** a browser page: websocket client on /websocket/{page} */
    static final class Page implements AutoCloseable {
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final WebSocket ws;

        Page(String name) throws Exception {
            int port = ((WebServerApplicationContext) MonitorTestContext.start()).getWebServer().getPort();
            StringBuilder part = new StringBuilder();
            ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            ("admin:" + MonitorTestContext.PASSWORD).getBytes(StandardCharsets.UTF_8)))
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket/" + name), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            part.append(data);
                            if (last) {
                                messages.add(part.toString());
                                part.setLength(0);
                            }
                            webSocket.request(1);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            for (int i = 0; i < 50 && !(weaver.monitor.websocket.WebSocketServer.checkOnline(name) && MainWarningHelper.targetUser.containsKey(name)); i++) {
                Thread.sleep(20);
            }
        }

        String next() throws InterruptedException {
            String m = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, "a message is pushed");
            return m;
        }

        String poll(long ms) throws InterruptedException {
            return messages.poll(ms, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            ws.abort();
        }
    }
}
