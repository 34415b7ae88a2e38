package weaver.monitor.rule.common.dataLog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import weaver.monitor.common.RuleType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleEngine;
import weaver.monitor.rule.common.CommonTestRig;
import weaver.monitor.util.SpringContextUtil;

class DelLogRuleTest {

    private static File touch(File dir, String name) throws Exception {
        Files.createDirectories(dir.toPath());
        File f = new File(dir, name);
        Files.write(f.toPath(), "x".getBytes());
        return f;
    }

    /** the log deletion pass removes operation and install logs older than 7 days and keeps recent ones */
    @Test
    void oldOperationLogsAreDeleted() throws Exception {
        CommonTestRig.start();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String old = day.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        String today = day.format(new Date());
        File logRoot = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "app/log");
        File oldOp = touch(new File(logRoot, "serverOperation"), "serverOperation-" + old + ".log");
        File newOp = touch(new File(logRoot, "serverOperation"), "serverOperation-" + today + ".log");
        File oldInstall = touch(new File(logRoot, "install"), "install-" + old + ".log");
        File oldPool = touch(new File(logRoot, "monitor"), "monitor-pool-" + old + ".log.gz");

        // run by the monitor's rule engine, where its cron schedules it
        Scheduler scheduler = SpringContextUtil.getBean(RuleEngine.class).getScheduler();
        scheduler.triggerJob(new JobKey(DelLogRule.class.getName(), RuleType.COMMON.toString()));
        for (int i = 0; i < 100 && (oldOp.exists() || oldInstall.exists() || oldPool.exists()); i++) {
            Thread.sleep(100);
        }

        assertFalse(oldOp.exists(), "old serverOperation log kept");
        assertFalse(oldInstall.exists(), "old install log kept");
        assertFalse(oldPool.exists(), "old monitor-pool log kept");
        assertTrue(newOp.exists(), "today's log deleted");
    }
}
