package weaver.monitor.rule.common.dfault;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.rule.common.dfault.warn.EsHealthWarning;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 012 warnings: the ES health item alerts only when every sample of the last five minutes is red.
 */
class EsHealthWarningTest {
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        MonitorTestContext.start();
        jdbc = MonitorTestContext.jdbc();
        if (jdbc.queryForList("select id from machine_info where id = 'h7-es-m'").isEmpty()) {
            jdbc.update("insert into machine_info (id, ip, machine_name, enable) values ('h7-es-m', '127.0.0.9', 'es', '1')");
            jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, status, enable) values"
                    + " ('h7-es', 'h7-es-m', 'elasticsearch', 'around_server', '/tmp/es', 4, 1)");
        }
    }

    @BeforeEach
    void clean() {
        jdbc.update("delete from es_data where ip = '127.0.0.9'");
    }

    private void sample(String status, int secondsAgo) {
        jdbc.update("insert into es_data (ip, status, create_time) values ('127.0.0.9', ?, ?)", status,
                new Timestamp(System.currentTimeMillis() - secondsAgo * 1000L));
    }

    private WarnRawDataList check() {
        return new EsHealthWarning().getData(new MonitorDataSource(), Map.of("SERVERID", "h7-es"));
    }

    @Test
    void threeRedSamplesAlertAndAGreenOneDoesNot() {
        sample("red", 10);
        sample("red", 60);
        assertNull(check(), "two samples are not enough");
        sample("red", 120);
        WarnRawDataList list = check();
        assertTrue(list != null && String.valueOf(list.get(0).getData()).contains("red"), String.valueOf(list));
        sample("green", 5);
        assertNull(check());
        jdbc.update("delete from es_data where ip = '127.0.0.9'");
        sample("red", 10);
        sample("red", 20);
        sample("red", 600);
        assertNull(check(), "old samples fall out of the window");
    }
}
