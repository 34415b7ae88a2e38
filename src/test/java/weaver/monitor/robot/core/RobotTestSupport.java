package weaver.monitor.robot.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.robot.RobotApplication;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.util.MD5;

/**
 * 测试用：在临时主目录上启动一个真实的机器人（HTTP 任选端口）和监控端 netty 服务（任选端口），全部测试共用一个；
 * 并按监控端的方式（ScheduleManageService.callAgent）组装请求。
 */
public final class RobotTestSupport {

    public static final String SALT = "robot-test-salt-7f3a";

    private static Path home;
    private static int httpPort;
    private static int nettyPort;

    private RobotTestSupport() {
    }

    public static synchronized Path home() throws Exception {
        start();
        return home;
    }

    public static synchronized int nettyPort() throws Exception {
        start();
        return nettyPort;
    }

    public static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        Path dir = Files.createTempDirectory("robot-home");
        dir.toFile().deleteOnExit();
        System.setProperty("weaver.monitor.robot.home", dir.toString());
        nettyPort = NettyServer.getInstance().start(0);
        Files.write(dir.resolve("robot.properties"), ("weaver.monitor.robot.salt=" + SALT + "\n"
                + "weaver.monitor.robot.port=0\n"
                + "weaver.monitor.netty.host=127.0.0.1\n"
                + "weaver.monitor.netty.port=" + nettyPort + "\n").getBytes(StandardCharsets.UTF_8));
        RobotApplication robot = new RobotApplication();
        robot.start();
        httpPort = robot.getPort();
        long deadline = System.currentTimeMillis() + 15000;
        while (!NettyCommon.getInstance().getSocketClient().isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // 等 register 包到达监控端
        Thread.sleep(300);
        home = dir;
    }

    /**
     * 按监控端方式组装：pluginId、action 加密，time 为秒，plain 原样放入，encrypted 逐项加密，最后 md5。
     */
    public static JSONObject request(String pluginId, String action, Map<String, Object> plain, Map<String, String> encrypted)
            throws Exception {
        JSONObject json = new JSONObject();
        if (pluginId != null) {
            json.put("pluginId", AESCoder.encrypt(pluginId, SALT));
        }
        json.put("action", AESCoder.encrypt(action, SALT));
        json.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        if (plain != null) {
            json.putAll(plain);
        }
        if (encrypted != null) {
            for (Map.Entry<String, String> e : encrypted.entrySet()) {
                json.put(e.getKey(), AESCoder.encrypt(e.getValue(), SALT));
            }
        }
        json.put("md5", md5(json, SALT));
        return json;
    }

    public static String md5(JSONObject json, String salt) {
        List<String> keys = new ArrayList<>(json.keySet());
        keys.remove("md5");
        keys.sort(Comparator.comparing(String::valueOf));
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(json.get(key));
        }
        return new MD5().getMD5ofStr(sb.append(salt).toString());
    }

    public static String postRaw(String path, String body) throws Exception {
        start();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    public static String baseUrl() throws Exception {
        start();
        return "http://127.0.0.1:" + httpPort;
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return JSON.parseObject(postRaw(path, body.toJSONString()));
    }

    public static File file(String relative) throws Exception {
        return home().resolve(relative).toFile();
    }
}
