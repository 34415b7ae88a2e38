package weaver.monitor.robot.core.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import weaver.monitor.robot.core.guice.impl.ImplGuiceSchedulerRobot;

/**
 * 机器人的 Guice 容器：GuiceSchedulerRobot 绑定为单例 ImplGuiceSchedulerRobot。
 */
public class GuiceFactory {

    private static final GuiceFactory INSTANCE = new GuiceFactory();

    private final Injector injector;

    private GuiceFactory() {
        injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(GuiceSchedulerRobot.class).to(ImplGuiceSchedulerRobot.class).in(Singleton.class);
            }
        });
    }

    public static GuiceFactory getInstance() {
        return INSTANCE;
    }

    public Object get(Class<?> clazz) {
        return injector.getInstance(clazz);
    }
}
