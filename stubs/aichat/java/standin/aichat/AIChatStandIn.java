/*
 * Stand-in for the AI chat service (SaaS) that weaver.monitor.rule.common.ai.AIChat calls: answers
 * POST / with JSON {appId, appUniqueKey, input, dynamicContextParams} by {"answer": ...}.
 * For appUniqueKey "ipRequest" the answer is JSON {"ipList":[...]} holding the IPv4 addresses and
 * CIDR segments found in the input; for any other app it is "stand-in answer: <input>".
 * Start: java -cp <classes> standin.aichat.AIChatStandIn <port>  (binds 127.0.0.1); point the
 * monitor's system setting ai.chat.url at http://127.0.0.1:<port>/.
 */
package standin.aichat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIChatStandIn {
    private static final Pattern IP = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?:/\\d{1,2})?\\b");

    private final HttpServer server;

    public AIChatStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String input = request.getString("input");
            String answer;
            if ("ipRequest".equals(request.getString("appUniqueKey"))) {
                List<String> ips = new ArrayList<>();
                Matcher m = IP.matcher(input == null ? "" : input);
                while (m.find()) {
                    ips.add(m.group());
                }
                JSONObject o = new JSONObject();
                o.put("ipList", ips);
                answer = o.toJSONString();
            } else {
                answer = "stand-in answer: " + input;
            }
            JSONObject reply = new JSONObject();
            reply.put("answer", answer);
            byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        AIChatStandIn standIn = new AIChatStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        standIn.start();
        System.out.println("AI chat stand-in on 127.0.0.1:" + standIn.getPort());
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
}
