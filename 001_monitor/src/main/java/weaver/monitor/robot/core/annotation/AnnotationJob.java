package weaver.monitor.robot.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import weaver.monitor.robot.core.constant.ConstantSchedulerType;

/**
 * 机器人定时任务的标识与调度方式，由 GuiceSchedulerRobot.addJob 读取。
 * SIMPLE 用 cycleTime（毫秒），CRON 用 cron。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationJob {

    String jobId();

    String jobGroupId();

    String triggerId();

    String triggerGroupId();

    ConstantSchedulerType type();

    long cycleTime() default 0;

    String cron() default "";
}
