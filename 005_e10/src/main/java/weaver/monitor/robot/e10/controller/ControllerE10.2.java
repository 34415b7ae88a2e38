package weaver.monitor.robot.e10.controller;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilString;

public class ControllerE10 implements PluginController {

    private static Logger logger = LogManager.getLogger(ControllerE10.class.getName());

    /** Outcome of a database check. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckDbResult {
        private Boolean success;
        private String msg;
        private String stackTrace;
    }

    private Map<String, Object> handleScheduleList() {
        try {
            // The scheduler is fetched from the Guice factory on every call rather than kept in a
            // field.
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance()
                    .get(GuiceSchedulerRobot.class);
            List<Map<String, Object>> list = schedulerRobot.getAllJobDetails();
            return buildResult(1, "success", list);
        } catch (Exception e) {
            logger.error("handleScheduleList error", e);
            return buildResult(0, "获取定时任务列表失败：" + e.getMessage(), null);
        }
    }

    private Map<String, Object> handleSchedulePause(String jobId, String jobGroupId) {
        // Blank ids are answered with status 0 before the scheduler is looked up, so no job is
        // touched.
        if (UtilString.isEmpty(jobId) || UtilString.isEmpty(jobGroupId)) {
            return buildResult(0, "jobId 和 jobGroupId 不能为空", null);
        }
        try {
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance()
                    .get(GuiceSchedulerRobot.class);
            boolean success = schedulerRobot.pauseJob(jobId, jobGroupId);
            // A false return from the scheduler gives status 0 without an exception, so it is not
            // logged.
            return buildResult(success ? 1 : 0, success ? "暂停成功" : "暂停失败", null);
        } catch (Exception e) {
            // log4j treats the trailing exception after the two placeholder values as the
            // throwable, so the stack trace is logged while msg carries only its message.
            logger.error("handleSchedulePause error, jobId: {}, jobGroupId: {}", jobId, jobGroupId, e);
            return buildResult(0, "暂停任务失败：" + e.getMessage(), null);
        }
    }

    private Map<String, Object> handleScheduleResume(String jobId, String jobGroupId) {
        if (UtilString.isEmpty(jobId) || UtilString.isEmpty(jobGroupId)) {
            return buildResult(0, "jobId 和 jobGroupId 不能为空", null);
        }
        try {
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance()
                    .get(GuiceSchedulerRobot.class);
            boolean success = schedulerRobot.resumeJob(jobId, jobGroupId);
            return buildResult(success ? 1 : 0, success ? "恢复成功" : "恢复失败", null);
        } catch (Exception e) {
            logger.error("handleScheduleResume error, jobId: {}, jobGroupId: {}", jobId, jobGroupId, e);
            return buildResult(0, "恢复任务失败：" + e.getMessage(), null);
        }
    }

    private Map<String, Object> handleScheduleTrigger(String jobId, String jobGroupId) {
        if (UtilString.isEmpty(jobId) || UtilString.isEmpty(jobGroupId)) {
            return buildResult(0, "jobId 和 jobGroupId 不能为空", null);
        }
        try {
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance()
                    .get(GuiceSchedulerRobot.class);
            boolean success = schedulerRobot.triggerJobNow(jobId, jobGroupId);
            return buildResult(success ? 1 : 0, success ? "触发成功" : "触发失败", null);
        } catch (Exception e) {
            logger.error("handleScheduleTrigger error, jobId: {}, jobGroupId: {}", jobId, jobGroupId, e);
            return buildResult(0, "手动触发任务失败：" + e.getMessage(), null);
        }
    }

    private Map<String, Object> handleScheduleReschedule(String jobId, String jobGroupId, String scheduleType,
            String cronExpression, Long intervalMs) {
        // cronExpression and intervalMs are not checked here and may be null. rescheduleJob
        // receives them as given, alongside scheduleType.
        if (UtilString.isEmpty(jobId) || UtilString.isEmpty(jobGroupId) || UtilString.isEmpty(scheduleType)) {
            return buildResult(0, "jobId、jobGroupId 和 scheduleType 不能为空", null);
        }
        try {
            GuiceSchedulerRobot schedulerRobot = (GuiceSchedulerRobot) GuiceFactory.getInstance()
                    .get(GuiceSchedulerRobot.class);
            boolean success = schedulerRobot.rescheduleJob(jobId, jobGroupId, scheduleType, cronExpression,
                    intervalMs);
            return buildResult(success ? 1 : 0, success ? "修改调度成功" : "修改调度失败", null);
        } catch (Exception e) {
            logger.error("handleScheduleReschedule error, jobId: {}, jobGroupId: {}", jobId, jobGroupId, e);
            return buildResult(0, "修改调度失败：" + e.getMessage(), null);
        }
    }

    /**
     * Every result carries the keys status, msg and data: status 1 means success and 0 means
     * failure, and data is null unless a caller passes one.
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private String decryptParam(JSONObject jsonObject, String name) throws Exception {
        String encrypted = jsonObject.getString(name);
        // Only a missing or null value is rejected here. Any other string goes on to decryption
        // with the salt from getSalt().
        if (encrypted == null) {
            throw new IllegalArgumentException("缺少参数: " + name);
        }
        return AESCoder.decrypt(encrypted, getSalt());
    }
}
