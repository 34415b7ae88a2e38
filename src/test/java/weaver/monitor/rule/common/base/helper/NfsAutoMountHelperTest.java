package weaver.monitor.rule.common.base.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.CommonTestRig;

class NfsAutoMountHelperTest {

    /**
     * tools_testAutoMount on the master: nothing mounted, no fstab entry, so the entry is appended
     * and mounted; with no NFS server the mount fails and the fstab (from the setting) is restored
     */
    @Test
    void failedMountRestoresFstab() throws Exception {
        CommonTestRig.start();
        Path dir = Files.createTempDirectory("h6-nfs");
        Path fstab = dir.resolve("fstab");
        String original = "# test fstab\nUUID=abcd / ext4 defaults 0 1\n";
        Files.write(fstab, original.getBytes(StandardCharsets.UTF_8));
        Path mnt = Files.createDirectories(dir.resolve("mnt"));
        SystemSetting.setProperty("nfsFstabPath", fstab.toString());
        try {
            NfsAutoMountHelper.AutoMountResult result = NfsAutoMountHelper.autoMount("127.0.0.1", "/h6-no-such-share", "127.0.0.1", mnt.toString());

            assertFalse(result.isSuccess());
            assertEquals(NfsAutoMountHelper.ERR_MOUNT_FAILED, result.getErrorCode());
            assertEquals(original, new String(Files.readAllBytes(fstab), StandardCharsets.UTF_8));
        } finally {
            SystemSetting.setProperty("nfsFstabPath", null);
        }
    }

    /** an fstab entry counts only for the same NFS host and mount point (trailing slash ignored, comments skipped) */
    @Test
    void fstabEntryMatching() {
        String fstab = "#10.0.0.1:/share /mnt/a nfs defaults 0 0\n"
                + "host-a:/share /mnt/a/ nfs4 defaults 0 0\n"
                + "host-b:/share /mnt/b ext4 defaults 0 0\n";
        assertEquals("host-a:/share /mnt/a/ nfs4 defaults 0 0", NfsCheckHelper.findFstabEntry(fstab, "/mnt/a", "host-a"));
        assertNull(NfsCheckHelper.findFstabEntry(fstab, "/mnt/a", "host-c"));
        assertNull(NfsCheckHelper.findFstabEntry(fstab, "/mnt/b", "host-b"));
    }

    /** findmnt output: nfs mount, other file system, and no answer */
    @Test
    void mountStatusFromFindmnt() {
        assertEquals(1, NfsCheckHelper.parseNfsStatus("nfs4 host:/share\nMONITOR_EXIT_CODE=0", new NfsCheckHelper.CheckMountResult()));
        assertEquals(0, NfsCheckHelper.parseNfsStatus("ext4 /dev/sda1\nMONITOR_EXIT_CODE=0", new NfsCheckHelper.CheckMountResult()));
        assertEquals(0, NfsCheckHelper.parseNfsStatus("MONITOR_EXIT_CODE=1", new NfsCheckHelper.CheckMountResult()));
        assertEquals(-1, NfsCheckHelper.parseNfsStatus("", new NfsCheckHelper.CheckMountResult()));
    }

    /** findmnt missing on the machine: the check failed, the path is not reported as unmounted */
    @Test
    void mountStatusWhenFindmntIsMissing() {
        assertEquals(-1, NfsCheckHelper.parseNfsStatus("sh: 1: findmnt: not found\nMONITOR_EXIT_CODE=127", new NfsCheckHelper.CheckMountResult()));
    }
}
