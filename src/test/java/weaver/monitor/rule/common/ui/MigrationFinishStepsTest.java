package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.nacos.NacosStandIn;
import weaver.monitor.rule.api.service.OutputMessageService;
import weaver.monitor.rule.common.ui.services.InstallAloneService;

/**
 * R4: what every node copy / node migration start does at its end (the finally block of
 * rc_migration_start and rc_migration_start_new): the security service's host and referer
 * whitelist, and the backserver nodes in nginx's e10.conf.
 */
class MigrationFinishStepsTest {
    private static final String SECURITY = "weaver-security-framework-service";
    private static JdbcTemplate jdbc;
    private static NacosStandIn nacos;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = UiTestRig.start();
        nacos = new NacosStandIn(0);
        nacos.start();
        jdbc.update("delete from around_server where id = 'hbnacos'");
        jdbc.update("insert into around_server (id, type, ip, port, deleted) values ('hbnacos', 'nacos', '127.0.0.1', ?, '0')",
                String.valueOf(nacos.getPort()));
        if (jdbc.queryForList("select id from machine_info where id = 'hb-node2'").isEmpty()) {
            jdbc.update("insert into machine_info (id, ip, machine_name, enable) values ('hb-node2', '127.0.0.2', 'node2', '1')");
        }
    }

    @AfterAll
    static void tearDown() {
        nacos.stop();
        jdbc.update("delete from around_server where id = 'hbnacos'");
        jdbc.update("delete from server_machine where id like 'hbf-%'");
        jdbc.update("delete from machine_info where id = 'hb-node2'");
    }

    private static void server(String id, String machineId, String name, String dir, String port) {
        jdbc.update("delete from server_machine where id = ?", id);
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) "
                + "values (?, ?, ?, 'E10_MICRO', ?, ?, 4, 1)", id, machineId, name, dir, port);
    }

    @Test
    void whitelistGetsEveryMachineAndTheNginxEntryAndKeepsWhatWasThere() throws Exception {
        jdbc.update("delete from server_machine where id like 'hbf-%'");
        OutputMessageService.writerSecuritHostAndRefListReal(SECURITY);
        assertNull(nacos.get("", "DEFAULT_GROUP", SECURITY + ".properties"), "no security service: nothing is written");

        server("hbf-sec", UiTestRig.MASTER_ID, SECURITY, "/srv/sec", "18001");
        server("hbf-nginx", UiTestRig.MASTER_ID, "nginx", "/srv/nginx", "18080");
        nacos.put("", "DEFAULT_GROUP", SECURITY + ".properties", "# hosts\nsecurity.host.list=10.9.9.9\nother=1\n");
        OutputMessageService.writerSecuritHostAndRefListReal(SECURITY);

        Properties p = new Properties();
        p.load(new java.io.StringReader(nacos.get("", "DEFAULT_GROUP", SECURITY + ".properties")));
        List<String> hosts = List.of(p.getProperty("security.host.list").split(","));
        assertEquals("10.9.9.9", hosts.get(0), "existing entries stay first");
        assertTrue(hosts.containsAll(List.of("127.0.0.1", "127.0.0.2", "127.0.0.1:18080")), hosts.toString());
        assertTrue(List.of(p.getProperty("security.ref.list").split(",")).containsAll(List.of("127.0.0.2", "127.0.0.1:18080")));
        assertEquals("1", p.getProperty("other"));
    }

    @Test
    void nginxGetsTheMissingBackserverNodesOnceWithABackup(@org.junit.jupiter.api.io.TempDir Path nginxDir) throws Exception {
        jdbc.update("delete from server_machine where id like 'hbf-%'");
        File conf = nginxDir.resolve("conf.d/e10.conf").toFile();
        conf.getParentFile().mkdirs();
        String original = "upstream backserver {\n    server 127.0.0.1:8090;\n}\nupstream e10 {\n    server 127.0.0.1:8080;\n}";
        Files.write(conf.toPath(), original.getBytes(StandardCharsets.UTF_8));
        server("hbf-nginx", UiTestRig.MASTER_ID, "nginx", nginxDir.toString(), "18080");
        server("hbf-back1", UiTestRig.MASTER_ID, "weaver-intunifyauth-backserver", "/srv/b1", "8090");
        server("hbf-back2", "hb-node2", "weaver-intunifyauth-backserver", "/srv/b2", "8090");

        new InstallAloneService().upadateBackserverNginxConfig();
        String expected = "upstream backserver {\n    server 127.0.0.1:8090;\n    server 127.0.0.2:8090;\n}\nupstream e10 {\n    server 127.0.0.1:8080;\n}";
        assertEquals(expected, new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
        File[] baks = conf.getParentFile().listFiles((d, n) -> n.startsWith("e10.conf_bak"));
        assertEquals(1, baks.length);
        assertEquals(original, new String(Files.readAllBytes(baks[0].toPath()), StandardCharsets.UTF_8));

        new InstallAloneService().upadateBackserverNginxConfig();
        assertEquals(expected, new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8), "no node is added twice");
    }
}
