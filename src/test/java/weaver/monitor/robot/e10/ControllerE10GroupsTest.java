package weaver.monitor.robot.e10;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.e10.controller.ControllerE10;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool;
import weaver.monitor.robot.e10.job.JobServerConfigListening;
import weaver.monitor.robot.e10.service.JNotifyService;

/**
 * One test per action group, each called through ControllerE10.execute as the robot's /robot servlet calls
 * it: action and parameters AES-encrypted with the robot's salt.
 */
class ControllerE10GroupsTest {

    @TempDir
    Path tmp;

    E10Rig.E10Http e10;

    static final ControllerE10 CONTROLLER;

    static {
        E10Rig.robotHome();
        CONTROLLER = new ControllerE10();
    }

    @BeforeEach
    void startE10() throws Exception {
        e10 = new E10Rig.E10Http();
        // the robot's list of local servers: one E10 service answering on the loopback stand-in
        E10Rig.write(new File(RuntimeUtil.getAppDataPath(), "serverInfo.json"), "[{\"id\":\"s1\",\"serverName\":\"E10\",\"servertype\":\"E10_MICRO\","
                + "\"serverUrl\":\"" + e10.url() + "\",\"enable\":\"1\",\"rootdir\":\"" + tmp.resolve("E10").toString().replace("\\", "/") + "\"}]");
    }

    @AfterEach
    void stopE10() {
        e10.close();
    }

    static Map<String, Object> call(String action, String... params) throws Exception {
        JSONObject request = new JSONObject();
        request.put("pluginId", AESCoder.encrypt("e-monitor-robot-e10", E10Rig.salt()));
        request.put("action", AESCoder.encrypt(action, E10Rig.salt()));
        request.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        for (int i = 0; i < params.length; i += 2) {
            request.put(params[i], params[i + 1] == null ? null : AESCoder.encrypt(params[i + 1], E10Rig.salt()));
        }
        return CONTROLLER.execute(request);
    }

