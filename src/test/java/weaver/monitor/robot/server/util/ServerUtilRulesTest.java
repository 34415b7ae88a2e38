package weaver.monitor.robot.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.IoUtil;
import weaver.monitor.robot.server.RobotServerCall;

class ServerUtilRulesTest {

    @TempDir
    Path tmp;

    private File write(String rel, String content) throws Exception {
        File file = tmp.resolve(rel).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void jarDedupeKeepsHighestVersionComparedNumerically() {
        List<String> kept = JarUtils.removeDuplicateJars(Arrays.asList(
                "a-1.9.jar", "a-1.10.jar", "b-2.0.0.jar", "b-2.0.jar", "readme.txt", "hutool-all-5.8.38.jar", "hutool-all-5.8.9.jar"));
        assertTrue(kept.contains("a-1.10.jar") && !kept.contains("a-1.9.jar"));
        assertTrue(kept.contains("hutool-all-5.8.38.jar") && !kept.contains("hutool-all-5.8.9.jar"));
        assertTrue(kept.contains("readme.txt"));
        assertEquals(1, kept.stream().filter(n -> n.startsWith("b-")).count());
    }

    @Test
    void messageLogTakesTheWindowWithContinuationLines() throws Exception {
        File log = write("messages", "Dec 17 09:59:59 host a: before\n"
                + "Dec 17 10:00:00 host b: first\n"
                + "   continuation of first\n"
                + "2026-12-17T10:30:00+00:00 host c: iso\n"
                + "Dec 17 11:00:01 host d: after\n");
        RobotServerCall.setting("messageLog.path", log.getAbsolutePath());
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
            String text = MessageLogReader.read(DateUtil.parseDateTime("2026-12-17 10:00:00"), DateUtil.parseDateTime("2026-12-17 11:00:00"));
            assertEquals("Dec 17 10:00:00 host b: first\n   continuation of first\n2026-12-17T10:30:00+00:00 host c: iso\n", text);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    void largeFilesSkipGivenDirectoriesAndLargeDirsHonourThreshold() throws Exception {
        write("r/keep/big.bin", new String(new char[3000]));
        write("r/skip/bigger.bin", new String(new char[5000]));
        write("r/small.txt", "x");
        String root = tmp.resolve("r").toString();
        List<LargeDirectoryFinder.DirectoryInfo> top = LargeSizeFinder.find(root, 1,
                Collections.singletonList(new LargeDirectoryFinder.DirectoryInfo(tmp.resolve("r/skip").toString(), 0)));
        assertEquals(1, top.size());
        assertTrue(top.get(0).getPath().endsWith("big.bin"));

        List<LargeDirectoryFinder.DirectoryInfo> dirs = LargeDirectoryFinder.find(root, 4000, false);
        // r (8001 bytes) and r/skip (5000) pass, r/keep (3000) does not; largest first
        assertEquals(2, dirs.size());
        assertEquals(root, dirs.get(0).getPath());
        assertEquals(8001, dirs.get(0).getSize());
    }

    @Test
    void standaloneWeappPointsOnlyUpstreamServersAtLoopback() throws Exception {
        File conf = write("weapp.conf", "upstream weapp {\n    server 10.0.0.5:8080 weight=1;\n    server 10.0.0.6:8080;\n}\n"
                + "server {\n    listen 80;\n    server_name 10.0.0.5;\n}\n");
        assertTrue(MigrationUtil.nginxFixweapp(conf.getAbsolutePath(), "true"));
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("server 127.0.0.1:8080 weight=1;") && text.contains("server 127.0.0.1:8080;"));
        assertTrue(text.contains("server_name 10.0.0.5;"));
        assertFalse(MigrationUtil.nginxFixweapp(tmp.resolve("missing.conf").toString(), "true"));
    }

    @Test
    void migrationKeyValueEditsKeepExport() throws Exception {
        File sh = write("catalina.sh", "#!/bin/sh\nexport JAVA_HOME=\"/old\"\nX=1\n");
        assertTrue(MigrationUtil.updateConfig(sh.getAbsolutePath(), "JAVA_HOME=/new"));
        assertEquals("/new", MigrationUtil.getConfigValue(sh.getAbsolutePath(), "JAVA_HOME"));
        assertFalse(MigrationUtil.updateConfig(sh.getAbsolutePath(), "NOT_THERE=1"));
        assertTrue(MigrationUtil.addConfig(sh.getAbsolutePath(), "Y=2"));
        List<String> lines = Files.readAllLines(sh.toPath());
        assertEquals("#!/bin/sh", lines.get(0));
        assertEquals("Y=2", lines.get(1));
        assertTrue(lines.contains("export JAVA_HOME=/new"));
    }

    @Test
    void xmlLookupsByAttributeAndMissingValue() throws Exception {
        File xml = write("server.xml", "<Server port=\"8005\"><Service><Connector protocol=\"AJP/1.3\" port=\"8009\"/>"
                + "<Connector protocol=\"HTTP/1.1\" port=\"8080\"/></Service></Server>");
        assertEquals("8080", XmlUtil.getTag(xml.getPath(), "Connector", "protocol", "HTTP/1.1").getAttribute("port"));
        assertNull(XmlUtil.getTag(xml.getPath(), "Connector", "protocol", "none"));
        assertEquals("8005", XmlUtil.getAttribute(xml.getPath(), "Server", "port"));
        assertEquals("获取失败", XmlUtil.getAttribute(xml.getPath(), "Server", "shutdown"));
    }

    @Test
    void nginxArchiveByTimeCompressesAndEmptiesTheLogAndDirtyDirsAreCleared() throws Exception {
        File logDir = tmp.resolve("nginxlogs").toFile();
        File access = write("nginxlogs/access.log", "line1\nline2\n");
        RobotServerCall.setting("nginx.log.path", logDir.getAbsolutePath());
        new NginxLogArchiver().archiveByTime();
        assertEquals(0, access.length());
        File[] days = new File(logDir, "archive").listFiles();
        File[] gz = days[0].listFiles();
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz[0]))) {
            assertEquals("line1\nline2\n", IoUtil.read(in, StandardCharsets.UTF_8));
        }

        File dirty = write("nginxlogs/archive/2026-01-01/access.log.000000.gz.tmp", "partial");
        new File(logDir, "archive/2026-01-02").mkdirs();
        new NginxLogArchiver().clearDirtyDir();
        assertFalse(dirty.exists());
        assertFalse(dirty.getParentFile().exists());
        assertFalse(new File(logDir, "archive/2026-01-02").exists());
        assertTrue(gz[0].exists());
    }
}
