package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * 迁移中的配置文件改写
 */
public class NacosBakProperties {
    private static final Pattern DUBBO_PORT = Pattern.compile("-Ddubbo\\.protocol\\.port=\\d+");
    private static final Pattern SHUTDOWN_PORT = Pattern.compile("(<Server\\s+port=\")(-?\\d+)(\")");

    /**
     * 文件中 src 全部（按字面）替换为 dst；只有读写出错时返回 false
     */
    public static boolean replaceFileStr(String path, String src, String dst) {
        try {
            File file = new File(path);
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (content.contains(src)) {
                Files.write(file.toPath(), content.replace(src, dst).getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("替换文件内容失败:" + path + "//" + e);
            return false;
        }
    }

    /**
     * 读取文件全文，失败返回空串
     */
    public static String readFileToString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SystemMigrationLogger.info("读取文件失败:" + path + "//" + e);
            return "";
        }
    }

    /**
     * catalina.sh 中 -Ddubbo.protocol.port 改为 port
     */
    public static boolean replaceRpc(int port, String catalinaShPath) {
        String content = readFileToString(catalinaShPath);
        Matcher matcher = DUBBO_PORT.matcher(content);
        if (!matcher.find()) {
            return false;
        }
        return writeString(catalinaShPath, matcher.replaceAll("-Ddubbo.protocol.port=" + port));
    }

    /**
     * server.xml 中 tomcat 的 shutdown 端口改为 port；port 为 -1 时取本机一个空闲端口
     */
    public static boolean replaceShutDown(int port, String serverXmlPath) throws Exception {
        String content = readFileToString(serverXmlPath);
        Matcher matcher = SHUTDOWN_PORT.matcher(content);
        if (!matcher.find()) {
            return false;
        }
        if (port == -1) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        SystemMigrationLogger.info("shutdown端口:" + matcher.group(2) + " -> " + port);
        return writeString(serverXmlPath, matcher.replaceFirst("$1" + port + "$3"));
    }

    private static boolean writeString(String path, String content) {
        try {
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("写文件失败:" + path + "//" + e);
            return false;
        }
    }
}
