package weaver.monitor.robot;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;

import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.guice.GuiceFactory;
import weaver.monitor.robot.core.guice.GuiceSchedulerRobot;
import weaver.monitor.robot.core.job.JobContainer;
import weaver.monitor.robot.core.plugin.PluginController;
import weaver.monitor.robot.core.plugin.PluginRegistry;
import weaver.monitor.robot.core.schedule.RobotScheduleLogSender;
import weaver.monitor.robot.core.servlet.ServletRobot;
import weaver.monitor.robot.core.servlet.ServletRobotDownload;
import weaver.monitor.robot.core.servlet.ServletRobotSalt;
import weaver.monitor.robot.core.servlet.ServletRobotUpload;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.dellog.DelLogInit;
import weaver.monitor.util.IPUtil;

/**
 * 机器人（运维代理）的启动入口。
 * <p>
 * 主目录取系统属性 weaver.monitor.robot.home（缺省为当前目录），其下 robot.properties：
 * <ul>
 * <li>weaver.monitor.robot.salt：必填，AES 密钥与 md5 盐值，与监控端相同</li>
 * <li>weaver.monitor.robot.port：HTTP 端口，缺省 9081</li>
 * <li>weaver.monitor.netty.host / weaver.monitor.netty.port：监控端 netty 地址，不填 host 时不连接监控端</li>
 * </ul>
 * 启动顺序：读配置 → Guice 中的调度器 → 插件登记（PLUGINS）→ 初始化钩子（DelLogInit、InitDbDriverJar）→
 * 定时任务（JOBS，记入 JobContainer）→ 调度器启动 → netty 连接 → 内嵌 Tomcat 提供 /robot、/robot/salt 与文件传输 /robot/upload、/robot/download。
 * 插件与任务按类名加载，类不在构建中时记日志跳过。
 */
public class RobotApplication {

    public static final String SALT_KEY = "weaver.monitor.robot.salt";
    public static final String PORT_KEY = "weaver.monitor.robot.port";
    public static final String NETTY_HOST_KEY = "weaver.monitor.netty.host";
    public static final String NETTY_PORT_KEY = "weaver.monitor.netty.port";
    public static final int DEFAULT_PORT = 9081;
    public static final int DEFAULT_NETTY_PORT = 9082;

    /** 插件 id → 插件类（实现 PluginController） */
    public static final Map<String, String> PLUGINS = new LinkedHashMap<>();

    /** 机器人定时任务类（带 @AnnotationJob 的 Quartz Job）；JobDelLog 由 DelLogInit 加入 */
    public static final List<String> JOBS = Arrays.asList(
            "weaver.monitor.robot.e10.job.JobCollectE10CheckDefender",
            "weaver.monitor.robot.e10.job.JobCollectE10DruidDbPool",
            "weaver.monitor.robot.e10.job.JobServerConfigListening",
            "weaver.monitor.robot.server.job.JobNginxLogArchiverBySize",
            "weaver.monitor.robot.server.job.JobNginxLogArchiverByTime");

    static {
        PLUGINS.put("e-monitor-robot-e10", "weaver.monitor.robot.e10.controller.ControllerE10");
        PLUGINS.put("e-monitor-robot-server", "weaver.monitor.robot.server.controller.ControllerServer");
        PLUGINS.put("e-monitor-robot-upgrade", "weaver.monitor.robot.upgrade.ControllerUpgrade");
    }

    private static Logger logger;

    private Tomcat tomcat;

    private GuiceSchedulerRobot scheduler;

    public static void main(String[] args) throws Exception {
        if (System.getProperty("logback.configurationFile") == null) {
            System.setProperty("logback.configurationFile", "robot-logback.xml");
        }
        if (System.getProperty("weaver.monitor.robot.home") == null) {
            System.setProperty("weaver.monitor.robot.home", MonitroConfig.init().resinHome);
        }
        RobotApplication application = new RobotApplication();
        application.start();
        Runtime.getRuntime().addShutdownHook(new Thread(application::stop, "robot-shutdown"));
        application.tomcat.getServer().await();
    }

