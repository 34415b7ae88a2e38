package weaver.monitor.robot.dellog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import weaver.monitor.robot.core.RobotTestSupport;
import weaver.monitor.robot.dellog.job.JobDelLog;

/**
 * JobDelLog 在机器人主目录上清理过期日志，保留新日志。
 */
class JobDelLogTest {

    private static String day(String pattern, int daysAgo) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    void oldLogsAreDeletedAndNewOnesKept() throws Exception {
        File home = RobotTestSupport.home().toFile();
        File threadOld = new File(home, "app/logs/monitor/thread/" + day("yyyy-MM-dd", 20));
        File threadNew = new File(home, "app/logs/monitor/thread/" + day("yyyy-MM-dd", 3));
        File robotOld = new File(home, "app/logs/monitor-robot." + day("yyyy-MM-dd", 16) + ".log");
        File robotNew = new File(home, "app/logs/monitor-robot." + day("yyyy-MM-dd", 14) + ".log");
        File otherOld = new File(home, "app/logs/other." + day("yyyy-MM-dd", 40) + ".log");
        File topOld = new File(home, "app/collect/monitor-robot-server/topCpuThread/" + day("yyyyMMdd", 8));
        File topNew = new File(home, "app/collect/monitor-robot-server/topCpuThread/" + day("yyyyMMdd", 6));
        for (File dir : new File[]{threadOld, threadNew, topOld, topNew}) {
            assertTrue(dir.mkdirs() || dir.isDirectory());
        }
        for (File file : new File[]{robotOld, robotNew, otherOld}) {
            assertTrue(file.createNewFile() || file.isFile());
        }

        new JobDelLog().execute(null);

        assertFalse(threadOld.exists());
        assertTrue(threadNew.exists());
        assertFalse(robotOld.exists());
        assertTrue(robotNew.exists());
        assertTrue(otherOld.exists());
        assertFalse(topOld.exists());
        assertTrue(topNew.exists());
    }

    @Test
    void oldLogsAreDeletedBesideTheCurrentLog() throws Exception {
        File home = RobotTestSupport.home().toFile();
        File current = new File(home, "app/logs/monitor-robot.log");
        File[] olds = new File[5];
        for (int i = 0; i < olds.length; i++) {
            olds[i] = new File(home, "app/logs/monitor-robot." + day("yyyy-MM-dd", 20 + i) + ".log");
        }
        assertTrue(current.getParentFile().mkdirs() || current.getParentFile().isDirectory());
        assertTrue(current.createNewFile() || current.isFile());
        for (File file : olds) {
            assertTrue(file.createNewFile() || file.isFile());
        }

        new JobDelLog().execute(null);

        assertTrue(current.exists());
        for (File file : olds) {
            assertFalse(file.exists());
        }
    }
}
