package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 迁移前端口检查：安装目录下各服务 server.xml / catalina.sh 中的端口，重复的或已被本机占用的列出
 */
public class CheckPortDistinctService {

    private static final Pattern XML_PORT = Pattern.compile("port=\"(\\d+)\"");
    private static final Pattern DUBBO_PORT = Pattern.compile("-Ddubbo\\.protocol\\.port=(\\d+)");

    /** 返回 端口 -> 说明（重复的服务名或“已被占用”） */
    public static Map<String, String> checkPortDistinct(String installPath) {
        Map<String, String> owner = new TreeMap<>();
        Map<String, String> result = new LinkedHashMap<>();
        File[] servers = new File(installPath).listFiles(File::isDirectory);
        if (servers == null) {
            return result;
        }
        for (File server : servers) {
            collect(new File(server, "conf" + File.separator + "server.xml"), XML_PORT, server.getName(), owner, result);
            collect(new File(server, "bin" + File.separator + "catalina.sh"), DUBBO_PORT, server.getName(), owner, result);
        }
        for (String port : owner.keySet()) {
            if (!result.containsKey(port) && !"-1".equals(port) && used(Integer.parseInt(port))) {
                result.put(port, owner.get(port) + "端口已被占用");
            }
        }
        return result;
    }

    private static void collect(File file, Pattern pattern, String server, Map<String, String> owner, Map<String, String> result) {
        String content = ZookeeperService.readFileToString(file.getAbsolutePath());
        if (content == null) {
            return;
        }
        Matcher m = pattern.matcher(pattern == XML_PORT ? content.replaceAll("(?s)<!--.*?-->", "") : content);
        while (m.find()) {
            String port = m.group(1);
            String before = owner.putIfAbsent(port, server);
            if (before != null && !before.equals(server)) {
                result.put(port, before + "," + server + "端口重复");
            }
        }
    }

    private static boolean used(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
