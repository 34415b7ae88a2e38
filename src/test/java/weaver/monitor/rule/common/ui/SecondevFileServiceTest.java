package weaver.monitor.rule.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.services.secondev.SecondevFileService;

/**
 * S6: the secondev file registry keeps one checksum per install path and tells when a sync is due.
 */
class SecondevFileServiceTest {
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void setUp() throws Exception {
        jdbc = UiTestRig.start();
    }

    @Test
    void checksumIsStoredUpdatedAndCompared() {
        String path = "/opt/secondev/" + System.nanoTime() + ".jar";
        assertTrue(SecondevFileService.checkSyncFlag(path, "abc"), "no row yet");
        SecondevFileService.addFileInfo("a.jar", path, "abc", "2026-12-17 04:00:00");
        assertFalse(SecondevFileService.checkSyncFlag(path, "abc"));
        SecondevFileService.addFileInfo("a.jar", path, "def", "2026-12-17 04:01:00");
        assertEquals("def", SecondevFileService.getMd5sumByName(path));
        assertEquals(1, jdbc.queryForObject("select count(1) from secondev_file_info where install_path = ?", Integer.class, path));
        SecondevFileService.addFileLog("a.jar", path, "weaver-secondev-service", "127.0.0.1", "def", "upgrade", "2026-12-17 04:01:00");
        assertEquals(1, jdbc.queryForObject("select count(1) from secondev_file_log where install_path = ?", Integer.class, path));
    }
}
