package weaver.monitor;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.service.system.VerifyCodeService;

/**
 * One monitor started for all monitor tests: home in a temp folder, H2 file database there,
 * web server and netty server on free loopback ports, login admin/test.
 */
public final class MonitorTestContext implements BeforeAllCallback {

    public static final String PASSWORD = "test";

    private static ConfigurableApplicationContext context;
    private static Path home;
    private static ListAppender<ILoggingEvent> verifyCodeLog;

    /**
     * As an extension: starts the monitor once and closes it when all tests are done (before the
     * test class loader goes away).
     */
    @Override
    public void beforeAll(ExtensionContext extensionContext) throws Exception {
        start();
        extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(MonitorTestContext.class.getName(), k -> (ExtensionContext.Store.CloseableResource) () -> {
                    synchronized (MonitorTestContext.class) {
                        if (context != null) {
                            context.close();
                        }
                    }
                });
    }

    public static synchronized ConfigurableApplicationContext start() throws Exception {
        if (context == null) {
            home = Files.createTempDirectory("monitor-home");
            System.setProperty("weaver.monitor.home", home.toString());
            System.setProperty("emonitor.root", home.toString());
            // warnings the monitor raises go to an SMS interface on loopback that nobody answers, never off the machine
            Path sms = Path.of(RuntimeUtil.getExtConfigFilePath(), "sentCustomEcologyEvent.conf");
            Files.createDirectories(sms.getParent());
            Files.writeString(sms, "phone=0\nurl=http://127.0.0.1:9/sms\n");
            context = SpringApplication.run(MonitorApplication.class, "--server.port=0", "--server.address=127.0.0.1",
                    "--monitor.netty.port=0", "--spring.security.user.password=" + PASSWORD, "--logging.level.root=WARN");
            // after the start: Spring Boot resets the logging configuration while starting
            verifyCodeLog = new ListAppender<>();
            verifyCodeLog.start();
            ((Logger) LoggerFactory.getLogger(VerifyCodeService.class)).addAppender(verifyCodeLog);
        }
        return context;
    }

    public static Path home() {
        return home;
    }

    public static JdbcTemplate jdbc() {
        return context.getBean(JdbcTemplate.class);
    }

    /**
     * The one-time code written to the monitor log for the given verifyKey.
     */
    public static String codeFor(String verifyKey) {
        Pattern p = Pattern.compile("verifyKey=" + verifyKey + " code=(\\d+)");
        for (ILoggingEvent event : verifyCodeLog.list) {
            Matcher m = p.matcher(event.getFormattedMessage());
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    public static String codeFor(Map<String, String> generated) {
        return codeFor(generated.get("verifyKey"));
    }

    public static HttpResponse<String> get(String path, boolean login) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri(path)).GET();
        if (login) {
            b.header("Authorization", auth());
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public static HttpResponse<String> postJson(String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri(path)).header("Authorization", auth())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static URI uri(String path) {
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private static String auth() {
        return "Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    /** Skips the calling test when nothing listens on 127.0.0.1:port (a server that .ci/run starts). */
    public static void assumeListening(int port, String what) {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", port), 1000);
        } catch (Exception e) {
            org.junit.jupiter.api.Assumptions.assumeTrue(false, what + " not reachable on 127.0.0.1:" + port);
        }
    }
}
