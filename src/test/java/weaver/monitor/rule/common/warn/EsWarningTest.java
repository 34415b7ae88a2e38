package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.dfault.warn.EsHealthWarning;
import weaver.monitor.rule.common.dfault.warn.EsReadTimeWarning;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * Elasticsearch warnings the warning rule asks for: health over the last five minutes, mean
 * query time; only the around_server named elasticsearch.
 */
@ExtendWith(MonitorTestContext.class)
class EsWarningTest {

    private static final String IP = "127.0.0.3";

    @BeforeAll
    static void servers() {
        JdbcTemplate jdbc = MonitorTestContext.jdbc();
        jdbc.update("insert into machine_info(id, ip, enable) values('m-es', ?, '1')", IP);
        jdbc.update("insert into server_machine(id, machine_id, server_name, server_type, status, enable) values('es1','m-es','elasticsearch','around_server',4,1)");
        jdbc.update("insert into server_machine(id, machine_id, server_name, server_type, status, enable) values('rd1','m-es','redis','around_server',4,1)");
    }

    @BeforeEach
    void clean() {
        MonitorTestContext.jdbc().update("delete from es_data where ip=?", IP);
        SystemSetting.setProperty("warn.es.health.yellow", null);
    }

    private static void sample(String status, long queryTotal, long queryMillis, long agoMs) {
        MonitorTestContext.jdbc().update("insert into es_data(ip, status, index_total, index_time_in_millis, query_total, query_time_in_millis, create_time) values(?,?,?,?,?,?,?)",
                IP, status, 10, 10, queryTotal, queryMillis, new Timestamp(System.currentTimeMillis() - agoMs));
    }

    private static Map<String, Object> server(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("SERVERID", id);
        return params;
    }

    @Test
    void healthWarnsOnlyWhenAllRecentSamplesAreBad() {
        EsHealthWarning warning = new EsHealthWarning();
        sample("red", 1, 1, 1000);
        sample("red", 1, 1, 2000);
        assertNull(warning.getData(new MonitorDataSource(), server("es1")), "fewer than three samples");
        sample("red", 1, 1, 3000);
        sample("green", 1, 1, 10 * 60 * 1000);
        WarnRawDataList list = warning.getData(new MonitorDataSource(), server("es1"));
        assertTrue(String.valueOf(list.get(0).getData()).contains("持续5分钟red"));
        assertNull(warning.getData(new MonitorDataSource(), server("rd1")), "not elasticsearch");

        sample("yellow", 1, 1, 500);
        assertNull(warning.getData(new MonitorDataSource(), server("es1")));
        SystemSetting.setProperty("warn.es.health.yellow", "1");
        assertTrue(String.valueOf(warning.getData(new MonitorDataSource(), server("es1")).get(0).getData()).contains("red/yellow"));
    }

    @Test
    void readTimeIsMeanPerQuery() {
        sample("green", 500, 1234, 1000);
        sample("green", 100, 300, 2000);
        WarnRawDataList list = new EsReadTimeWarning().getData(new MonitorDataSource(), server("es1"));
        assertEquals((2.47 + 3.0) / 2, ((Number) list.get(0).getData()).doubleValue(), 0.001);
    }

    /** a read-time threshold saved empty in the settings console is unset (no default: quiet, no error); a set one warns */
    @Test
    void blankReadTimeThresholdIsUnsetInTheWarningRule() {
        sample("green", 1, 5000, 1000);
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(WarningRule.class)).addAppender(log);
        String count = "select count(*) from warning_message where msg_type = 'EsReadTimeWarning'";
        SystemSetting.setProperty("warn.es.readTime.threshold", "");
        new WarningRule().process();
        assertEquals(0, MonitorTestContext.jdbc().queryForObject(count, Integer.class));
        assertTrue(log.list.stream().noneMatch(e -> e.getFormattedMessage().contains("ES读耗时")), String.valueOf(log.list));
        SystemSetting.setProperty("warn.es.readTime.threshold", "1000");
        new WarningRule().process();
        assertEquals(1, MonitorTestContext.jdbc().queryForObject(count, Integer.class));
    }
}
