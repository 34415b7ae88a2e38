package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.rule.common.ui.services.RedisService;

/**
 * T1 rules: Redis monitor registry and live checks against a real redis-server on 127.0.0.1:6379
 * without a password (apt redis-server; redis-server --bind 127.0.0.1 --port 6379 --daemonize yes).
 */
class RedisServiceTest {
    private static JdbcTemplate jdbc;
    private final RedisService service = RedisService.getInstance();

    @BeforeAll
    static void setUp() throws Exception {
        MonitorTestContext.assumeListening(6379, "redis-server");
        jdbc = UiTestRig.start();
        jdbc.update("delete from redis_monitor");
    }

    @Test
    void connectionTestFollowsTheServerAnswer() {
        assertEquals(1, service.testRedisConnection("127.0.0.1", "6379", "null"), "no password given");
        assertEquals(1, service.testRedisConnection("127.0.0.1", "6379", ""));
        assertEquals(0, service.testRedisConnection("127.0.0.1", "6379", "wrong"), "AUTH refused");
        assertEquals(0, service.testRedisConnection("127.0.0.1", "1", "null"), "nothing listens");
        assertEquals(0, service.testRedisConnection("null", "null", "null"), "empty fields");
    }

    @Test
    void registeredInstanceIsCountedListedReadAndDeleted() {
        assertEquals(0, service.check("127.0.0.1", "6379"));
        assertEquals(1, service.addRedisMonitor("cache", "127.0.0.1", "6379", "null", 1));
        assertEquals(1, service.check("127.0.0.1", "6379"));
        List<Map<String, Object>> list = service.getRedisMonitor();
        assertEquals(1, list.size());
        String id = String.valueOf(list.get(0).get("id"));
        assertTrue(!list.get(0).containsKey("password"), "the list carries no password");

        Map<String, Map<String, String>> info = service.getRedisdata(Map.of("id", id));
        assertTrue(info.get("server").get("redis_version").matches("\\d+\\..*"), info.toString());
        assertTrue(info.containsKey("memory"));

        assertEquals(1, service.delRedisMonitor(id, "cache"));
        assertEquals(0, service.delRedisMonitor(id, "cache"));
        assertThrows(IllegalArgumentException.class, () -> service.getRedisdata(Map.of("id", id)));
    }
}