    static int status(Map<String, Object> result) {
        return (Integer) result.get("status");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void e3LifecycleAnswersAccessAndStatusAndRefusesAStartWithoutInstallDir() throws Exception {
        e10.on("/", "ok");
        assertEquals(1, status(call("ACCESS", "url", e10.url() + "/")));
        assertEquals(0, status(call("ACCESS", "url", "http://127.0.0.1:" + freePort() + "/")));
        Map<String, Object> st = call("STATUS", "installPath", tmp.toString());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) st.get("data")).get("running"));
        assertEquals(0, status(call("START", "installPath", tmp.resolve("missing").toString())));
    }

    @Test
    void e3StartStatusStopFollowTheServiceProcess() throws Exception {
        File install = tmp.resolve("E10").toFile();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        E10Rig.write(new File(install, "Sleeper.java"), "public class Sleeper { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        E10Rig.write(new File(install, "bin/startup.sh"), "nohup " + java + " " + install.getAbsolutePath() + "/Sleeper.java > /dev/null 2>&1 &\n");
        assertEquals(1, status(call("START", "installPath", install.getPath())));
        try {
            Map<?, ?> data = null;
            for (int i = 0; i < 100; i++) {
                data = (Map<?, ?>) call("STATUS", "installPath", install.getPath()).get("data");
                if (Boolean.TRUE.equals(data.get("running"))) {
                    break;
                }
                Thread.sleep(100);
            }
            assertEquals(Boolean.TRUE, data.get("running"));
            assertEquals(1, status(call("GETSTARTTIME", "installPath", install.getPath())));
        } finally {
            assertEquals(1, status(call("STOP", "installPath", install.getPath())));
        }
        Map<?, ?> after = null;
        for (int i = 0; i < 50; i++) {
            after = (Map<?, ?>) call("STATUS", "installPath", install.getPath()).get("data");
            if (Boolean.FALSE.equals(after.get("running"))) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(Boolean.FALSE, after.get("running"));
    }

    @Test
    void e4MetricsComeFromEachE10ServiceAndNginxStubStatusIsParsed() throws Exception {
        e10.on("/remote/emonitor/druid/datasource", "{\"code\":200,\"data\":[{\"name\":\"ds\",\"activeCount\":3}]}");
        Map<String, Object> pool = call("POOL");
        assertEquals(1, status(pool));
        assertEquals(3, ((List<Map<String, Object>>) ((Map<?, ?>) pool.get("data")).get("s1")).get(0).get("activeCount"));
        e10.on("/nginx_status", "Active connections: 2 \nserver accepts handled requests\n 10 10 31 \nReading: 0 Writing: 1 Waiting: 1 \n");
        Map<String, Object> nginx = call("NGINXSTATUS", "url", e10.url() + "/nginx_status");
        Map<?, ?> data = (Map<?, ?>) nginx.get("data");
        assertEquals(2L, data.get("active"));
        assertEquals(31L, data.get("requests"));
        assertEquals(1L, data.get("waiting"));
    }

    @Test
    void e5LogsArePagedNewestFirstAndCollectedByTimeRange() throws Exception {
        File logs = tmp.resolve("logs").toFile();
        E10Rig.write(new File(logs, "weaver.log"), "2024-05-01 09:00:00 a\n2024-05-01 10:00:00 b\n2024-05-01 11:00:00 c\n");
        Map<String, Object> page = call("LOGS", "desc", "1", "start", "0", "end", "2", "type", "view",
                "logPath", logs.getPath(), "fileName", "weaver.log");
        assertEquals(List.of("2024-05-01 11:00:00 c", "2024-05-01 10:00:00 b"), ((Map<?, ?>) page.get("data")).get("lines"));

        Map<String, Object> collect = call("COLLECT", "logPath", logs.getPath(), "start", "2000-01-01 00:00:00", "end", "2100-01-01 00:00:00");
        assertEquals(1, status(collect));
        try (ZipFile zip = new ZipFile((String) collect.get("data"))) {
            assertNotNull(zip.getEntry("logs/weaver.log"));
        }
        for (int i = 0; i < 2; i++) { // a file collected before is packed again by the next collect
            Map<String, Object> again = call("COLLECT", "logPath", new File(logs, "weaver.log").getPath(), "start", "2000-01-01 00:00:00", "end", "2100-01-01 00:00:00");
            try (ZipFile zip = new ZipFile((String) again.get("data"))) {
                assertEquals(1, zip.size());
            }
        }
        assertEquals("日志目录不存在:" + tmp.resolve("none"), call("COLLECT", "logPath", tmp.resolve("none").toString(),
                "start", "2000-01-01 00:00:00", "end", "2100-01-01 00:00:00").get("msg"));
    }

    @Test
    void e6UrlProtectionIsSentToEveryE10Service() throws Exception {
        e10.on("/remote/emonitor/urlProtect/save", "{\"code\":200,\"data\":true}");
        Map<String, Object> res = call("saveURLProtect", "url", "/api/slow", "count", "5");
        assertEquals(1, status(res));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) res.get("data")).get("s1"));
        JSONObject sent = JSON.parseObject(e10.lastBody.get("/remote/emonitor/urlProtect/save"));
        assertEquals("/api/slow", sent.getString("url"));
        assertEquals("5", sent.getString("count"));
    }

    @Test
    void e7InstallCheckRunsEachScriptAndMarksAMissingOne() throws Exception {
        File dir = new File(RuntimeUtil.getCmdPath(), "installCheck");
        E10Rig.write(new File(dir, "disk.sh"), "echo 'checking'\necho '{\"status\":\"true\",\"reason\":\"ok\"}'\n");
        Map<String, Object> res = call("DO_INSTALL_CHECK_SHELL", "shellNameJson", "[\"disk.sh\",\"nope.sh\"]");
        Map<?, ?> data = (Map<?, ?>) res.get("data");
        assertEquals("ok", ((Map<?, ?>) data.get("disk.sh")).get("reason"));
        assertEquals("false", ((Map<?, ?>) data.get("nope.sh")).get("status"));
        assertEquals(false, data.get("machineEnvCheck"));
    }

    @Test
    void e8NginxConfigDirIsPackedIntoTheMigrationFolder() throws Exception {
        File confd = tmp.resolve("nginx/conf.d").toFile();
        E10Rig.write(new File(confd, "weapp.conf"), "server { listen 80; }");
        Map<String, Object> res = call("packageNginxConfigDir", "migration_uuid", "u-e8", "nginxConfigDir", confd.getPath());
        assertEquals(1, status(res));
        String zipPath = (String) res.get("data");
        assertTrue(zipPath.contains(File.separator + "migration" + File.separator + "u-e8" + File.separator));
        try (ZipFile zip = new ZipFile(zipPath)) {
            assertNotNull(zip.getEntry("conf.d/weapp.conf"));
        }
        assertEquals(0, status(call("packageNginxConfigDir", "migration_uuid", "u-e8", "nginxConfigDir", tmp.resolve("none").toString())));
    }

    @Test
    void e9ZookeeperDataIsImportedWithItsMyidAndADeadZookeeperIsReported() throws Exception {
        File zk = tmp.resolve("zookeeper").toFile();
        E10Rig.write(new File(zk, "data/version-2/snapshot.1"), "old");
        E10Rig.write(tmp.resolve("zkbak/version-2/snapshot.9").toFile(), "new");
        assertEquals(1, status(call("importZkData", "installPath", zk.getPath(), "myidStr", "2", "robotZkDataPath", tmp.resolve("zkbak").toString())));
        assertEquals("new", E10Rig.read(new File(zk, "data/version-2/snapshot.9")));
        assertFalse(new File(zk, "data/version-2/snapshot.1").exists());
        assertEquals("2", E10Rig.read(new File(zk, "data/myid")));
        assertEquals(0, status(call("testZookpeerBak", "ip", "127.0.0.1:" + freePort())));
    }

    @Test
    void e9RunningZookeeperAnswersItsServerState() throws Exception {
        boolean up;
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", 2181), 500);
            up = true;
        } catch (Exception e) {
            up = false;
        }
        org.junit.jupiter.api.Assumptions.assumeTrue(up, "zookeeper is not running on 127.0.0.1:2181");
        Map<String, Object> res = call("testZookpeerBak", "ip", "127.0.0.1:2181");
        assertEquals(1, status(res));
        assertTrue(((String) res.get("data")).contains("Mode:"));
    }

    @Test
    void e9MongoDumpGoesIntoTheMigrationZip() throws Exception {
        File mongodump = new File("stubs/mongodb/mongodump").getAbsoluteFile();
        org.junit.jupiter.api.Assumptions.assumeTrue(mongodump.isFile(), "mongodump stand-in not found");
        File out = tmp.resolve("dump").toFile();
        Map<String, Object> res = call("mongoDataBak", "migration_uuid", "u-e9", "ip", "127.0.0.1",
                "shellPower", "bash " + mongodump + " --host 127.0.0.1 -o " + out);
        assertEquals(1, status(res));
        try (ZipFile zip = new ZipFile((String) res.get("data"))) {
            assertNotNull(zip.getEntry("admin/system.version.bson"));
        }
        assertEquals(0, status(call("mongoDataBak", "migration_uuid", "u-e9", "ip", "127.0.0.1",
                "shellPower", "true -o " + tmp.resolve("empty"))));
    }

    @Test
    void e10CatalinaRemoteConfigIsRewrittenWithTheInvertedStatus() throws Exception {
        File catalina = tmp.resolve("catalina.sh").toFile();
        E10Rig.write(catalina, "JAVA_OPTS=\"-Dweaver.framework.remote.address=http://10.1.1.1:80 -Ddubbo.protocol.port=20880\"\n");
        // 0 means done here; the monitor reads 1 as failure
        assertEquals(0, status(call("fixCatalinaShRemoteConfig", "catalinaFilePath", catalina.getPath(), "url", "http://127.0.0.1:80")));
        assertEquals(1, status(call("MIGRATION_RPC_PORT", "catalina_path", catalina.getPath(), "port", "20990")));
        assertEquals("JAVA_OPTS=\"-Dweaver.framework.remote.address=http://127.0.0.1:80 -Ddubbo.protocol.port=20990\"\n", E10Rig.read(catalina));
    }

    @Test
    void e11ServerMovesToTheNewPathAndItsConfigFollows() throws Exception {
        File server = tmp.resolve("old/E10").toFile();
        E10Rig.write(new File(server, "bin/catalina.sh"), "CATALINA_HOME=" + server.getAbsolutePath() + "\n");
        Map<String, Object> res = call("changeInstallPathOneMachine", "serverDir", server.getPath(), "movePath", tmp.resolve("new").toString(), "fileName", "E10");
        assertEquals(1, status(res));
        File moved = tmp.resolve("new/E10").toFile();
        assertEquals("CATALINA_HOME=" + moved.getAbsolutePath() + "\n", E10Rig.read(new File(moved, "bin/catalina.sh")));
        assertFalse(server.exists());
    }

    @Test
    void e12ConfigCenterAndCatalinaIpsAreChangedPerMapping() throws Exception {
        File install = tmp.resolve("E10").toFile();
        File cc = new File(install, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-db.properties");
        E10Rig.write(cc, "url=jdbc:mysql://192.168.0.5:3306/e10\n");
        E10Rig.write(new File(install, "bin/catalina.sh"), "-Dhost=192.168.0.5\n");
        assertEquals(1, status(call("changeServerIPRobot", "installPath", install.getPath(), "serverName", "E10", "ip", "127.0.0.1",
                "changeIpMap", "192.168.0.5:192.168.0.9")));
        assertEquals("url=jdbc:mysql://192.168.0.9:3306/e10\n", E10Rig.read(cc));
        assertEquals("-Dhost=192.168.0.9\n", E10Rig.read(new File(install, "bin/catalina.sh")));
        // a service without its config-center folder fails
        assertEquals(0, status(call("changeServerIPRobot", "installPath", tmp.resolve("none").toString(), "serverName", "E10", "ip", "127.0.0.1",
                "changeIpMap", "192.168.0.5:192.168.0.9")));
    }

    @Test
    void e13HttpsPortChangeIsBackedUpAndRolledBack() throws Exception {
        File nginx = tmp.resolve("nginx").toFile();
        String original = "server {\n  listen 80;\n  listen 443 ssl;\n  ssl_certificate ssl_file/old.crt;\n}\n";
        E10Rig.write(new File(nginx, "conf.d/weapp.conf"), original);
        assertEquals(1, status(call("httpsConfigServer", "installPath", nginx.getPath(), "bakFilePath", nginx + "/ssl_file", "port", "8443", "currentTime", "t1")));
        String changed = E10Rig.read(new File(nginx, "conf.d/weapp.conf"));
        assertTrue(changed.contains("listen 8443 ssl;"));
        assertTrue(changed.contains("ssl_certificate " + nginx + "/ssl_file/old.crt;"));
        assertEquals(1, status(call("httpsConfigFaildRookBak", "installPath", nginx.getPath(), "currentTime", "t1")));
        assertEquals(original, E10Rig.read(new File(nginx, "conf.d/weapp.conf")));
        assertEquals(0, status(call("httpsConfigFaildRookBak", "installPath", nginx.getPath(), "currentTime", "t2")));
    }

    @Test
    void e14TomcatVersionIsReadAndJarsAreReplacedWithABackup() throws Exception {
        File tomcat = tmp.resolve("E10").toFile();
        E10Rig.write(new File(tomcat, "bin/catalina.sh"), "#!/bin/sh\n");
        E10Rig.write(new File(tomcat, "bin/version.sh"), "echo 'Server version: Apache Tomcat/9.0.80'\necho 'Server number:  9.0.80.0'\n");
        Map<String, Object> res = call("parseInstallPathFroTomcat", "catalinaPath", tomcat + "/bin/catalina.sh", "versionSh", tomcat + "/bin/version.sh");
        assertEquals(1, status(res));
        assertEquals("9.0.80.0", res.get("data"));

        E10Rig.write(new File(tomcat, "lib/catalina-9.0.80.jar"), "old");
        E10Rig.write(new File(tomcat, "lib/e10-own.jar"), "mine");
        E10Rig.write(new File(RuntimeUtil.getAppPath(), "upgrade/tomcat/lib/catalina-9.0.98.jar"), "new");
        assertEquals(1, status(call("tomcatUpgradeStart", "installPath", tomcat.getPath(), "dataStr", "20240501")));
        assertEquals("new", E10Rig.read(new File(tomcat, "lib/catalina-9.0.98.jar")));
        assertFalse(new File(tomcat, "lib/catalina-9.0.80.jar").exists());
        assertTrue(new File(tomcat, "bak_tomcat_20240501/lib/catalina-9.0.80.jar").exists());
        assertEquals("mine", E10Rig.read(new File(tomcat, "lib/e10-own.jar")));
    }

    @Test
    void e15ConfigMd5sAreListedAndAWatchedChangeIsRecorded() throws Exception {
        File install = tmp.resolve("E10").toFile();
        E10Rig.write(new File(install, "conf/server.xml"), "<Server/>");
        E10Rig.write(new File(install, "lib/a.jar"), "jar");
        Map<String, Object> md5 = call("getFileMonitorMd5", "installPath", install.getPath());
        List<?> details = (List<?>) md5.get("data");
        assertEquals(1, details.size());
        JSONObject detail = (JSONObject) JSON.toJSON(details.get(0));
        assertEquals(new File(install, "conf/server.xml").getAbsolutePath(), detail.getString("filePath"));
        assertEquals(cn.hutool.crypto.SecureUtil.md5("<Server/>"), detail.getString("md5"));

        assertEquals(1, status(call("startJNotifyWatch", "installPaths", install.getPath())));
        try {
            File changed = new File(install, "conf/new.properties");
            E10Rig.write(changed, "a=1");
            boolean seen = false;
            for (int i = 0; i < 100 && !seen; i++) {
                Thread.sleep(100);
                File log = JNotifyService.changeLog();
                seen = log.isFile() && E10Rig.read(log).contains(changed.getPath());
            }
            assertTrue(seen);
        } finally {
            assertEquals(1, status(call("stopJNotifyWatch")));
        }
    }

    @Test
    void e16LicenceAnswersComeFromE10AndARefusalStaysARefusal() throws Exception {
        // the licence stand-in always refuses
        e10.on("/remote/emonitor/license/check", "{\"code\":403,\"msg\":\"licence refused\"}");
        e10.on("/remote/emonitor/license/reloadChange", "{\"code\":403,\"msg\":\"licence refused\"}");
        Map<String, Object> check = call("getLicenseCheck", "url", e10.url());
        assertEquals(403, ((Map<?, ?>) check.get("data")).get("code"));
        assertEquals(0, status(call("reloadLicenseChange", "url", e10.url())));

        File lic = tmp.resolve("license/ecology.license").toFile();
        E10Rig.write(lic, "v1");
        assertEquals(1, status(call("bakupLicenseFile", "absLicensePath", lic.getPath())));
        E10Rig.write(lic, "v2");
        assertEquals(1, status(call("cancleReloadLicense", "absLicensePath", lic.getPath())));
        assertEquals("v1", E10Rig.read(lic));
        assertEquals(0, status(call("cancleReloadLicense", "absLicensePath", tmp.resolve("none.license").toString())));
    }

    @Test
    void e17FrontModulesAreListed() throws Exception {
        File build = tmp.resolve("build").toFile();
        new File(build, "hrm").mkdirs();
        new File(build, "crm").mkdirs();
        E10Rig.write(new File(build, "index.html"), "<html/>");
        Map<String, Object> res = call("triggerEleDirList", "buildPath", build.getPath());
        List<Map<String, Object>> list = (List<Map<String, Object>>) res.get("data");
        assertEquals(List.of("crm", "hrm"), list.stream().map(m -> m.get("module")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void e18SharedSecondevFilesAreComparedWithTheService() throws Exception {
        File share = tmp.resolve("share").toFile();
        File install = tmp.resolve("E10").toFile();
        E10Rig.write(new File(share, "WEB-INF/lib/a.jar"), "v2");
        E10Rig.write(new File(share, "WEB-INF/lib/b.jar"), "b");
        E10Rig.write(new File(share, "readme.txt"), "x");
        E10Rig.write(new File(install, "WEB-INF/lib/a.jar"), "v1");
        Map<String, Object> res = call("serviceCompare", "rootPath", share.getPath(), "installPath", install.getPath(),
                "serverName", "E10", "suffixList", ".jar");
        Map<?, ?> data = (Map<?, ?>) res.get("data");
        assertEquals(List.of("WEB-INF/lib/b.jar"), data.get("missing"));
        assertEquals(List.of("WEB-INF/lib/a.jar"), data.get("different"));
        assertEquals(2, data.get("total"));
    }

    @Test
    void e19DatabaseConnectionIsCheckedWithTheGivenDriver() throws Exception {
        JSONObject ok = new JSONObject();
        ok.put("action", AESCoder.encrypt("getConnection", E10Rig.salt()));
        ok.put("driver", "org.h2.Driver");
        ok.put("url", "jdbc:h2:mem:e19");
        ok.put("username", "sa");
        ok.put("password", "");
        Map<String, Object> res = CONTROLLER.execute(ok);
        assertEquals(Boolean.TRUE, ((ControllerE10.CheckDbResult) res.get("data")).getSuccess());
        ok.put("driver", "no.such.Driver");
        ControllerE10.CheckDbResult bad = (ControllerE10.CheckDbResult) CONTROLLER.execute(ok).get("data");
        assertEquals(Boolean.FALSE, bad.getSuccess());
        assertTrue(bad.getMsg().contains("no.such.Driver"));
    }

    @Test
    void e20ConfigCenterReplaceWaitsForItsBundleThenReplacesTheTarget() throws Exception {
        String taskId = "task-e20-" + System.nanoTime();
        File target = tmp.resolve("E10/webapps/ROOT/WEB-INF/classes/weaver/config/config-center").toFile();
        E10Rig.write(new File(target, "weaver-db.properties"), "url=old\n");
        String targets = "[{\"sourceKey\":\"E10\",\"serverName\":\"E10\",\"instanceId\":\"s1\",\"targetPath\":\""
                + target.getPath().replace("\\", "/") + "\"}]";
        Map<String, Object> waiting = call("prepareStandaloneConfigCenterReplace", "taskId", taskId, "targets", targets);
        assertEquals("WAITING_UPLOAD", ((Map<?, ?>) waiting.get("data")).get("status"));

        File bundle = new File(RuntimeUtil.getAppPath(), "config-center-replace/" + taskId + "/config-center-bundle.zip");
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(bundle))) {
            zos.putNextEntry(new java.util.zip.ZipEntry("E10/config-center/weaver-db.properties"));
            zos.write("url=new\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        Map<String, Object> prepared = call("prepareStandaloneConfigCenterReplace", "taskId", taskId, "targets", targets);
        assertEquals(1, status(prepared), String.valueOf(prepared.get("msg")));
        assertEquals("PREPARED", ((Map<?, ?>) prepared.get("data")).get("status"));
        Map<String, Object> committed = call("commitStandaloneConfigCenterReplace", "taskId", taskId);
        assertEquals(1, status(committed), String.valueOf(committed.get("msg")));
        assertEquals("url=new\n", E10Rig.read(new File(target, "weaver-db.properties")));
        assertEquals("SUCCESS", ((Map<?, ?>) call("queryStandaloneConfigCenterReplace", "taskId", taskId).get("data")).get("status"));
    }

    @Test
    void e11MicroServiceMigrationReplacesTheNacosAddressAgainAfterAStandaloneOne() throws Exception {
        E10Rig.write(tmp.resolve("pack/svc/conf/app.properties").toFile(), "nacos=nacos-old:8848\n");
        File zip = cn.hutool.core.util.ZipUtil.zip(tmp.resolve("pack").toString(), tmp.resolve("svc.zip").toString());
        for (String standAlone : new String[] {"true", "false"}) {
            assertEquals(1, status(call("migrationE10MicroServer", "installPath", tmp.resolve(standAlone).toString(), "sourceFileName", zip.getPath(),
                    "serverDirName", "svc", "lastIp", "old-host", "ip", "127.0.0.1", "lastNginxUrl", "nginx-old", "nowNginxUrl", "nginx-new",
                    "standAlone", standAlone, "lastInstallPath", "/old", "lastNacosUrl", "nacos-old:8848", "nowNacosUrl", "nacos-new:8848",
                    "lastPort", "80", "nowPort", "80", "jdkPath", "jdk", "sourceNameSpace", "ns", "newNameSpace", "ns")));
        }
        assertEquals("nacos=nacos-old:8848\n", E10Rig.read(tmp.resolve("true/svc/conf/app.properties").toFile()));
        assertEquals("nacos=nacos-new:8848\n", E10Rig.read(tmp.resolve("false/svc/conf/app.properties").toFile()));
    }

    @Test
    void e21NfsDirectoryCheckAndSymlink() throws Exception {
        File attach = tmp.resolve("attach").toFile();
        new File(attach, "all_teams").mkdirs();
        new File(attach, "static").mkdirs();
        assertEquals(1, status(call("diskShareNfsCheckDir", "attachPath", attach.getPath())));
        assertEquals(0, status(call("diskShareNfsCheckDir", "attachPath", new File(attach, "static").getPath())));
        File link = tmp.resolve("project/filesystem").toFile();
        assertEquals(1, status(call("diskShareNfsCreateSymlink", "attachPath", attach.getPath(), "localRootPath", link.getPath())));
        assertTrue(Files.isSymbolicLink(link.toPath()));

        // the NFS server's exports file comes from the settings: written once however often the action runs
        File exports = tmp.resolve("exports").toFile();
        UtilProperties.getInstance().setProperty("weaver.monitor.robot.nfs.exports", exports.getPath());
        // the share goes to the cluster's servers alone
        assertEquals(1, status(call("diskShareNfsConfigServer", "attachPath", attach.getPath(), "clientIps", "10.0.0.1,10.0.0.2")));
        assertEquals(1, status(call("diskShareNfsConfigServer", "attachPath", attach.getPath(), "clientIps", "10.0.0.1,10.0.0.2")));
        assertEquals(attach.getPath() + " 10.0.0.1(rw,sync,no_root_squash) 10.0.0.2(rw,sync,no_root_squash)\n", E10Rig.read(exports));
    }

    @Test
    void e21NfsExportsTakesAPathBesideALongerOneThatBeginsWithIt() throws Exception {
        File attach = tmp.resolve("share").toFile();
        File exports = tmp.resolve("exports").toFile();
        E10Rig.write(exports, attach.getPath() + "2 *(rw,sync,no_root_squash)\n");
        UtilProperties.getInstance().setProperty("weaver.monitor.robot.nfs.exports", exports.getPath());
        assertEquals(1, status(call("diskShareNfsConfigServer", "attachPath", attach.getPath(), "clientIps", "10.0.0.1")));
        assertEquals(attach.getPath() + "2 *(rw,sync,no_root_squash)\n" + attach.getPath() + " 10.0.0.1(rw,sync,no_root_squash)\n",
                E10Rig.read(exports));
    }

    @Test
    void e22GatewayNodeCopyTakesAndWritesItsUnitInTheSettingsFolder() throws Exception {
        File units = tmp.resolve("systemd").toFile();
        UtilProperties.getInstance().setProperty("weaver.monitor.robot.systemdUnitPath", units.getPath());
        File gateway = tmp.resolve("src/weaver-gateway").toFile();
        E10Rig.write(new File(gateway, "start.sh"), "run " + gateway + " 8800\n");
        E10Rig.write(new File(gateway, "stop.sh"), "stop 8800\n");
        E10Rig.write(new File(units, "weaver-gateway_8800.service"), "ExecStart=" + gateway + "/start.sh 8800\n");
        Map<String, Object> packed = call("nodeCopyMethod", "installPath", gateway.getPath(), "serverName", "weaver-gateway",
                "nodeCopyFileDir", "e22", "serverPort", "8800");
        assertEquals(1, status(packed));
        Map<String, Object> copied = call("robotCopyNodeHandle", "installPath", tmp.resolve("node").toString(), "zipFileName",
                (String) packed.get("data"), "serverPort", "8801", "javaPath", "/jdk", "serverName", "weaver-gateway",
                "soucePort", "8800", "sourceInstallPath", gateway.getPath(), "sourceIp", "127.0.0.9");
        assertEquals(1, status(copied), String.valueOf(copied));
        assertEquals("ExecStart=" + tmp.resolve("node/weaver-gateway") + "/start.sh 8801\n", E10Rig.read(new File(units, "weaver-gateway_8801.service")),
                "the unit starts the copy's folder");
    }

    @Test
    void j4ConfigListenerIsKeptRunningOnAas() throws Exception {
        new File(tmp.resolve("E10").toFile(), "conf").mkdirs();
        UtilProperties.getInstance().setProperty("aasVersion", "10");
        try {
            new JobServerConfigListening().execute(null);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorFactory.getFixedThreadPool("ServerConfigListener", 1);
            for (int i = 0; i < 50 && pool.getActiveCount() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, pool.getActiveCount());
            // a second run does not start another listener
            new JobServerConfigListening().execute(null);
            Thread.sleep(200);
            assertEquals(1, pool.getActiveCount());
            assertEquals(0, pool.getQueue().size());
        } finally {
            UtilProperties.getInstance().setProperty("aasVersion", "");
        }
    }

    @Test
    void j3DruidJobPollsEachE10ServiceForItsPool() throws Exception {
        e10.on("/remote/emonitor/druid/datasource", "{\"code\":200,\"data\":[{\"name\":\"ds\"}]}");
        new JobCollectE10DruidDbPool().execute(null);
        for (int i = 0; i < 50 && !e10.lastBody.containsKey("/remote/emonitor/druid/datasource"); i++) {
            Thread.sleep(100);
        }
        assertTrue(e10.lastBody.containsKey("/remote/emonitor/druid/datasource"));
    }
}
