package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;

/**
 * POST /&lt;control&gt;/&lt;operation&gt; reaches the configured BaseControl controller with the JSON
 * body, behind the login.
 */
@ExtendWith(MonitorTestContext.class)
class ControlDispatcherTest {

    @Test
    void routesToControllerBehindLogin() throws Exception {
        HttpResponse<String> response = MonitorTestContext.postJson(
                "/configCenter/queryStandaloneConfigCenterReplace.json", "{\"taskId\":\" \"}");
        assertEquals(200, response.statusCode());
        JSONObject body = JSON.parseObject(response.body());
        assertEquals(0, body.getIntValue("status"));
        assertEquals("taskId 不能为空", body.getString("msg"));

        assertEquals(404, MonitorTestContext.postJson("/noSuchControl/x.json", "{}").statusCode());
        assertEquals(401, MonitorTestContext.get("/configCenter/queryStandaloneConfigCenterReplace.json", false).statusCode());
    }
}
