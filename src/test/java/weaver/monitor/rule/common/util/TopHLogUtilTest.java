package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.rule.netty.handler.TopHCollectHandler;

class TopHLogUtilTest {

    /** a top -H snapshot pushed by a robot lands in toph/<ip>/<yyyyMMdd>/topH_<HHmmss>.log, the layout DelLogRule cleans */
    @Test
    void snapshotFromRobotIsStoredUnderTheDayFolder() throws Exception {
        CommonTestRig.start();
        DataPacket packet = new DataPacket();
        packet.setSign("127.0.0.1");
        JSONObject body = new JSONObject();
        body.put("content", "top - 10:00:00 up 1 day\n  PID USER\n    1 root");
        packet.setBody(body);

        new TopHCollectHandler().run(packet);

        File dayDir = new File(RuntimeUtil.getAppDataPath(), "toph/127.0.0.1/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File[] logs = dayDir.listFiles((d, n) -> n.matches("topH_\\d{6}\\.log"));
        assertTrue(logs != null && logs.length > 0, "no snapshot in " + dayDir);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("    1 root"));
        assertEquals(0, dayDir.getParentFile().listFiles(File::isFile).length, "snapshot written outside the day folder");
    }

    /** on a machine without PowerShell the firewall state is unknown, which must not read as "firewall on" */
    @Test
    void unreadableFirewallStateIsNotReportedAsOn() {
        assertEquals(Boolean.FALSE, WindowsFirewallStateUtils.checkLocaleDefenderPublic());
    }
}
