package weaver.monitor.dbmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Security.verify's rule: the current user must own the monitor folder (or be root).
 */
class SecurityTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        System.clearProperty("weaver.monitor.home");
    }

    @Test
    void onlyTheOwnerOrRootPasses() throws Exception {
        System.setProperty("weaver.monitor.home", dir.toString());
        Config config = Config.getInstance();
        String owner = Files.getOwner(dir).getName();

        assertEquals(List.of(), Security.check(config, owner));
        assertEquals(List.of(), Security.check(config, "root"));
        List<String> problems = Security.check(config, "not-the-owner");
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).contains(owner), problems.get(0));
    }
}
