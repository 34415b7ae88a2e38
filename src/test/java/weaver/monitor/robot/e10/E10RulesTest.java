package weaver.monitor.robot.e10;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.robot.e10.service.frontEle.FrontEleService;
import weaver.monitor.robot.e10.service.secondev.secDep.JarDepencyAnalyzerWithLazy;
import weaver.monitor.robot.e10.systemMigration.service.CheckPortDistinctService;
import weaver.monitor.robot.e10.systemMigration.service.MigratonE10Service;
import weaver.monitor.robot.e10.systemMigration.service.SingleMulityChangeIpService;
import weaver.monitor.robot.e10.systemMigration.service.ZipFolderService;
import weaver.monitor.robot.e10.util.GetLogFileUtils;
import weaver.monitor.robot.e10.util.LogFileCounterUtils;

/** The rules the e10 action groups rest on. */
class E10RulesTest {

    @TempDir
    Path tmp;

    static {
        E10Rig.robotHome();
    }

    @Test
    void logSliceKeepsOnlyLinesInsideTheTimeRangeWithTheirContinuationLines() throws Exception {
        File log = tmp.resolve("app.log").toFile();
        E10Rig.write(log, "2024-05-01 09:00:00 INFO before\n"
                + "[2024-05-01 10:00:00] ERROR inside\n"
                + "\tat some.Stack(Line.java:1)\n"
                + "2024-05-01 10:30:00 INFO inside too\n"
                + "2024-05-01 12:00:00 INFO after\n");
        Long index = GetLogFileUtils.getIndexFindTime("2024-05-01 09:30:00", "2024-05-01 11:00:00", log, "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry("app.log"));
            GetLogFileUtils.getIndexListByKeys(index, "2024-05-01 11:00:00", log, zos, "2024-05-01 09:30:00");
        }
        try (ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            zis.getNextEntry();
            String text = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("[2024-05-01 10:00:00] ERROR inside\n\tat some.Stack(Line.java:1)\n2024-05-01 10:30:00 INFO inside too\n", text);
        }
        // nothing in the range: -1, so ZipUtils writes no entry for the file
        assertEquals(-1L, GetLogFileUtils.getIndexFindTime("2024-05-01 12:30:00", "2024-05-01 13:00:00", log, ""));
        assertEquals(-1L, GetLogFileUtils.getIndexFindTime("2024-05-01 09:10:00", "2024-05-01 09:20:00", log, ""));
    }

    @Test
    void rollingLogNamesGiveTheirPrefixAndDate() {
        assertArrayEquals(new String[]{"weaver-ecology", "2024-05-01"}, LogFileCounterUtils.extractInfoFromFilename("weaver-ecology.2024-05-01.3.log"));
        assertArrayEquals(new String[]{"catalina", "2024-05-01"}, LogFileCounterUtils.extractInfoFromFilename("catalina.2024-05-01.log"));
        assertNull(LogFileCounterUtils.extractInfoFromFilename("catalina.out"));
    }

    @Test
    void portRewritesTouchOnlyTheirOwnSetting() throws Exception {
        File serverXml = tmp.resolve("server.xml").toFile();
        E10Rig.write(serverXml, "<Server port=\"8005\" shutdown=\"SHUTDOWN\">\n<Connector port=\"8080\" protocol=\"HTTP/1.1\"/>\n</Server>");
        assertTrue(ZipFolderService.replaceShutDown(-1, serverXml.getPath()));
        assertTrue(E10Rig.read(serverXml).contains("<Server port=\"-1\" shutdown"));
        assertTrue(E10Rig.read(serverXml).contains("<Connector port=\"8080\""));
        assertTrue(ZipFolderService.replaceShutDown(8015, serverXml.getPath()));
        assertTrue(E10Rig.read(serverXml).contains("<Server port=\"8015\""));

        File catalina = tmp.resolve("catalina.sh").toFile();
        E10Rig.write(catalina, "JAVA_OPTS=\"-Xmx2g -Ddubbo.protocol.port=20880 -Dother=1\"\n");
        assertTrue(ZipFolderService.replaceRpc(20891, catalina.getPath()));
        assertEquals("JAVA_OPTS=\"-Xmx2g -Ddubbo.protocol.port=20891 -Dother=1\"\n", E10Rig.read(catalina));
        // no dubbo port in the file: reported, file untouched
        assertFalse(ZipFolderService.replaceRpc(20892, serverXml.getPath()));
    }

