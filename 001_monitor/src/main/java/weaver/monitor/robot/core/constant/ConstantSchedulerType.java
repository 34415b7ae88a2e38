package weaver.monitor.robot.core.constant;

/**
 * 定时任务调度类型
 */
public enum ConstantSchedulerType {

    DELAY("DELAY"),
    SIMPLE("SIMPLE"),
    CRON("CRON");

    private final String name;

    ConstantSchedulerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
