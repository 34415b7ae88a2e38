package weaver.monitor.rule.common.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;

class HttpClientTest {

    /**
     * the robot accepts the signature for every kind of parameter value (nested map, list, number),
     * string values arrive encrypted; an unreachable robot gives null
     */
    @Test
    void robotAcceptsSignatureAndDecryptsStrings() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        try (FakeRobot robot = new FakeRobot(req -> {
            Map<String, Object> m = new HashMap<>();
            m.put("status", 1);
            m.put("data", "ok");
            return m;
        })) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            Map<String, Object> nested = new LinkedHashMap<>();
            nested.put("b", 2);
            nested.put("a", "x");
            Map<String, Object> params = new HashMap<>();
            params.put("command", "echo hi");
            params.put("list", Arrays.asList("p", "q"));
            params.put("map", nested);
            params.put("count", 3);

            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", "127.0.0.1", params, 5000, 5000);

            assertEquals(1, JSON.parseObject(resp).getIntValue("status"), resp);
            JSONObject call = robot.calls.get(0);
            assertEquals("execSystemCommand", call.getString("action"));
            assertEquals("e-monitor-robot-server", call.getString("pluginId"));
            assertEquals("echo hi", CommonTestRig.decrypt(call.getString("command")));
            assertEquals(3, call.getIntValue("count"));

            robot.close();
            assertNull(HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", "127.0.0.1", params, 2000, 2000));
        }
    }
}
