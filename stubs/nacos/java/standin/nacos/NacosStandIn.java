/*
 * Stand-in for a Nacos config server (no Nacos server can be had here). It serves the open-API
 * calls that weaver.monitor.rule.common.ui.util.NacosUtil makes, keeping configs in memory:
 *   GET  /nacos/v1/cs/configs?dataId=&group=&tenant=            -> content, or 404 "config data not exist"
 *   GET  /nacos/v1/cs/configs?search=accurate&pageNo=&pageSize=  -> {"totalCount":n,"pageItems":[{dataId,group,content}]}
 *   POST /nacos/v1/cs/configs  (form dataId, group, tenant, content) -> "true"
 * Start: java -cp <classes> standin.nacos.NacosStandIn <port>  (binds 127.0.0.1).
 */
package standin.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NacosStandIn {

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public NacosStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", this::handle);
    }

    public static void main(String[] args) throws IOException {
        NacosStandIn standIn = new NacosStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        standIn.start();
        System.out.println("nacos stand-in on 127.0.0.1:" + standIn.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** 预置配置 */
    public void put(String tenant, String group, String dataId, String content) {
        configs.put(key(tenant, group, dataId), content);
    }

    public String get(String tenant, String group, String dataId) {
        return configs.get(key(tenant, group, dataId));
    }

    private static String key(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + "|" + group + "|" + dataId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            configs.put(key(params.get("tenant"), params.get("group"), params.get("dataId")), params.getOrDefault("content", ""));
            reply(exchange, 200, "true");
            return;
        }
        if ("accurate".equals(params.get("search")) || "blur".equals(params.get("search"))) {
            String tenant = params.getOrDefault("tenant", "");
            StringBuilder items = new StringBuilder();
            int n = 0;
            for (Map.Entry<String, String> e : configs.entrySet()) {
                String[] k = e.getKey().split("\\|", 3);
                if (!k[0].equals(tenant)) {
                    continue;
                }
                items.append(n++ == 0 ? "" : ",").append("{\"dataId\":").append(json(k[2])).append(",\"group\":")
                        .append(json(k[1])).append(",\"content\":").append(json(e.getValue())).append('}');
            }
            reply(exchange, 200, "{\"totalCount\":" + n + ",\"pageNumber\":1,\"pagesAvailable\":1,\"pageItems\":[" + items + "]}");
            return;
        }
        String content = configs.get(key(params.get("tenant"), params.get("group"), params.get("dataId")));
        if (content == null) {
            reply(exchange, 404, "config data not exist");
        } else {
            reply(exchange, 200, content);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
