package weaver.monitor.robot.e10;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * Robot home for the e10 tests (a temp folder unless another test already fixed one, with a salt) and a
 * loopback HTTP server that plays the E10 endpoints a test names.
 */
public final class E10Rig {

    static {
        try {
            if (System.getProperty("weaver.monitor.robot.home") == null) {
                System.setProperty("weaver.monitor.robot.home", Files.createTempDirectory("h3-robot-home").toString());
            }
            if (UtilProperties.getInstance().get("weaver.monitor.robot.salt") == null) {
                UtilProperties.getInstance().setProperty("weaver.monitor.robot.salt", "h3-test-salt");
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private E10Rig() {
    }

    public static File robotHome() {
        return new File(MonitroConfig.init().resinHome);
    }

    public static String salt() {
        return (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An HTTP server on 127.0.0.1 answering path -> body (status 200); unknown paths get 404. */
    public static final class E10Http implements AutoCloseable {
        final HttpServer server;
        final Map<String, Function<String, String>> routes = new ConcurrentHashMap<>();
        public final Map<String, String> lastBody = new ConcurrentHashMap<>();

        public E10Http() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                lastBody.put(path, body);
                Function<String, String> route = routes.get(path);
                byte[] out = route == null ? "not found".getBytes(StandardCharsets.UTF_8)
                        : route.apply(body).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(route == null ? 404 : 200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            server.start();
        }

        public E10Http on(String path, String body) {
            routes.put(path, b -> body);
            return this;
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
