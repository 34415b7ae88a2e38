package weaver.monitor.dbmanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import weaver.monitor.dbmanager.util.DBUtil;

/**
 * A monitor home folder in a temp dir (the layout Config reads) and a way to run dbmanager's main
 * in it with given console input, capturing the console output.
 */
final class TestHome {

    static final String MYSQL_HOST = System.getProperty("dbmanager.test.mysql.host", "127.0.0.1");
    static final String MYSQL_PORT = System.getProperty("dbmanager.test.mysql.port", "3306");
    static final String MYSQL_DB = System.getProperty("dbmanager.test.mysql.db", "dbmanager_test");
    static final String MYSQL_USER = System.getProperty("dbmanager.test.mysql.user", "dbmanager");
    static final String MYSQL_PASSWORD = System.getProperty("dbmanager.test.mysql.password", "dbmanager");

    final Path root;

    private TestHome(Path root) {
        this.root = root;
    }

    /** A home whose core-datasource.xml is the H2 template, with the monitor's start/stop scripts. */
    static TestHome h2(Path dir) throws IOException {
        TestHome home = new TestHome(dir);
        home.writeXml(new String(TestHome.class.getClassLoader().getResourceAsStream("core-datasource-h2-template.xml")
                .readAllBytes(), StandardCharsets.UTF_8));
        home.copyScripts();
        System.setProperty("weaver.monitor.home", dir.toString());
        return home;
    }

    /** A home whose core-datasource.xml points at MariaDB on the given port. */
    static TestHome mysql(Path dir, String port) throws IOException {
        TestHome home = new TestHome(dir);
        home.writeXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n"
                + "  <bean id=\"dataSource\" class=\"com.alibaba.druid.pool.DruidDataSource\">\n"
                + "    <property name=\"driverClassName\" value=\"com.mysql.cj.jdbc.Driver\"/>\n"
                + "    <property name=\"url\" value=\"" + mysqlUrl(port).replace("&", "&amp;") + "\"/>\n"
                + "    <property name=\"username\" value=\"" + MYSQL_USER + "\"/>\n"
                + "    <property name=\"password\" value=\"" + MYSQL_PASSWORD + "\"/>\n"
                + "  </bean>\n</beans>\n");
        home.copyScripts();
        System.setProperty("weaver.monitor.home", dir.toString());
        return home;
    }

    static String mysqlUrl(String port) {
        return "jdbc:mysql://" + MYSQL_HOST + ":" + port + "/" + MYSQL_DB
                + "?useSSL=false&allowPublicKeyRetrieval=true&rewriteBatchedStatements=true&connectTimeout=2000";
    }

    static boolean mysqlReachable() {
        try (Connection c = DriverManager.getConnection(mysqlUrl(MYSQL_PORT), MYSQL_USER, MYSQL_PASSWORD)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    Path xml() {
        return root.resolve("app/WEB-INF/classes/core-datasource.xml");
    }

    String h2Url() {
        return "jdbc:h2:file:" + root.toString().replace("\\", "/") + "/db/monitordb;MODE=MYSQL;DATABASE_TO_UPPER=FALSE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    /** Runs SQL on this home's H2 database (the connection is closed before returning). */
    void h2Sql(String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(h2Url(), "", ""); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    long h2Count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(h2Url(), "", ""); Statement st = c.createStatement();
                java.sql.ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Stops the monitor that start.sh started and waits until it has ended (the H2 file is free again). */
    void stopMonitor() throws Exception {
        java.util.List<ProcessHandle> running = weaver.monitor.dbmanager.util.helper.EmonitorRuntimeHelper.findEmonitorProcesses();
        new ProcessBuilder("/bin/sh", root.resolve("stop.sh").toString()).start().waitFor();
        for (ProcessHandle p : running) {
            p.onExit().get();
        }
    }

    void writeProperties(String text) throws IOException {
        Path p = root.resolve("app/config/dbmanager.properties");
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private void writeXml(String text) throws IOException {
        Files.createDirectories(xml().getParent());
        Files.writeString(xml(), text);
    }

    /**
     * The monitor's start.sh / stop.sh as the README copies them; the emonitor.jar beside them names this run's main
     * classpath (the jar is built after the tests), config/application.properties puts the monitor on free loopback ports.
     */
    private void copyScripts() throws IOException {
        for (String name : new String[] {"start.sh", "stop.sh"}) {
            Files.copy(Paths.get("src/main/scripts", name), root.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!entry.endsWith("test-classes")) {
                classPath.append(Paths.get(entry).toUri()).append(' ');
            }
        }
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(java.util.jar.Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new java.util.jar.JarOutputStream(Files.newOutputStream(root.resolve("emonitor.jar")), manifest).close();
        Files.createDirectories(root.resolve("config"));
        Files.writeString(root.resolve("config/application.properties"), "server.port=0\nserver.address=127.0.0.1\nmonitor.netty.port=0\n");
    }

    /** the code the last run passed to System.exit, -1 when it did not exit */
    static int exitCode;

    /** Runs DBManagerApplication.main(args) with the given console input (System.exit trapped); returns what it printed. */
    @SuppressWarnings("removal")
    static String run(String input, String... args) {
        SecurityManager oldSecurity = System.getSecurityManager();
        exitCode = -1;
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(ps);
            System.setErr(ps);
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkPermission(java.security.Permission perm, Object context) {
                }

                @Override
                public void checkExit(int code) {
                    exitCode = code;
                    throw new SecurityException("exit " + code);
                }
            });
            DBManagerApplication.main(args);
        } catch (SecurityException exitTrapped) {
            ps.println("[" + exitTrapped.getMessage() + "]");
        } finally {
            System.setSecurityManager(oldSecurity);
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        oldOut.println(text);
        return text;
    }

    /** Closes dbmanager's pools (frees the H2 file) and forgets the home. */
    static void cleanUp() {
        DBUtil.closeConnections();
        System.clearProperty("weaver.monitor.home");
    }
}