    @Test
    void folderZipSkipsExcludedPathsButNotTheirNamesakes() throws Exception {
        File server = tmp.resolve("E10").toFile();
        E10Rig.write(new File(server, "logs/a.log"), "x");
        E10Rig.write(new File(server, "logs2/keep.txt"), "x");
        E10Rig.write(new File(server, "bin/catalina.sh"), "x");
        File zip = tmp.resolve("out.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            new ZipFolderService().compressFolderV2(server, "E10", zos, new String[]{server + File.separator + "logs"});
        }
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("E10/bin/catalina.sh", "E10/logs2/keep.txt"), names);
    }

    @Test
    void javaHomeIsReplacedOrInsertedAfterTheShebangAndJvmArgsNeedTheirKey() throws Exception {
        File catalina = tmp.resolve("catalina.sh").toFile();
        E10Rig.write(catalina, "#!/bin/sh\n# export JAVA_HOME=/commented\nexport JAVA_HOME=/old/jdk\necho\n");
        assertTrue(MigratonE10Service.exportJavaHomePath("/new/jdk", catalina.getPath()));
        assertEquals("#!/bin/sh\n# export JAVA_HOME=/commented\nexport JAVA_HOME=/new/jdk\necho\n", E10Rig.read(catalina));

        E10Rig.write(catalina, "#!/bin/sh\necho\n");
        assertTrue(MigratonE10Service.exportJavaHomePath("/new/jdk", catalina.getPath()));
        assertEquals("#!/bin/sh\nexport JAVA_HOME=/new/jdk\necho\n", E10Rig.read(catalina));

        // the config-center address only changes where catalina.sh carries the setting
        assertFalse(new MigratonE10Service().replaceCatalinaShConfigAddress(catalina.getPath(), "http://127.0.0.1:8848"));
        E10Rig.write(catalina, "JAVA_OPTS=\"-Dweaver.framework.configcenter.address=http://10.0.0.1:8848 -Dx=1\"\n");
        assertTrue(new MigratonE10Service().replaceCatalinaShConfigAddress(catalina.getPath(), "http://127.0.0.1:8848"));
        assertEquals("JAVA_OPTS=\"-Dweaver.framework.configcenter.address=http://127.0.0.1:8848 -Dx=1\"\n", E10Rig.read(catalina));
    }

    @Test
    void sourceIpsComeFromTheConfigWithoutLoopbackOrVersionNumbers() throws Exception {
        File conf = tmp.resolve("conf/a.properties").toFile();
        E10Rig.write(conf, "db=jdbc:mysql://192.168.1.20:3306/e10\nlocal=127.0.0.1\nversion=1.2.3.4.5\nany=0.0.0.0\nredis=192.168.1.21\n");
        Set<String> ips = SingleMulityChangeIpService.getSourceIpByConfig("dir", tmp.resolve("conf").toString());
        assertEquals(new java.util.LinkedHashSet<>(Arrays.asList("192.168.1.20", "192.168.1.21")), ips);
    }

    @Test
    void portCheckReportsAPortTwoServersShare() throws Exception {
        E10Rig.write(tmp.resolve("E10/conf/server.xml").toFile(), "<Server port=\"-1\"><Connector port=\"38080\"/></Server>");
        E10Rig.write(tmp.resolve("weaver-im/conf/server.xml").toFile(), "<Server port=\"-1\"><Connector port=\"38080\"/></Server>");
        E10Rig.write(tmp.resolve("gw/bin/catalina.sh").toFile(), "-Ddubbo.protocol.port=38090");
        java.util.Map<String, String> res = CheckPortDistinctService.checkPortDistinct(tmp.toString());
        assertTrue(res.get("38080").contains("端口重复"));
        assertFalse(res.containsKey("38090"));
        assertFalse(res.containsKey("-1"));
    }

    @Test
    void frontConfigScriptIsReplacedNotStackedAndCssGetsTheStaticPrefix() throws Exception {
        File build = tmp.resolve("build").toFile();
        E10Rig.write(new File(build, "index.html"), "<html><head><title>old</title></head><body></body></html>");
        E10Rig.write(new File(build, "hrm/a.css"), "a{background:url(/build/img/a.png)} b{background:url('/build/b.png')}");
        E10Rig.write(new File(build, "hrm/a.js"), "fetch('/build/x')");
        JSONObject config = new JSONObject();
        config.put("buildPath", build.getPath());
        config.put("backDir", tmp.resolve("back").toString());
        config.put("publicUrlstatic", "https://cdn.example.test/e10");
        config.put("title", "OA");
        assertEquals(1, new FrontEleService().triggerEleByGlobal(config).get("status"));
        String once = E10Rig.read(new File(build, "index.html"));
        assertEquals(1, new FrontEleService().triggerEleByGlobal(config).get("status"));
        assertEquals(once, E10Rig.read(new File(build, "index.html")));
        assertTrue(once.contains("<title>OA</title>"));
        assertTrue(once.contains("\"publicUrlstatic\":\"https://cdn.example.test/e10\""));
        assertEquals("a{background:url(https://cdn.example.test/e10/build/img/a.png)} b{background:url('https://cdn.example.test/e10/build/b.png')}",
                E10Rig.read(new File(build, "hrm/a.css")));
        // a file type outside fileTypes (default html,htm,css) is left alone
        assertEquals("fetch('/build/x')", E10Rig.read(new File(build, "hrm/a.js")));
        // the backup holds the first original, and rollback brings it back
        assertEquals(1, new FrontEleService().rollbackEleConfig(config).get("status"));
        assertEquals("<html><head><title>old</title></head><body></body></html>", E10Rig.read(new File(build, "index.html")));
    }

    @Test
    void jarDependenciesFollowClassReferencesIntoOtherJars() throws Exception {
        Path src = tmp.resolve("src");
        E10Rig.write(src.resolve("lib/b/Base.java").toFile(), "package lib.b; public class Base { }");
        E10Rig.write(src.resolve("sec/a/Custom.java").toFile(), "package sec.a; public class Custom extends lib.b.Base { java.util.List<String> l; }");
        E10Rig.write(src.resolve("other/c/Alone.java").toFile(), "package other.c; public class Alone { }");
        Path classes = tmp.resolve("classes");
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-d", classes.toString(),
                src.resolve("lib/b/Base.java").toString(), src.resolve("sec/a/Custom.java").toString(), src.resolve("other/c/Alone.java").toString()));
        File lib = tmp.resolve("lib").toFile();
        lib.mkdirs();
        jar(new File(lib, "base-1.0.jar"), classes, "lib/b/Base.class");
        jar(new File(lib, "custom.jar"), classes, "sec/a/Custom.class");
        jar(new File(lib, "alone.jar"), classes, "other/c/Alone.class");
        JarDepencyAnalyzerWithLazy.initClassesInLib(lib);
        assertEquals(Collections.singleton("base-1.0.jar"), JarDepencyAnalyzerWithLazy.getDependencies(lib, "custom.jar"));
        assertTrue(JarDepencyAnalyzerWithLazy.getDependencies(lib, "alone.jar").isEmpty());
    }

    private static void jar(File jar, Path classes, String entry) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(classes.resolve(entry)));
        }
    }
}
