package weaver.monitor.robot.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.util.StrUtil;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * 节点迁移时对启动脚本(catalina.sh 等)、nginx weapp.conf、安装配置和 gateway 配置的文件修改
 */
public class MigrationUtil {

    private static final Logger logger = LogManager.getLogger(MigrationUtil.class.getName());

    /** upstream 中的 server 行，如 "server 10.0.0.5:8080 weight=1;" */
    private static final Pattern UPSTREAM_SERVER = Pattern.compile("^(\\s*server\\s+)([^:\\s;]+)(:\\d+[^;]*;.*)$");

    /** 写给环境检查脚本的配置文件名 */
    public static final String CHECK_ENV_CONF = "checkEnv.properties";

    /**
     * 文件中没有 value 这一行时加入：首行是 #! 时加在其后，否则加在文件开头
     */
    public static boolean addConfig(String path, String value) {
        try {
            List<String> lines = readLines(path);
            if (lines == null) {
                return false;
            }
            for (String line : lines) {
                if (line.trim().equals(value.trim())) {
                    return true;
                }
            }
            int index = !lines.isEmpty() && lines.get(0).startsWith("#!") ? 1 : 0;
            lines.add(index, value);
            writeLines(path, lines);
            return true;
        } catch (Exception e) {
            logger.error("addConfig error:" + path, e);
            return false;
        }
    }

