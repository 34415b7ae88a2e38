package weaver.monitor.robot.server.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.robot.server.action.jstack.JStackBatchParser;

class ActionRulesTest {

    @TempDir
    Path tmp;

    @Test
    void ddAndWinsatSpeedsInMegabytesPerSecond() {
        assertEquals(536.0, ActionServer.parseDdOutput("268435456 bytes (268 MB, 256 MiB) copied, 0.5 s, 536 MB/s"));
        assertEquals(1228.8, ActionServer.parseDdOutput("1048576 bytes copied, 0.001 s, 1.2 GB/s"), 0.001);
        assertEquals(0.5, ActionServer.parseDdOutput("16384 bytes copied, 0.03 s, 512 kB/s"), 0.001);
        assertEquals(-1.0, ActionServer.parseDdOutput("dd: failed to open"));
        assertEquals(0.49, ActionServer.parseWinsatOutput("> Disk  Sequential 64.0 Read 70.65 MB/s 1.9\n> Disk  Random 16.0 Write 0.49 MB/s 0.0"));
    }

    @Test
    void configValueReplaceSplitAndClearOnlyOldMatchingLogs() throws Exception {
        File sh = tmp.resolve("start.sh").toFile();
        Files.write(sh.toPath(), "JAVA_OPTS=\"-Xmx2g -Xms1g\"\n".getBytes(StandardCharsets.UTF_8));
        Map<String, String> replace = new LinkedHashMap<>();
        replace.put("\"", "");
        Map<String, String> split = new LinkedHashMap<>();
        split.put(" ", "0");
        assertEquals("-Xmx2g", ActionServer.getInstance().getConfigValue("JAVA_OPTS=", replace, split, sh.getPath(), 0));
        assertTrue(ActionServer.getInstance().modifyConfig("-Xmx4g", "JAVA_OPTS=", replace, split, sh.getPath(), 0, "-Xmx4g"));
        assertEquals("JAVA_OPTS=\"-Xmx4g -Xms1g\"", Files.readAllLines(sh.toPath()).get(0));

        File logs = tmp.resolve("logs").toFile();
        logs.mkdirs();
        File old = new File(logs, "app.2026-01-01.log");
        File fresh = new File(logs, "app.2026-12-17.log");
        File other = new File(logs, "other.log");
        for (File f : new File[]{old, fresh, other}) {
            Files.write(f.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        }
        old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        other.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        List<String> deleted = ActionServer.getInstance().doClear(7L, "app.", logs.getPath(), "ecology", "false");
        assertEquals(Arrays.asList(old.getAbsolutePath()), deleted);
        assertTrue(fresh.exists() && other.exists());
        ActionServer.getInstance().doClear(7L, "app.", logs.getPath(), "ecology", "true");
        assertFalse(fresh.exists());
    }

    @Test
    void jstatTableAndStackFileWithoutTimeInName() throws Exception {
        Map<String, String> gc = OtherJavaProcessMonitorService.parseJstat(Arrays.asList(
                " S0C    S1C    EC     EU", " 0.0    0.0   1024.0  512.5"));
        assertEquals("512.5", gc.get("EU"));
        assertEquals(4, gc.size());

        File dir = tmp.resolve("thread").toFile();
        dir.mkdirs();
        File a = new File(dir, "stack-a.txt");
        File b = new File(dir, "stack-b.txt");
        Files.write(a.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "b".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        a.setLastModified(now - 3600_000L);
        b.setLastModified(now);
        java.time.LocalDateTime between = java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(now - 1800_000L),
                java.time.ZoneId.systemDefault());
        assertEquals("a", JStackBatchParser.getOneStackContent(dir.getPath(), between));
        assertEquals(null, JStackBatchParser.getOneStackContent(dir.getPath(), between.minusDays(1)));
    }
}
