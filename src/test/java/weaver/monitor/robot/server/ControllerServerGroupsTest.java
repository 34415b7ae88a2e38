package weaver.monitor.robot.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weaver.monitor.robot.server.RobotServerCall.call;
import static weaver.monitor.robot.server.RobotServerCall.data;
import static weaver.monitor.robot.server.RobotServerCall.setting;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.server.docker.DockerTestPackages;

/**
 * One try per action group of ControllerServer, each called as the /robot servlet calls it.
 */
class ControllerServerGroupsTest {

    @TempDir
    Path tmp;

    private File dir(String name) {
        File file = tmp.resolve(name).toFile();
        file.mkdirs();
        return file;
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int status(Map<String, Object> result) {
        return ((Number) result.get("status")).intValue();
    }

    @Test
    void group01_dockerEnginePackageIsVerifiedInTheStagingFolder() throws Exception {
        String taskId = "task-" + System.nanoTime();
        File taskDir = new File(RobotServerCall.robotHome(), "docker-engine-upgrade/" + taskId);
        File pkg = DockerTestPackages.build(dir("work"), taskDir, "27.1.1", "27.1.1");
        try {
        Map<String, Object> result = call("verifyDockerUpgradePackage", "taskId", taskId, "targetId", "t1",
                "targetVersion", "27.1.1", "targetArch", "x86_64", "machineLabel", "node-1",
                "packageFileName", pkg.getName(), "packageSha256", DockerTestPackages.sha256(pkg));
        assertEquals(1, status(result), String.valueOf(result));
        assertEquals("VERIFIED", ((Map<?, ?>) data(result)).get("status"));

        // a package whose name does not fit is refused before anything is read
        Map<String, Object> bad = call("verifyDockerUpgradePackage", "taskId", taskId, "targetId", "t1",
                "targetVersion", "27.1.1", "targetArch", "x86_64", "machineLabel", "node-1",
                "packageFileName", "docker.tar", "packageSha256", DockerTestPackages.sha256(pkg));
        assertEquals(0, status(bad));
        } finally {
            cn.hutool.core.io.FileUtil.del(taskDir);
        }
    }

    @Test
    void group02_linuxTomcatUpgradeSwapsDirsAndKeepsPort() throws Exception {
        Assumptions.assumeFalse(System.getProperty("os.name").toLowerCase().contains("windows"));
        File install = dir("app/tomcat");
        for (String d : new String[]{"bin", "conf", "work", "lib"}) {
            new File(install, d).mkdirs();
        }
        write(new File(install, "bin/catalina.sh"), "#!/bin/sh\nexport JDK_JAVA_OPTIONS\necho old\n");
        write(new File(install, "conf/server.xml"), "<Server port=\"8005\"><Service><Connector port=\"8080\"/></Service></Server>\n");
        write(new File(install, "lib/old.jar"), "old");
        File pkgRoot = dir("pkg");
        for (String d : new String[]{"bin", "conf", "work", "lib"}) {
            new File(pkgRoot, "tomcat/" + d).mkdirs();
        }
        write(new File(pkgRoot, "tomcat/bin/catalina.sh"), "#!/bin/sh\necho new\n");
        write(new File(pkgRoot, "tomcat/conf/server.xml"), "<Server port=\"8005\"><Service><Connector port=\"6666\"/></Service></Server>\n");
        write(new File(pkgRoot, "tomcat/lib/new.jar"), "new");
        File tgz = tmp.resolve("tomcat.tar.gz").toFile();
        assertEquals(0, new ProcessBuilder("tar", "-czf", tgz.getAbsolutePath(), "-C", pkgRoot.getAbsolutePath(), "tomcat")
                .inheritIO().start().waitFor());

        Map<String, Object> result = call("upgradeMiddleware", "installPath", install.getAbsolutePath(),
                "tomcatFile", tgz.getAbsolutePath(), "targetId", "t1", "ip", "127.0.0.1", "backupTimestamp", "20261217");
        assertEquals(1, status(result), String.valueOf(result));
        assertTrue(new File(install, "lib/new.jar").isFile());
        assertFalse(new File(install, "lib/old.jar").exists());
        assertTrue(read(new File(install, "conf/server.xml")).contains("port=\"8080\""));
        assertTrue(read(new File(install, "bin/catalina.sh")).contains("echo old"));
    }

    @Test
    void group03_serviceBackupZipsWithoutLogs() throws Exception {
        File server = dir("ecology");
        write(new File(server, "WEB-INF/web.xml"), "<web-app/>");
        write(new File(server, "log/big.log"), "log");
        File bak = dir("bak");
        Map<String, Object> result = call("serviceCompression", "serverDir", server.getAbsolutePath(),
                "serverName", "ecology_20261217.zip", "realBakPath", bak.getAbsolutePath());
        assertEquals(1, status(result), String.valueOf(result));
        try (ZipFile zip = new ZipFile(new File(bak, "ecology_20261217.zip"))) {
            assertNotNull(zip.getEntry("WEB-INF/web.xml"));
            assertTrue(zip.stream().noneMatch(e -> e.getName().startsWith("log/")));
        }
    }

    @Test
    void group04_hostMemoryAndProcesses() throws Exception {
        Map<String, Object> mem = call("MEM");
        assertEquals(1, status(mem));
        assertTrue(((Number) ((Map<?, ?>) data(mem)).get("total")).longValue() > 0);
        assertTrue(((Number) data(call("FREE_MACHINE_MEM"))).longValue() > 0);
        assertFalse(((List<?>) data(call("getProcessMemTop10"))).isEmpty());
    }

    @Test
    void group05_diskLargeFilesAndWriteSpeed() throws Exception {
        File root = dir("disk");
        write(new File(root, "a/big.bin"), new String(new char[4096]));
        write(new File(root, "b/small.bin"), "x");
        Map<String, Object> large = call("getLargeDirectory", "path", root.getAbsolutePath(), "threshold", "4000",
                "currentPartitionOnly", "true");
        String json = JSON.toJSONString(data(large));
        assertTrue(json.contains(new File(root, "a").getAbsolutePath()) && !json.contains(new File(root, "b").getAbsolutePath()), json);

        setting("diskCheck.ddCount", "64");
        Map<String, Object> speed = call("diskPerformanceCheck", "ip", "127.0.0.1", "esInstallPath", root.getAbsolutePath());
        assertEquals(1, status(speed), String.valueOf(speed));
        assertTrue(((Number) ((Map<?, ?>) data(speed)).get("writeSpeedMBps")).doubleValue() > 0);
    }

    @Test
    void group06_freePortOnLoopback() throws Exception {
        Map<String, Object> result = call("getRandomFreePort", "start", "40000", "end", "40100");
        int port = ((Number) data(result)).intValue();
        assertTrue(port >= 40000 && port <= 40100);
    }

    @Test
    void group07_jstatOfOwnJvmAndCollectedStack() throws Exception {
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        Map<String, Object> mem = call("getMemInfo", "pid", pid);
        assertEquals(1, status(mem), String.valueOf(mem));
        assertTrue(((Map<?, ?>) data(mem)).containsKey("EU"));

        File threadDir = new File(RuntimeUtil.getAppPath(), "collect/monitor-robot-ecology/thread/h4-" + System.nanoTime());
        write(new File(threadDir, "jstack_20261217100000.log"), "early");
        write(new File(threadDir, "jstack_20261217110000.log"), "late");
        try {
            Map<String, Object> stack = call("getOneStackContent", "dir", threadDir.getName(), "endTime", "2026-12-17 10:30:00");
            assertEquals("early", data(stack));
        } finally {
            cn.hutool.core.io.FileUtil.del(threadDir);
        }
    }

    @Test
    void group08_fileWriteReadAndAccessCheck() throws Exception {
        File file = new File(dir("files"), "a/b.txt");
        call("writeFile", "filePath", file.getAbsolutePath(), "fileContent", "hello");
        assertEquals("hello", read(file).trim());
        Map<String, Object> access = call("checkFileAccess", "filePath", file.getParent());
        String json = JSON.toJSONString(data(access));
        assertTrue(json.contains("\"writable\":true") && json.contains("\"exists\":true"), json);
    }

    @Test
    void group09_unzipArchive() throws Exception {
        File src = dir("zipsrc");
        write(new File(src, "x/y.txt"), "zip me");
        File zip = tmp.resolve("a.zip").toFile();
        assertEquals(0, new ProcessBuilder("zip", "-qr", zip.getAbsolutePath(), "x").directory(src).start().waitFor());
        File dest = dir("unzipped");
        Map<String, Object> result = call("UNZIP", "srcPath", zip.getAbsolutePath(), "dest", dest.getAbsolutePath());
        assertEquals(1, status(result), String.valueOf(result));
        assertEquals("zip me", read(new File(dest, "x/y.txt")));
    }

    @Test
    void group10_configValueFromPropertiesFile() throws Exception {
        File conf = new File(dir("conf"), "app.properties");
        write(conf, "# c\nserver.port=8080\n");
        Map<String, Object> value = call("getConfigValue", "configMatch", "server.port", "filePath", conf.getAbsolutePath(), "fileType", "1");
        assertEquals("8080", data(value));
        Map<String, Object> changed = call("modifyConfig", "configMatch", "server.port", "filePath", conf.getAbsolutePath(),
                "fileType", "1", "value", "9090", "configVerify", "9090");
        assertEquals(Boolean.TRUE, data(changed));
        assertTrue(read(conf).contains("server.port=9090"));
    }

    @Test
    void group11_systemCommand() throws Exception {
        Map<String, Object> result = call("execSystemCommand", "command", "echo h4-try");
        assertEquals(1, status(result), String.valueOf(result));
        assertTrue(String.valueOf(data(result)).contains("h4-try"));
        // output in GBK, not UTF-8, is still read as Chinese
        result = call("execSystemCommand", "command", "printf '\\326\\320\\316\\304\\n'");
        assertEquals("[中文]", String.valueOf(data(result)));
    }

    @Test
    void group11_arthasCompileRunsTheJavacLineWithThisJdk() throws Exception {
        File src = dir("arthas");
        write(new File(src, "Hello.java"), "public class Hello {}");
        Map<String, Object> result = call("EXEC_SCRIPT_NORMAL_ARTHASCOMPLIER", "shellPath", "/other/jdk/bin/javac -d "
                + src.getAbsolutePath() + " " + src.getAbsolutePath() + "/Hello.java", "execPath", src.getAbsolutePath(),
                "overTime", "60000", "mark", "m", "targetPage", "p", "dataType", "d");
        assertEquals(1, status(result));
        assertTrue(new File(src, "Hello.class").isFile(), String.valueOf(result));
    }

    @Test
    void group12_migrationRewritesCatalinaAndCopiesGatewayUnit() throws Exception {
        File install = dir("migrate/server");
        write(new File(install, "bin/catalina.sh"), "#!/bin/sh\nJAVA_HOME=/old/jdk\nHOST=10.0.0.1\nBASE=/old/path/server\n");
        Map<String, Object> result = call("MODIFY_SERVER", "installPath", install.getAbsolutePath(), "sourceIp", "10.0.0.1",
                "targetIp", "127.0.0.1", "sourceInstallPath", "/old/path/server", "jdkPath", "/new/jdk");
        assertEquals("OK", data(result));
        String catalina = read(new File(install, "bin/catalina.sh"));
        assertTrue(catalina.contains("HOST=127.0.0.1") && catalina.contains("JAVA_HOME=/new/jdk")
                && catalina.contains("BASE=" + install.getAbsolutePath()), catalina);

        File units = dir("systemd");
        setting("weaver.monitor.robot.systemdUnitPath", units.getAbsolutePath());
        write(new File(units, "weaver-gateway_8800.service"), "[Service]\n");
        call("EXEC_SCRIPT", "shellPath", "true", "execPath", install.getAbsolutePath(), "overTime", "10000", "mark", "m",
                "serverName", "weaver-gateway", "installPath", install.getAbsolutePath(), "port", "8800",
                "targetPage", "p", "dataType", "d");
        assertTrue(new File(install, "weaver-gateway_8800.service").isFile());
    }

    @Test
    void group12_migrationSetsJavaHomeInAStockCatalina() throws Exception {
        File install = dir("migrate/stock");
        File catalina = new File(install, "bin/catalina.sh");
        write(catalina, "#!/bin/sh\n#   JAVA_HOME       Must point at your Java Development Kit installation.\necho start\n");
        Map<String, Object> result = call("MODIFY_SERVER", "installPath", install.getAbsolutePath(), "sourceIp", "10.0.0.1",
                "targetIp", "127.0.0.1", "sourceInstallPath", "/old/path/server", "jdkPath", "/new/jdk");
        assertEquals("OK", data(result));
        assertTrue(read(catalina).contains("\nJAVA_HOME=/new/jdk\n"), read(catalina));
    }

    @Test
    void group12_envPrecheckWritesItsConfigIntoTheTargetPath() throws Exception {
        File conf = tmp.resolve("install.conf").toFile();
        write(conf, "weaver-gateway=8800\n");
        setting("migration.installConf", conf.getAbsolutePath());
        File script = tmp.resolve("check.sh").toFile();
        write(script, "echo '{\"status\":\"true\"}'\n");
        File target = tmp.resolve("target").toFile();
        assertEquals(1, status(call("EXEC_SCRIPT_PRECHECK", "shellPath", script.getAbsolutePath(), "execPath", tmp.toString(),
                "overTime", "10000", "mark", "m", "targetPage", tmp.resolve("page").toString(), "dataType", "d",
                "javaHome", "/jdk", "targetPath", target.getAbsolutePath())));
        assertTrue(read(new File(target, "checkEnv.properties")).contains("serverPort=8800"));
    }

    @Test
    void group12_installedGatewayUnitCarriesTheNewPortIpAndPath() throws Exception {
        File install = dir("install/weaver-gateway");
        write(new File(install, "weaver-gateway_8800.service"), "ExecStart=/old/weaver-gateway/start.sh old-host:8800\n");
        File units = dir("units");
        setting("weaver.monitor.robot.systemdUnitPath", units.getAbsolutePath());
        call("EXEC_SCRIPT_INSTALL", "shellPath", "/dev/null", "execPath", tmp.toString(), "overTime", "10000", "mark", "m",
                "serverName", "weaver-gateway", "targetPath", tmp.resolve("install").toString(), "targetPort", "8900",
                "targetPage", "p", "dataType", "d", "lastIp", "old-host", "newIp", "127.0.0.1", "lastPort", "8800", "lastPath", "/old/weaver-gateway");
        assertEquals("ExecStart=" + install.getAbsolutePath() + "/start.sh 127.0.0.1:8900\n", read(new File(units, "weaver-gateway_8900.service")));
    }

    @Test
    void group12_unregisteredServicesAreListedPastFoldersWithoutServices() throws Exception {
        File base = dir("e10base");
        for (int i = 0; i < 9; i++) {
            write(new File(base, "file" + i), "x");
        }
        dir("e10base/e10-server/svc-a");
        assertEquals(List.of("svc-a"), data(call("unregisteredServerDet", "basePath", base.getAbsolutePath())));
    }

    @Test
    void group13_aroundServiceUninstallRunsScriptAndDeletes() throws Exception {
        File service = dir("around/rabbitmq");
        File marker = tmp.resolve("uninstalled").toFile();
        write(new File(service, "uninstall.sh"), "touch " + marker.getAbsolutePath() + "\n");
        Map<String, Object> result = call("CLEAR_AROUND_SERVER", "paths", service.getAbsolutePath(), "physicallyDelete", "true");
        assertEquals(1, status(result));
        assertTrue(marker.exists());
        for (int i = 0; i < 50 && service.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(service.exists());
    }

    @Test
    void group13_heapDumpsClearedInTheConfiguredDumpFolder() throws Exception {
        File dumps = dir("dumps");
        write(new File(dumps, "java_pid1.hprof"), "h");
        File outside = tmp.resolve("other.hprof").toFile();
        write(outside, "h");
        File catalina = new File(dir("tomcat/bin"), "catalina.sh");
        write(catalina, "JAVA_OPTS=\"$JAVA_OPTS -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=" + dumps.getAbsolutePath() + "\"\n");
        Map<String, Object> result = call("deleteDump", "configMatch", "HeapDumpPath", "filePath", catalina.getAbsolutePath());
        assertEquals(1, status(result));
        assertFalse(new File(dumps, "java_pid1.hprof").exists());
        assertTrue(outside.exists());
    }

    @Test
    void group14_duplicateJarsMovedOut() throws Exception {
        File lib = dir("lib");
        for (String jar : new String[]{"fastjson-1.2.9.jar", "fastjson-1.2.83.jar", "other.jar"}) {
            write(new File(lib, jar), "j");
        }
        File low = dir("lowlib");
        Map<String, Object> result = call("mvLib", "libPath", lib.getAbsolutePath(), "targetPath", low.getAbsolutePath());
        assertEquals(1, status(result));
        assertTrue(new File(lib, "fastjson-1.2.83.jar").exists() && new File(lib, "other.jar").exists());
        assertTrue(new File(low, "fastjson-1.2.9.jar").exists());
    }

    @Test
    void group15_nginxAccessLogTopUris() throws Exception {
        File log = new File(dir("nginx"), "access.log");
        write(log, "{\"local_time\":\"2026-12-17T10:00:00+00:00\",\"status\":\"200\",\"request\":\"/api/a\"}\n"
                + "{\"local_time\":\"2026-12-17T10:05:00+00:00\",\"status\":\"200\",\"request\":\"/api/a\"}\n"
                + "{\"local_time\":\"2026-12-17T10:06:00+00:00\",\"status\":\"200\",\"request\":\"/api/b\"}\n"
                + "{\"local_time\":\"2026-12-17T12:00:00+00:00\",\"status\":\"200\",\"request\":\"/api/late\"}\n");
        java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String start = java.time.ZonedDateTime.parse("2026-12-17T09:00:00Z").withZoneSameInstant(java.time.ZoneId.systemDefault()).format(f);
        String end = java.time.ZonedDateTime.parse("2026-12-17T11:00:00Z").withZoneSameInstant(java.time.ZoneId.systemDefault()).format(f);
        Map<String, Object> result = call("nginxAccessRequestMonitor", "logFilePath", log.getAbsolutePath(),
                "startTimeStr", start, "endTimeStr", end);
        List<?> top = (List<?>) data(result);
        assertEquals(2, top.size(), String.valueOf(top));
        assertEquals("/api/a", ((Map<?, ?>) top.get(0)).get("uri"));
        assertEquals(2, ((Map<?, ?>) top.get(0)).get("count"));
    }

    @Test
    void group16_frontResourcesMerged() throws Exception {
        File web = dir("web");
        write(new File(web, "js/a.js"), "var a=1;");
        write(new File(web, "js/b.js"), "var b=2;");
        call("compressFrontResource", "dirPath", web.getAbsolutePath(), "files", "js/a.js?v=abcdef12,js/b.js",
                "fileType", "css", "packName", "pack.css", "pageHash", "h1");
        String merged = read(new File(web, "build/.merge-dist/h1/css/pack.css"));
        assertTrue(merged.indexOf("var a=1;") < merged.indexOf("var b=2;") && merged.contains("var a=1;"), merged);
    }

    @Test
    void group17_commandLogPages() throws Exception {
        File log = new File(dir("cmdlog"), "command.log");
        write(log, "2026-12-17 10:00:00 INFO DIRECT CMD: /usr/bin/ls -l PATH: /tmp\n"
                + "2026-12-17 10:01:00 INFO CMD: tar -zxf a.tgz PATH: /opt\n"
                + "2026-12-17 10:02:00 INFO DIRECT CMD: ls PATH: \n");
        setting("cmd.log.path", log.getAbsolutePath());
        Map<?, ?> page = (Map<?, ?>) data(call("getRealTimeCmdLogs", "page", "1", "pageSize", "2"));
        assertEquals(3, page.get("total"));
        List<?> list = (List<?>) page.get("list");
        assertEquals("ls", ((Map<?, ?>) list.get(0)).get("command"));
        List<?> counts = (List<?>) data(call("getAllCommands"));
        assertEquals("ls", ((Map<?, ?>) counts.get(0)).get("command"));
        assertEquals(2, ((Map<?, ?>) counts.get(0)).get("count"));

        // without cmd.log.path the biz.command lines of the robot's own log are read
        File robotHome = RobotServerCall.robotHome();
        Assumptions.assumeTrue(robotHome.getAbsolutePath().startsWith(System.getProperty("java.io.tmpdir")));
        write(new File(robotHome, "app/logs/monitor-robot.2026-12-17.log"),
                "2026-12-17 10:00:00.001 INFO  [main] biz.command - DIRECT CMD: /usr/bin/tar -zxf a.tgz PATH: /tmp\n"
                        + "2026-12-17 10:00:00.002 INFO  [main] w.m.r.s.c.ControllerServer - CMD: not a command log\n");
        setting("cmd.log.path", "");
        Map<?, ?> robotLog = (Map<?, ?>) data(call("getRealTimeCmdLogs", "page", "1", "pageSize", "10"));
        assertEquals(1, robotLog.get("total"));
        assertEquals("/usr/bin/tar -zxf a.tgz", ((Map<?, ?>) ((List<?>) robotLog.get("list")).get(0)).get("command"));
    }

    @Test
    void group18_agentLiveness() throws Exception {
        assertEquals("OK", data(call("CHECK")));
        assertTrue(((Map<?, ?>) data(call("ENV_CHECK"))).containsKey("javaVersion"));
        Map<String, Object> unknown = call("NO_SUCH_ACTION");
        assertEquals(0, status(unknown));
    }
}