    /**
     * value 为 "键=值"：把以 "键=" 或 "export 键=" 开头的行换成 value(保留 export)；没有这样的行返回 false
     */
    public static boolean updateConfig(String path, String value) {
        try {
            List<String> lines = readLines(path);
            int eq = value.indexOf('=');
            if (lines == null || eq <= 0) {
                return false;
            }
            String key = value.substring(0, eq).trim();
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                String trimmed = lines.get(i).trim();
                if (trimmed.startsWith(key + "=")) {
                    lines.set(i, value);
                    found = true;
                } else if (trimmed.startsWith("export " + key + "=")) {
                    lines.set(i, "export " + value);
                    found = true;
                }
            }
            if (found) {
                writeLines(path, lines);
            }
            return found;
        } catch (Exception e) {
            logger.error("updateConfig error:" + path, e);
            return false;
        }
    }

    /**
     * 删除包含 value 的行；文件不存在返回 false
     */
    public static boolean deleteConfig(String path, String value) {
        try {
            List<String> lines = readLines(path);
            if (lines == null) {
                return false;
            }
            if (lines.removeIf(line -> line.contains(value))) {
                writeLines(path, lines);
            }
            return true;
        } catch (Exception e) {
            logger.error("deleteConfig error:" + path, e);
            return false;
        }
    }

    /**
     * 迁移后的 Tomcat：catalina.sh 中的 CATALINA_HOME / CATALINA_BASE 指向它所在的 Tomcat 目录(bin 的上一级)
     */
    public static boolean updateConfigForTomcat(String catalinaPath) {
        File catalina = new File(catalinaPath);
        File tomcatHome = catalina.getAbsoluteFile().getParentFile() == null ? null : catalina.getAbsoluteFile().getParentFile().getParentFile();
        if (!catalina.isFile() || tomcatHome == null) {
            return false;
        }
        try {
            List<String> lines = readLines(catalinaPath);
            for (int i = 0; i < lines.size(); i++) {
                String trimmed = lines.get(i).trim();
                for (String key : new String[]{"CATALINA_HOME", "CATALINA_BASE"}) {
                    if (trimmed.startsWith(key + "=") || trimmed.startsWith("export " + key + "=")) {
                        lines.set(i, (trimmed.startsWith("export ") ? "export " : "") + key + "=" + tomcatHome.getAbsolutePath());
                    }
                }
            }
            writeLines(catalinaPath, lines);
            return true;
        } catch (Exception e) {
            logger.error("updateConfigForTomcat error:" + catalinaPath, e);
            return false;
        }
    }

    /**
     * weapp.conf 热修复：单机部署("true")时 upstream 的 server 都指向 127.0.0.1(端口不变)；集群部署不改
     */
    public static boolean nginxFixweapp(String weappPath, String isStandAlone) {
        try {
            List<String> lines = readLines(weappPath);
            if (lines == null) {
                return false;
            }
            if (!"true".equals(isStandAlone)) {
                return true;
            }
            boolean inUpstream = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                if (trimmed.startsWith("upstream ")) {
                    inUpstream = true;
                } else if (inUpstream && trimmed.startsWith("}")) {
                    inUpstream = false;
                } else if (inUpstream) {
                    Matcher matcher = UPSTREAM_SERVER.matcher(line);
                    if (matcher.matches()) {
                        lines.set(i, matcher.group(1) + "127.0.0.1" + matcher.group(3));
                    }
                }
            }
            writeLines(weappPath, lines);
            return true;
        } catch (Exception e) {
            logger.error("nginxFixweapp error:" + weappPath, e);
            return false;
        }
    }

    public static String getNginxConfig(String path) {
        try {
            File file = new File(path);
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            logger.error("getNginxConfig error:" + path, e);
            return null;
        }
    }

    /**
     * 第一行以 "键=" 或 "export 键=" 开头的行中 = 之后的值(去掉两端引号)；没有返回 null
     */
    public static String getConfigValue(String path, String key) {
        try {
            List<String> lines = readLines(path);
            if (lines == null) {
                return null;
            }
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("export ")) {
                    trimmed = trimmed.substring("export ".length()).trim();
                }
                if (trimmed.startsWith(key + "=")) {
                    return StrUtil.strip(trimmed.substring(key.length() + 1).trim(), "\"");
                }
            }
        } catch (Exception e) {
            logger.error("getConfigValue error:" + path, e);
        }
        return null;
    }

    /**
     * 读取本机安装配置(robot 配置 migration.installConf，默认 &lt;robot&gt;/conf/install.conf)，
     * 每行 "服务名=端口" 或 "服务名:端口"，# 开头为注释
     */
    public static List<Map<String, String>> parseInstallConf() {
        List<Map<String, String>> list = new ArrayList<>();
        String path = (String) UtilProperties.getInstance().get("migration.installConf");
        if (StrUtil.isBlank(path)) {
            path = HelperRobot.getInstance().getRobotRootPath() + File.separator + "conf" + File.separator + "install.conf";
        }
        try {
            List<String> lines = readLines(path.trim());
            if (lines == null) {
                return list;
            }
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] parts = trimmed.split("[=:]", 2);
                Map<String, String> map = new LinkedHashMap<>();
                map.put("serverName", parts[0].trim());
                map.put("serverPort", parts.length > 1 ? parts[1].trim() : "");
                list.add(map);
            }
        } catch (Exception e) {
            logger.error("parseInstallConf error:" + path, e);
        }
        return list;
    }

    /**
     * 为环境检查脚本写 &lt;path&gt;/checkEnv.properties
     */
    public static void buidConfigForCheckEnv(String path, String serverName, String serverPort, String ip, String javaHome) {
        List<String> lines = new ArrayList<>();
        lines.add("serverName=" + StrUtil.nullToEmpty(serverName));
        lines.add("serverPort=" + StrUtil.nullToEmpty(serverPort));
        lines.add("ip=" + StrUtil.nullToEmpty(ip));
        lines.add("javaHome=" + StrUtil.nullToEmpty(javaHome));
        try {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("无法创建目录:" + path);
            }
            writeLines(new File(dir, CHECK_ENV_CONF).getAbsolutePath(), lines);
        } catch (Exception e) {
            logger.error("buidConfigForCheckEnv error:" + path, e);
        }
    }

    /**
     * 迁移后的服务启动脚本 &lt;installPath&gt;/bin/*.sh：源 IP 换成目标 IP，源安装路径换成 installPath，
     * jdkPath 不为空时 JAVA_HOME 指向它。没有 bin/catalina.sh 时返回 false
     */
    public static boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String sourceInstallPath, String jdkPath) {
        File bin = new File(installPath, "bin");
        if (!new File(bin, "catalina.sh").isFile()) {
            return false;
        }
        File[] scripts = bin.listFiles(f -> f.isFile() && f.getName().endsWith(".sh"));
        try {
            for (File script : scripts) {
                String content = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
                String changed = replaceAll(content, sourceIp, targetIp);
                changed = replaceAll(changed, sourceInstallPath, installPath);
                if (!changed.equals(content)) {
                    Files.write(script.toPath(), changed.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (StrUtil.isNotBlank(jdkPath)) {
                String catalinaSh = new File(bin, "catalina.sh").getAbsolutePath();
                if (!updateConfig(catalinaSh, "JAVA_HOME=" + jdkPath) && !addConfig(catalinaSh, "JAVA_HOME=" + jdkPath)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("modifyServerCatalinaSh error:" + installPath, e);
            return false;
        }
    }

    /**
     * gateway 迁移：installPath 下的 *.yml、*.yaml、*.properties、*.conf、*.sh、*.service 中
     * 旧端口换成新端口、旧 IP 换成新 IP、旧路径换成新路径；返回修改过的文件数
     */
    public static int handlerGateWay(String serverName, String lastPort, String port, String lastIp, String newIp, String lastPath, String installPath) {
        List<File> files = new ArrayList<>();
        collect(new File(installPath), files);
        int changedCount = 0;
        for (File file : files) {
            try {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                String changed = replaceAll(content, lastIp, newIp);
                changed = replaceAll(changed, lastPath, installPath);
                if (StrUtil.isNotBlank(lastPort) && StrUtil.isNotBlank(port)) {
                    changed = changed.replaceAll("(?<!\\d)" + Pattern.quote(lastPort) + "(?!\\d)", Matcher.quoteReplacement(port));
                }
                if (!changed.equals(content)) {
                    Files.write(file.toPath(), changed.getBytes(StandardCharsets.UTF_8));
                    changedCount++;
                }
            } catch (IOException e) {
                logger.error(serverName + " handlerGateWay error:" + file, e);
            }
        }
        return changedCount;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                collect(child, files);
            } else if (name.endsWith(".yml") || name.endsWith(".yaml") || name.endsWith(".properties") || name.endsWith(".conf")
                    || name.endsWith(".sh") || name.endsWith(".service")) {
                files.add(child);
            }
        }
    }

    private static String replaceAll(String content, String from, String to) {
        if (StrUtil.isEmpty(from) || to == null || from.equals(to)) {
            return content;
        }
        return content.replace(from, to);
    }

    private static List<String> readLines(String path) throws IOException {
        File file = new File(path);
        return file.isFile() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : null;
    }

    private static void writeLines(String path, List<String> lines) throws IOException {
        Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
    }
}
