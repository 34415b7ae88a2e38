package weaver.monitor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import weaver.monitor.MonitorTestContext;

/**
 * System consoles: pages served behind the login, and the base-data console's save and lists.
 */
@ExtendWith(MonitorTestContext.class)
class SystemConsoleTest {

    @Test
    void pagesAreServed() throws Exception {
        assertEquals(401, MonitorTestContext.get("/system/index.html", false).statusCode());
        HttpResponse<String> index = MonitorTestContext.get("/system/index.html", true);
        assertEquals(200, index.statusCode());
        assertTrue(index.headers().firstValue("Content-Type").get().startsWith("text/html"));
        for (String console : new String[]{"cmd-console", "base-data-console", "system-setting-console", "schedule-console"}) {
            assertTrue(index.body().contains(console + "/index.html"));
            HttpResponse<String> redirect = MonitorTestContext.get("/system/" + console, true);
            assertEquals(302, redirect.statusCode());
            assertTrue(redirect.headers().firstValue("Location").get().endsWith("/system/" + console + "/index.html"));
            assertEquals(200, MonitorTestContext.get("/system/" + console + "/index.html", true).statusCode());
        }
        assertTrue(MonitorTestContext.get("/system/common.js", true).headers().firstValue("Content-Type").get().startsWith("application/javascript"));
        HttpResponse<String> missing = MonitorTestContext.get("/system/%3Cb%3E.html", true);
        assertEquals(404, missing.statusCode());
        assertFalse(missing.body().contains("<b>"));
    }

    @Test
    void baseDataSaveAndOptions() throws Exception {
        SystemController controller = MonitorTestContext.start().getBean(SystemController.class);
        MonitorTestContext.jdbc().update("insert into machine_info(id, ip, enable) values('bd1', '127.0.0.7', '1')");
        Map<String, Object> body = new HashMap<>();
        body.put("serverType", "E10_MICRO");
        body.put("serverName", "weaver-base");
        body.put("machineId", "bd1");
        body.put("serverPort", "8080");
        body.put("installPath", "/tmp/e10");
        body.put("taskId", "t1");
        assertEquals(true, ((Map<?, ?>) controller.baseDataPost("save", body)).get("success"));

        List<?> list = (List<?>) controller.baseDataPost("list", new HashMap<>());
        assertTrue(list.toString().contains("127.0.0.7"));
        assertEquals(List.of("E10_MICRO"), controller.baseDataPost("getServerTypes", new HashMap<>()));
        body.clear();
        body.put("serverName", "weaver-base");
        assertEquals(List.of("8080"), controller.baseDataPost("getServerPorts", body));
        assertEquals(List.of("/tmp/e10"), controller.baseDataPost("getInstallPaths", body));
    }
}
