package weaver.monitor.rule.common.commondetect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.common.CommonTestRig.FakeRobot;
import weaver.monitor.rule.common.entity.ServerDetInfo;

class ScanForSystemIssuesTest {

    /** the dashboard's LibreOffice scan reports the print service on a machine without LibreOffice */
    @Test
    void libreofficeMissingIsReported() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        String dir = Files.createTempDirectory("h6-prints").toString();
        jdbc.update("delete from server_machine where id = 'h6-prints'");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values ('h6-prints', ?, 'weaver-prints-service', 'E10_MICRO', ?, '18090', 6, 4, 1)", CommonTestRig.masterId(jdbc), dir);

        List<ServerDetInfo> found = ScanForSystemIssues.libreofficeDet().stream()
                .filter(d -> "weaver-prints-service".equals(d.getServerName())).collect(Collectors.toList());

        assertEquals(1, found.size());
        assertEquals("127.0.0.1", found.get(0).getIp());
        assertEquals("未检测到libreoffice安装", found.get(0).getMsg());
    }

    /** a command that fails on a machine's robot is reported with the robot's reason, not as an unreachable robot */
    @Test
    void failingRemoteCommandIsReportedWithItsReason() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        // the monitor runs on a disabled machine 127.0.0.9, so 127.0.0.1 is a machine behind its robot
        jdbc.update("insert into machine_info (id, ip, enable) values ('h5-master', '127.0.0.9', '0')");
        SystemSetting.setProperty("setting-ip", "127.0.0.9");
        MachineInfoManager.getInstance().resetLocalCache();
        try (FakeRobot robot = new FakeRobot(req -> "execSystemCommand".equals(req.getString("action"))
                ? Map.of("status", 0, "msg", "执行系统命令失败java.lang.RuntimeException: locale: Permission denied", "data", false)
                : Map.of("status", 0, "msg", "no"))) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            String line = ScanForSystemIssues.detectServerEncoding().stream().filter(l -> l.startsWith("127.0.0.1 ")).findFirst().orElse("");
            assertTrue(line.contains("locale 命令无执行权限（执行系统命令失败java.lang.RuntimeException: locale: Permission denied）"), line);
        } finally {
            jdbc.update("delete from machine_info where id = 'h5-master'");
            SystemSetting.setProperty("setting-ip", "127.0.0.1");
            MachineInfoManager.getInstance().resetLocalCache();
        }
    }

    /** a machine whose robot fails the LibreOffice command is reported as a failed check, and the scan goes on */
    @Test
    void libreofficeFailingRobotIsReportedAsFailedCheck() throws Exception {
        JdbcTemplate jdbc = CommonTestRig.start();
        jdbc.update("delete from server_machine where id = 'h6-prints'");
        jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, serverstatus, status, enable) "
                + "values ('h6-prints', ?, 'weaver-prints-service', 'E10_MICRO', '/tmp', '18090', 6, 4, 1)", CommonTestRig.masterId(jdbc));
        jdbc.update("insert into machine_info (id, ip, enable) values ('h5-master', '127.0.0.9', '0')");
        SystemSetting.setProperty("setting-ip", "127.0.0.9");
        MachineInfoManager.getInstance().resetLocalCache();
        try (FakeRobot robot = new FakeRobot(req -> Map.of("status", 0, "msg", "执行系统命令失败", "data", false))) {
            CommonTestRig.useAgentPort(jdbc, robot.port());
            List<ServerDetInfo> found = ScanForSystemIssues.libreofficeDet().stream()
                    .filter(d -> "weaver-prints-service".equals(d.getServerName())).collect(Collectors.toList());

            assertEquals(1, found.size());
            assertTrue(found.get(0).getMsg().startsWith("检测失败"), found.get(0).getMsg());
        } finally {
            jdbc.update("delete from machine_info where id = 'h5-master'");
            SystemSetting.setProperty("setting-ip", "127.0.0.1");
            MachineInfoManager.getInstance().resetLocalCache();
        }
    }

    /** the timezone scan runs over the machines and turns configuration errors into dashboard warnings */
    @Test
    void timezoneScanGivesWarnings() throws Exception {
        CommonTestRig.start();
        List<ServerDetInfo> warnings = ScanForSystemIssues.timezoneDet();
        System.out.println("TIMEZONE " + warnings);
        for (ServerDetInfo w : warnings) {
            assertTrue(w.getMsg() != null && !w.getMsg().trim().isEmpty());
        }
        System.out.println("TZRAW " + ScanForSystemIssues.detectServerTimezone());
    }
}
