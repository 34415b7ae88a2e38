package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.robot.server.docker.DockerTestPackages;

/**
 * M1 for Docker: a dual-architecture update_docker_&lt;v&gt;.tar.gz uploaded through the running monitor
 * is validated and registered, and released again.
 */
class DockerUpgraderTest {

    @BeforeAll
    static void setUp() throws Exception {
        UiTestRig.start();
    }

    private static void tar(File dir, File out, String... entries) throws Exception {
        String[] cmd = new String[6 + entries.length];
        System.arraycopy(new String[]{"tar", "--format=gnu", "--owner=0", "--group=0", "-czf", out.getAbsolutePath()}, 0, cmd, 0, 6);
        System.arraycopy(entries, 0, cmd, 6, entries.length);
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static byte[] bundle(String version) throws Exception {
        File work = Files.createTempDirectory(UiTestRig.home(), "dockerpkg").toFile();
        File update = new File(work, "update_docker");
        DockerTestPackages.build(work, update, version, "v" + version);
        File arm = new File(work, "arm");
        DockerTestPackages.writeBinaries(new File(arm, "docker"), "arm" + version);
        for (File f : new File(arm, "docker").listFiles()) {
            byte[] b = Files.readAllBytes(f.toPath());
            b[18] = (byte) 183;
            Files.write(f.toPath(), b);
        }
        tar(arm, new File(update, "docker-" + version + "-aarch64.tgz"), "docker");
        Files.write(new File(update, "update_docker.sh").toPath(), "#!/bin/sh\necho update\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(work, "update_docker_" + version + ".tar.gz");
        tar(work, out, "update_docker");
        return Files.readAllBytes(out.toPath());
    }

    @Test
    void uploadRegistersBothArchitecturesAndReleaseForgetsThePackage() throws Exception {
        JSONObject result = UiTestRig.upload("middleware", "handleFileUpload.json", Map.of("middlewareType", "docker"),
                "update_docker_24.0.7.tar.gz", bundle("24.0.7"));
        assertEquals(1, result.getIntValue("status"), result.toJSONString());
        JSONObject data = result.getJSONObject("data");
        assertEquals("24.0.7", data.getString("targetVersion"));
        assertTrue(data.getJSONArray("architectures").containsAll(Arrays.asList("x86_64", "aarch64")), data.toJSONString());
        assertFalse(data.containsKey("savedPath"));

        String packageId = data.getString("packageId");
        JSONObject release = UiTestRig.post("middleware", "releaseMiddlewareUpgradePackage.json",
                Map.of("middlewareType", "docker", "packageId", packageId));
        assertEquals(1, release.getIntValue("status"));
        JSONObject upgrade = UiTestRig.post("middleware", "upgradeMiddleware.json",
                Map.of("middlewareType", "docker", "packageId", packageId, "targetId", "page1"));
        assertEquals(500, upgrade.getIntValue("status"), "a released package can't be upgraded to");

        JSONObject wrongName = UiTestRig.upload("middleware", "handleFileUpload.json", Map.of("middlewareType", "docker"),
                "docker-24.0.7.tar.gz", new byte[]{1});
        assertEquals(500, wrongName.getIntValue("status"));
    }
}
