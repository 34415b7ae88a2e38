package weaver.monitor.rule.backup;

import java.nio.file.Files;
import java.nio.file.Path;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import weaver.monitor.util.SpringContextUtil;

/**
 * Monitor home in a temp folder, H2 (MySQL mode) with the monitor schema, and the Spring context
 * the monitor's classes read their JdbcTemplate from. This machine (127.0.0.1) is the master node.
 * Shared by every backup/upgrade test, since the monitor reads its home and its database once per JVM.
 */
public final class BackupTestDb {

    public static Path home;
    public static Path robotHome;
    public static int robotPort;
    public static final String ROBOT_SALT = "h8-test-salt";
    public static JdbcTemplate jdbc;

    private static weaver.monitor.robot.RobotApplication robot;

    private BackupTestDb() {
    }

    /**
     * A robot started as its main starts it, on the shared robot home; once per JVM (its scheduler
     * cannot be restarted), left running until the JVM exits.
     */
    public static synchronized void startRobot() throws Exception {
        init();
        if (robot == null) {
            robot = new weaver.monitor.robot.RobotApplication();
            robot.start();
        }
    }

    public static synchronized void init() throws Exception {
        if (jdbc != null) {
            return;
        }
        home = Files.createTempDirectory("h8-monitor-home");
        // the robot reads its home once per JVM too: a robot home with the same salt and a free port
        robotHome = Files.createTempDirectory("h8-robot-home");
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            robotPort = s.getLocalPort();
        }
        Files.write(robotHome.resolve("robot.properties"), ("weaver.monitor.robot.salt=" + ROBOT_SALT + "\nweaver.monitor.robot.port=" + robotPort + "\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.setProperty("weaver.monitor.robot.home", robotHome.toString());
        System.setProperty("weaver.monitor.home", home.toString());
        // the robot salt the monitor signs its robot calls with
        Files.createDirectories(home.resolve("e-monitor-robot"));
        Files.write(home.resolve("e-monitor-robot/robot.properties"), ("weaver.monitor.robot.salt=" + ROBOT_SALT + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:h8backup;MODE=MySQL;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
        try (java.sql.Connection c = ds.getConnection()) {
            ScriptUtils.executeSqlScript(c, new ClassPathResource("db/schema.sql"));
        }
        JdbcTemplate jt = new JdbcTemplate(ds);
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.registerBean(JdbcTemplate.class, () -> jt);
        ctx.refresh();
        new SpringContextUtil().setApplicationContext(ctx);
        jt.update("insert into monitor_system_settings (set_name, set_value) values ('setting-ip', '127.0.0.1')");
        jt.update("insert into machine_info (id, ip, machine_type, monitor_dir, enable) values ('m1', '127.0.0.1', 'linux', ?, '1')", home.toString());
        jdbc = jt;
    }
}
