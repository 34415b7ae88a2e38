package weaver.monitor.robot.core.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已加入调度器的任务清单，每项 {name: jobId, group: jobGroupId}；removeAllJob 按 group（插件 id）取出删除。
 */
public class JobContainer {

    private static final JobContainer INSTANCE = new JobContainer();

    private final List<Map<String, Object>> jobs = new ArrayList<>();

    private JobContainer() {
    }

    public static JobContainer getInstance() {
        return INSTANCE;
    }

    public synchronized void add(String name, String group) {
        for (Map<String, Object> job : jobs) {
            if (name.equals(job.get("name")) && group.equals(job.get("group"))) {
                return;
            }
        }
        Map<String, Object> job = new HashMap<>();
        job.put("name", name);
        job.put("group", group);
        jobs.add(job);
    }

    public synchronized List<Map<String, Object>> jobList() {
        return new ArrayList<>(jobs);
    }
}
