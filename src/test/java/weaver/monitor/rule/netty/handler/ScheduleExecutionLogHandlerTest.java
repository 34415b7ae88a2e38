package weaver.monitor.rule.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.service.system.ScheduleManageService;

/**
 * Agent execution logs pushed over netty are merged by execution id and found by the log query.
 */
@ExtendWith(MonitorTestContext.class)
class ScheduleExecutionLogHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        MonitorTestContext.start();
        MonitorSettingManager.getInstance().setSetting(MonitorSettingManager.MonitorSettingsName.SCHEDULE_EXECUTION_LOG_ENABLE, "1");
    }

    @Test
    void agentLogsAreStoredAndQueried() throws Exception {
        Map<String, Object> reply = send("127.0.0.2", "[{\"executionId\":\"e1\",\"serverId\":\"127.0.0.2\",\"jobId\":\"JobA\",\"jobGroup\":\"g\","
                + "\"jobName\":\"A\",\"status\":\"EXECUTING\",\"startTime\":\"2026-01-02 03:04:05\"},"
                + "{\"executionId\":\"e1\",\"serverId\":\"127.0.0.2\",\"jobId\":\"JobA\",\"jobGroup\":\"g\","
                + "\"status\":\"SUCCESS\",\"endTime\":\"2026-01-02 03:04:06\",\"costMs\":1000}]");
        assertEquals(1, reply.get("status"));
        assertEquals(2, reply.get("data"));

        Map<String, Object> row = storedRow("127.0.0.2", r -> "SUCCESS".equals(r.get("STATUS")));
        assertEquals("SUCCESS", row.get("STATUS"));
        assertEquals("2026-01-02 03:04:05", row.get("START_TIME"));
        assertEquals("2026-01-02 03:04:06", row.get("END_TIME"));
        List<String> servers = ScheduleManageService.getInstance().queryExecutionLogServers();
        assertEquals(true, servers.contains("127.0.0.2"));
    }

    @Test
    void startArrivingAfterCompleteKeepsTheFinalStatus() throws Exception {
        Map<String, Object> reply = send("127.0.0.3", "[{\"executionId\":\"e2\",\"serverId\":\"127.0.0.3\",\"jobId\":\"JobB\",\"jobGroup\":\"g\","
                + "\"status\":\"SUCCESS\",\"endTime\":\"2026-01-02 03:04:06\",\"costMs\":1000},"
                + "{\"executionId\":\"e2\",\"serverId\":\"127.0.0.3\",\"jobId\":\"JobB\",\"jobGroup\":\"g\","
                + "\"jobName\":\"B\",\"status\":\"EXECUTING\",\"startTime\":\"2026-01-02 03:04:05\"}]");
        assertEquals(1, reply.get("status"));

        Map<String, Object> row = storedRow("127.0.0.3", r -> r.get("JOB_NAME") != null);
        assertEquals("SUCCESS", row.get("STATUS"));
        assertEquals("2026-01-02 03:04:05", row.get("START_TIME"));
        assertEquals("2026-01-02 03:04:06", row.get("END_TIME"));
    }

    private static Map<String, Object> send(String sign, String body) throws Exception {
        DataPacket packet = new DataPacket();
        packet.setSign(sign);
        packet.setBody(JSON.parse(body));
        return (Map<String, Object>) new ScheduleExecutionLogHandler().run(packet);
    }

    /** the logs are written in the background: waits up to 5 s for the server's one row to be ready */
    private static Map<String, Object> storedRow(String serverId, Predicate<Map<String, Object>> ready) throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("serverId", serverId);
        PageInfo<Map<String, Object>> page = null;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            page = ScheduleManageService.getInstance().queryExecutionLogs(query);
            if (page.getTotalSize() == 1 && ready.test(page.getContent().get(0))) {
                break;
            }
        }
        assertEquals(1, page.getTotalSize());
        return page.getContent().get(0);
    }
}
