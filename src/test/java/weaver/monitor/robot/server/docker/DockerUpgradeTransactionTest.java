package weaver.monitor.robot.server.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine swap on a staging folder: systemctl and docker are the stand-ins in stubs/docker,
 * the installed engine is a folder of fake binaries made for the try.
 */
class DockerUpgradeTransactionTest {

    private static final File STUBS = new File("stubs/docker").getAbsoluteFile();

    @TempDir
    Path tmp;

    private File home;
    private File bin;
    private File staging;
    private StubRunner runner;

    /** Routes systemctl and the engine's own docker/dockerd to the stand-ins, with their state folder. */
    class StubRunner extends DockerEngineUpgradeService.DockerEngineUpgradeRunner {
        @Override
        String resolveFixedExecutable(String... candidates) {
            if (candidates[0].endsWith("/systemctl")) {
                return new File(STUBS, "systemctl").getPath();
            }
            return super.resolveFixedExecutable(candidates);
        }

        @Override
        public CommandResult runFixedCommand(List<String> command, boolean useSudo, long timeoutSeconds) {
            List<String> actual = new ArrayList<>(command);
            if (actual.get(0).startsWith(bin.getPath() + File.separator)) {
                actual.set(0, new File(STUBS, "docker").getPath());
            }
            try {
                ProcessBuilder builder = new ProcessBuilder(actual).redirectErrorStream(true);
                builder.environment().put("STUB_DOCKER_HOME", home.getAbsolutePath());
                Process process = builder.start();
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                }
                return new CommandResult(process.waitFor(), false, lines, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeEach
    void engine() throws Exception {
        home = tmp.resolve("engine").toFile();
        bin = new File(home, "bin");
        DockerTestPackages.writeBinaries(bin, "26.1.0");
        staging = tmp.resolve("staging").toFile();
        runner = new StubRunner();
        runner.runFixedCommand(List.of(runner.resolveFixedExecutable("/usr/bin/systemctl"), "start", "weaver-docker.service"), false, 10);
        assertEquals("26.1.0", runningVersion());
    }

    private Map<String, Object> readyHost() {
        Map<String, Object> host = new LinkedHashMap<>();
        host.put("status", "READY");
        host.put("version", "26.1.0");
        host.put("arch", "x86_64");
        host.put("binaryDirectory", bin.getAbsolutePath());
        host.put("selinuxEnforcing", false);
        return host;
    }

    private DockerUpgradeTransaction transaction(Map<String, Object> host) {
        DockerUpgradeTransaction transaction = new DockerUpgradeTransaction(runner, () -> host);
        transaction.verifyAttempts = 2;
        transaction.verifyIntervalMillis = 10;
        return transaction;
    }

    private String runningVersion() throws Exception {
        File file = new File(home, "running-version");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private String installedMarker() throws Exception {
        return new String(Files.readAllBytes(new File(bin, "dockerd").toPath()), StandardCharsets.US_ASCII);
    }

    private String state(File task) throws Exception {
        Properties properties = new Properties();
        try (java.io.InputStream in = Files.newInputStream(new File(task, "transaction.properties").toPath())) {
            properties.load(in);
        }
        return properties.getProperty("state");
    }

    @Test
    void swapCommitsWhenTheNewEngineAnswersWithTheTargetVersion() throws Exception {
        File task = new File(staging, "task1");
        File pkg = DockerTestPackages.build(tmp.toFile(), task, "27.1.1", "27.1.1");
        List<String> stages = new ArrayList<>();
        DockerUpgradeTransaction.Result result = transaction(readyHost()).execute(staging, task, pkg,
                DockerTestPackages.sha256(pkg), "27.1.1", "x86_64", (stage, msg) -> stages.add(stage));

        assertTrue(result.isCommitted(), String.valueOf(result.toMap("27.1.1", "task1")));
        assertEquals("26.1.0", result.toMap("27.1.1", "task1").get("beforeVersion"));
        assertEquals("27.1.1", runningVersion());
        assertTrue(installedMarker().contains("STUB_VERSION=27.1.1"));
        assertTrue(new String(Files.readAllBytes(new File(task, "backup/dockerd").toPath()), StandardCharsets.US_ASCII)
                .contains("STUB_VERSION=26.1.0"));
        assertTrue(new File(bin, "runc").canExecute());
        assertEquals("COMMITTED", state(task));
        assertEquals(List.of("PRECHECK", "VERIFY", "BACKUP", "STOP", "INSTALL", "START", "CHECK", "DONE"), stages);
    }

    @Test
    void failedStartRollsBackToTheBackedUpEngine() throws Exception {
        File task = new File(staging, "task2");
        File pkg = DockerTestPackages.build(tmp.toFile(), task, "27.1.1", "FAIL");
        DockerUpgradeTransaction.Result result = transaction(readyHost()).execute(staging, task, pkg,
                DockerTestPackages.sha256(pkg), "27.1.1", "x86_64", null);

        Map<String, Object> map = result.toMap("27.1.1", "task2");
        assertFalse(result.isCommitted());
        assertEquals("ROLLED_BACK", map.get("status"), String.valueOf(map));
        assertEquals(true, map.get("rollbackAttempted"));
        assertEquals(true, map.get("rollbackSucceeded"));
        assertEquals("26.1.0", runningVersion());
        assertTrue(installedMarker().contains("STUB_VERSION=26.1.0"));
        assertEquals("ROLLED_BACK", state(task));
    }

    @Test
    void wrongEngineVersionAfterStartAlsoRollsBack() throws Exception {
        File task = new File(staging, "task3");
        // the package is named 27.1.1 but its engine reports 27.0.0
        File pkg = DockerTestPackages.build(tmp.toFile(), task, "27.1.1", "27.0.0");
        Map<String, Object> map = transaction(readyHost()).execute(staging, task, pkg,
                DockerTestPackages.sha256(pkg), "27.1.1", "x86_64", null).toMap("27.1.1", "task3");
        assertEquals("ROLLED_BACK", map.get("status"), String.valueOf(map));
        assertEquals("26.1.0", runningVersion());
    }

    @Test
    void refusalsLeaveTheEngineUntouched() throws Exception {
        File task = new File(staging, "task4");
        File pkg = DockerTestPackages.build(tmp.toFile(), task, "27.1.1", "27.1.1");
        String sha = DockerTestPackages.sha256(pkg);

        Map<String, Object> notReady = readyHost();
        notReady.put("status", "RUNNING_IN_CONTAINER");
        assertEquals("PRECHECK_FAILED", transaction(notReady).execute(staging, task, pkg, sha, "27.1.1", "x86_64", null)
                .toMap("27.1.1", "task4").get("status"));
        // the task already holds a transaction file: it never runs twice
        assertEquals("PRECHECK_FAILED", transaction(readyHost()).execute(staging, task, pkg, sha, "27.1.1", "x86_64", null)
                .toMap("27.1.1", "task4").get("status"));

        File task5 = new File(staging, "task5");
        File pkg5 = DockerTestPackages.build(tmp.toFile(), task5, "27.1.1", "27.1.1");
        Map<String, Object> badSha = transaction(readyHost()).execute(staging, task5, pkg5, "0".repeat(64), "27.1.1", "x86_64", null)
                .toMap("27.1.1", "task5");
        assertEquals("PRECHECK_FAILED", badSha.get("status"));
        assertEquals(false, badSha.get("rollbackAttempted"));

        assertTrue(installedMarker().contains("STUB_VERSION=26.1.0"));
        assertEquals("26.1.0", runningVersion());
    }
}