    /**
     * 启动机器人，返回时 HTTP 服务已在监听。
     */
    public void start() throws Exception {
        logger = LogManager.getLogger(RobotApplication.class.getName());
        UtilProperties properties = UtilProperties.getInstance();
        String salt = (String) properties.get(SALT_KEY);
        if (UtilString.isEmpty(salt)) {
            throw new IllegalStateException(SALT_KEY + " is not set in "
                    + new File(MonitroConfig.init().resinHome, UtilProperties.FILE_NAME).getAbsolutePath());
        }
        logger.info("robot home: {}", MonitroConfig.init().resinHome);

        scheduler = (GuiceSchedulerRobot) GuiceFactory.getInstance().get(GuiceSchedulerRobot.class);

        for (Map.Entry<String, String> plugin : PLUGINS.entrySet()) {
            Object controller = newInstance(plugin.getValue());
            if (controller instanceof PluginController) {
                PluginRegistry.getInstance().register(plugin.getKey(), (PluginController) controller);
                logger.info("plugin {} registered: {}", plugin.getKey(), plugin.getValue());
            }
        }

        new DelLogInit().init();
        initDbDriverJar();

        for (String jobClass : JOBS) {
            Object job = newInstance(jobClass);
            if (job instanceof Job) {
                addJob((Job) job);
            }
        }
        scheduler.start();

        String nettyHost = (String) properties.get(NETTY_HOST_KEY);
        if (!UtilString.isEmpty(nettyHost)) {
            int nettyPort = intProperty(properties, NETTY_PORT_KEY, DEFAULT_NETTY_PORT);
            NettyCommon.getInstance().getSocketClient().start(nettyHost.trim(), nettyPort, IPUtil.getInnerIp());
        } else {
            logger.warn("{} is not set, robot does not connect to the monitor", NETTY_HOST_KEY);
        }

        int port = intProperty(properties, PORT_KEY, DEFAULT_PORT);
        tomcat = new Tomcat();
        File baseDir = new File(MonitroConfig.init().resinHome, "app" + File.separator + "work" + File.separator + "tomcat");
        baseDir.mkdirs();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", baseDir.getAbsolutePath());
        addServlet(context, new ServletRobot());
        addServlet(context, new ServletRobotSalt());
        addServlet(context, new ServletRobotUpload());
        addServlet(context, new ServletRobotDownload());
        tomcat.start();
        logger.info("robot started, http port {}", port);
    }

    public void stop() {
        try {
            if (scheduler != null) {
                scheduler.stop();
            }
            RobotScheduleLogSender.getInstance().stop();
            NettyCommon.getInstance().getSocketClient().stop();
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        } catch (LifecycleException e) {
            logger.error("robot stop error", e);
        }
    }

    private void addJob(Job job) {
        try {
            scheduler.addJob(job);
            AnnotationJob annotationJob = job.getClass().getAnnotation(AnnotationJob.class);
            if (annotationJob != null) {
                JobContainer.getInstance().add(annotationJob.jobId(), annotationJob.jobGroupId());
            }
        } catch (Exception e) {
            logger.error("add job {} error", job.getClass().getName(), e);
        }
    }

    private void initDbDriverJar() {
        try {
            Class<?> clazz = Class.forName("weaver.monitor.robot.e10.db.InitDbDriverJar");
            Object instance = clazz.getMethod("getInstance").invoke(null);
            clazz.getMethod("init").invoke(instance);
        } catch (ClassNotFoundException e) {
            logger.warn("InitDbDriverJar is not in the build, skipped");
        } catch (Exception e) {
            logger.error("InitDbDriverJar init error", e);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            logger.warn("{} is not in the build, skipped", className);
        } catch (Throwable e) {
            logger.error("create {} error", className, e);
        }
        return null;
    }

    private static void addServlet(Context context, HttpServlet servlet) {
        String name = servlet.getClass().getSimpleName();
        String path = servlet.getClass().getAnnotation(AnnotationServlet.class).type();
        Tomcat.addServlet(context, name, servlet);
        context.addServletMappingDecoded(path, name);
    }

    private static int intProperty(UtilProperties properties, String key, int defaultValue) {
        Object value = properties.get(key);
        if (value == null || UtilString.isEmpty(String.valueOf(value))) {
            return defaultValue;
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }
}
