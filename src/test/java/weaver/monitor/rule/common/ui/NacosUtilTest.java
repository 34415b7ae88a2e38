package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.nacos.NacosStandIn;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * Config reads and writes of NacosUtil: against the Nacos stand-in (micro-service deployment) and
 * against the local config-center of a standalone E10 on the master node.
 */
class NacosUtilTest {
    private static JdbcTemplate jdbc;
    private static NacosStandIn nacos;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = UiTestRig.start();
        nacos = new NacosStandIn(0);
        nacos.start();
    }

    @AfterAll
    static void tearDown() {
        nacos.stop();
        jdbc.update("delete from around_server where id = 'h7nacos'");
    }

    private static void useNacos() {
        jdbc.update("delete from around_server where id = 'h7nacos'");
        jdbc.update("insert into around_server (id, type, ip, port, deleted) values ('h7nacos', 'nacos', '127.0.0.1', ?, '0')",
                String.valueOf(nacos.getPort()));
    }

    @Test
    void readsPushesAndListsThroughNacos() throws Exception {
        useNacos();
        jdbc.update("delete from server_machine");
        nacos.put("", "DEFAULT_GROUP", "weaver.properties", "spring.rabbitmq.host=127.0.0.1\nspring.datasource.password=${env.db.spring.datasource.password}\n");
        assertFalse(NacosService.useLocalConfig());
        assertEquals("127.0.0.1", NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.host"));
        assertNull(NacosUtil.getSingleConfigByDataId("missing.properties", "a"), "a missing file reads as null");
        assertThrows(IllegalStateException.class, () -> NacosUtil.getSingleConfigByDataIdOrThrow("missing.properties", "a"));
        assertNull(NacosUtil.getProp("DEFAULT_GROUP", "missing.properties"));

        String path = NacosUtil.getProp("DEFAULT_GROUP", "weaver.properties");
        Files.write(Path.of(path), "spring.rabbitmq.host=10.0.0.9\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(NacosUtil.pushConfig("DEFAULT_GROUP", "weaver.properties", path));
        assertEquals("spring.rabbitmq.host=10.0.0.9\n", nacos.get("", "DEFAULT_GROUP", "weaver.properties"));

        nacos.put("", "DEFAULT_GROUP", "weaver-env.properties", "env.db.spring.datasource.url=jdbc:mysql://h/db\n");
        List<String> unavailable = new ArrayList<>();
        Map<String, Map<String, String>> raw = NacosUtil.getRawTimezoneConfigs(unavailable);
        assertEquals("jdbc:mysql://h/db", raw.get("weaver-env.properties").get("env.db.spring.datasource.url"));
        assertTrue(unavailable.isEmpty());
    }

    @Test
    void envReferencesAreRecognised() {
        assertTrue(NacosUtil.isEnvValue("${env.db.spring.datasource.password}"));
        assertEquals("env.db.spring.datasource.password", NacosUtil.getEnvKey(" ${env.db.spring.datasource.password:x} "));
        assertFalse(NacosUtil.isEnvValue("plain"));
        assertFalse(NacosUtil.isEnvValue("${other.key}"));
        assertNull(NacosUtil.getEnvKey("plain"));
    }

    @Test
    void standaloneReadsTheLocalConfigCenter() throws Exception {
        jdbc.update("delete from around_server where id = 'h7nacos'");
        jdbc.update("delete from server_machine");
        Path install = Files.createTempDirectory(UiTestRig.home(), "e10");
        Path cc = install.resolve("webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        Files.createDirectories(cc);
        Files.write(cc.resolve("weaver.properties"), "weaver.deploy.server.host=local-host\n".getBytes(StandardCharsets.UTF_8));
        UiTestRig.installServer(jdbc, "E10", install.toString());
        assertTrue(NacosService.isStandAlone());
        assertTrue(NacosService.useLocalConfig());
        assertEquals("local-host", NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.deploy.server.host"));
        useNacos();
        assertFalse(NacosService.useLocalConfig(), "a registered nacos wins over the local files");
    }
}
