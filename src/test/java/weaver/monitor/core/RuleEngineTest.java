package weaver.monitor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import weaver.monitor.MonitorTestContext;
import weaver.monitor.common.RuleType;
import weaver.monitor.rule.file.LogCleanerRule;

/**
 * Rule engine: rules scheduled from their settings with listeners, and rescheduling rules.
 */
@ExtendWith(MonitorTestContext.class)
class RuleEngineTest {

    private static RuleEngine engine;

    @BeforeAll
    static void start() throws Exception {
        engine = MonitorTestContext.start().getBean(RuleEngine.class);
    }

    @Test
    void scheduledFromSettingsWithListeners() throws Exception {
        Scheduler scheduler = engine.getScheduler();
        assertTrue(scheduler.isStarted());
        JobDetail job = scheduler.getJobDetail(JobKey.jobKey(LogCleanerRule.class.getName(), "CORE"));
        assertNotNull(job);
        assertEquals("日志清理", job.getJobDataMap().getString("ruleName"));
        assertTrue(job.getJobDataMap().get("ruleInstance") instanceof LogCleanerRule);
        assertNotNull(scheduler.getListenerManager().getJobListener("MasterScheduleJobListener"));
        assertNotNull(scheduler.getListenerManager().getTriggerListener("MasterScheduleTriggerListener"));
    }

    @Test
    void updateScheduleRules() throws Exception {
        String id = LogCleanerRule.class.getName();
        JobKey key = JobKey.jobKey(id, "CORE");
        assertFalse(engine.updateSchedule("no.such.Rule", RuleType.CORE, 1000, null));
        assertFalse(engine.updateSchedule(id, RuleType.COMMON, 1000, null), "group is part of the key");
        assertFalse(engine.updateSchedule(id, RuleType.CORE, 0, "not a cron"));
        assertFalse(engine.updateSchedule(id, RuleType.CORE, 0, null));

        assertTrue(engine.updateSchedule(id, RuleType.CORE, 120000, null));
        Trigger t = engine.getScheduler().getTriggersOfJob(key).get(0);
        assertEquals(120000, ((SimpleTrigger) t).getRepeatInterval());

        assertTrue(engine.updateSchedule(id, RuleType.CORE, 0, "0 0 1 1 * ?"));
        assertEquals(1, engine.getScheduler().getTriggersOfJob(key).size());
        assertEquals("0 0 1 1 * ?", ((CronTrigger) engine.getScheduler().getTriggersOfJob(key).get(0)).getCronExpression());
    }
}
