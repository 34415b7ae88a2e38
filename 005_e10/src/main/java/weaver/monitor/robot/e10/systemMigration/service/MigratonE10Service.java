package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 系统迁移目标端：解开迁移包，把源环境的 ip、端口、安装路径、配置中心地址等改成本环境的值。
 */
public class MigratonE10Service {

    /** 源/目标 nacos 地址（由 migrationE10MicroServer 设置） */
    public static String lastNacosUrl;
    public static String nowNacosUrl;
    /** 单体环境 */
    public static boolean standAlone = false;

    /** 配置中心地址、远程配置地址在 catalina.sh 中的参数名 */
    static final String CONFIG_CENTER_KEY = "weaver.framework.configcenter.address";
    static final String REMOTE_CONFIG_KEY = "weaver.framework.remote.address";

    /** 要改写的文本配置文件 */
    private static final String[] CONF_SUFFIX = {".sh", ".properties", ".yml", ".yaml", ".xml", ".conf", ".cfg", ".txt", ".json"};

    private static final String[] AROUND_SERVERS = {"redis", "zookeeper", "mongodb", "elasticsearch", "nginx", "weaver-im", "rocketmq", "kafka"};

    // ------------------------------------------------------------------ 文件工具

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static void write(String path, String content) throws IOException {
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** 文件中 from 全部替换成 to，文件不存在返回 false */
    static boolean replaceAll(String path, String from, String to) {
        if (path == null || from == null || to == null || from.isEmpty() || !new File(path).isFile()) {
            return false;
        }
        try {
            String content = read(path);
            if (content.contains(from)) {
                write(path, content.replace(from, to));
            }
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("替换" + path + "失败:" + e);
            return false;
        }
    }

    private static boolean isConf(Path p) {
        String name = p.getFileName().toString();
        for (String suffix : CONF_SUFFIX) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    static List<Path> confFiles(String dir) throws IOException {
        if (!new File(dir).isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(new File(dir).toPath())) {
            return walk.filter(Files::isRegularFile).filter(MigratonE10Service::isConf)
                    .filter(p -> !p.toString().contains(File.separator + "logs" + File.separator))
                    .collect(Collectors.toList());
        }
    }

    /** catalina.sh 中 -Dkey=value 的值改为 value */
    static boolean setJvmArg(String catalinaPath, String key, String value) {
        try {
            String content = read(catalinaPath);
            Pattern p = Pattern.compile("-D" + Pattern.quote(key) + "=[^\\s\"']*");
            Matcher m = p.matcher(content);
            if (!m.find()) {
                SystemMigrationLogger.info(catalinaPath + "中没有-D" + key);
                return false;
            }
            write(catalinaPath, m.replaceAll(Matcher.quoteReplacement("-D" + key + "=" + value)));
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("修改" + catalinaPath + "失败:" + e);
            return false;
        }
    }

    // ------------------------------------------------------------------ 静态方法

    /** 清理历史迁移文件夹 */
    public static void clearMigrationFile() {
        File dir = new File(ZipFolderService.MIGRATION_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                FileUtil.del(f);
            }
        }
    }

    /** 检查安装目录下是否还有周边服务，返回找到的服务（逗号分隔），没有返回空串 */
    public static String checkAroudClear(String aroundInstallPath) {
        File dir = new File(aroundInstallPath);
        File[] files = dir.listFiles(File::isDirectory);
        List<String> found = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                for (String s : AROUND_SERVERS) {
                    if (f.getName().toLowerCase().contains(s)) {
                        found.add(f.getName());
                        break;
                    }
                }
            }
        }
        return String.join(",", found);
    }

    /** leveldb 的 cfg 中 slave 行的 ip 改为 ip */
    public static boolean replaceCfgSlave(String cfgPath, String ip) {
        if (cfgPath == null || !new File(cfgPath).isFile()) {
            SystemMigrationLogger.info("leveldb的cfg文件不存在:" + cfgPath);
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(new File(cfgPath).toPath(), StandardCharsets.UTF_8);
            List<String> out = new ArrayList<>();
            for (String line : lines) {
                if (line.toLowerCase().contains("slave")) {
                    line = line.replaceAll("\\d{1,3}(\\.\\d{1,3}){3}", ip);
                }
                out.add(line);
            }
            Files.write(new File(cfgPath).toPath(), out, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("修改" + cfgPath + "失败:" + e);
            return false;
        }
    }

    /** catalina.sh 设置 export JAVA_HOME=jdkPath（已有则替换，没有则加在首行之后） */
    public static boolean exportJavaHomePath(String jdkPath, String catalinaPath) {
        if (jdkPath == null || jdkPath.isEmpty() || catalinaPath == null || !new File(catalinaPath).isFile()) {
            return false;
        }
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(new File(catalinaPath).toPath(), StandardCharsets.UTF_8));
            String export = "export JAVA_HOME=" + jdkPath;
            boolean done = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (!line.startsWith("#") && line.startsWith("export JAVA_HOME=")) {
                    lines.set(i, export);
                    done = true;
                }
            }
            if (!done) {
                lines.add(lines.isEmpty() || !lines.get(0).startsWith("#!") ? 0 : 1, export);
            }
            Files.write(new File(catalinaPath).toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("设置JAVA_HOME失败:" + e);
            return false;
        }
    }

    // ------------------------------------------------------------------ catalina.sh

    public boolean replaceCatalinaShConfigAddress(String catalinaFilePath, String url) {
        return setJvmArg(catalinaFilePath, CONFIG_CENTER_KEY, url);
    }

    public boolean fixCatalinaShRemoteConfig(String catalinaFilePath, String url) {
        return setJvmArg(catalinaFilePath, REMOTE_CONFIG_KEY, url);
    }

    /**
     * 代理服务的 catalina.sh：E10 地址、nginx 地址、其他服务地址，server.xml 的 HTTP 端口，JAVA_HOME
     */
    public boolean fixCatalinaShForRobotService(String e10AddressUrl, String nowNginxUrl, String otherAddressUrl, String catalinaSh,
                                                String serverXml, String serverPort, String serverName, String jdkPath) {
        if (!new File(catalinaSh).isFile() || !new File(serverXml).isFile()) {
            SystemMigrationLogger.info(serverName + "找不到catalina.sh或server.xml");
            return false;
        }
        boolean flag = setJvmArg(catalinaSh, CONFIG_CENTER_KEY, e10AddressUrl);
        setJvmArg(catalinaSh, "weaver.nginx.address", nowNginxUrl);
        if (otherAddressUrl != null && !otherAddressUrl.isEmpty()) {
            setJvmArg(catalinaSh, REMOTE_CONFIG_KEY, otherAddressUrl);
        }
        if (serverPort != null && serverPort.matches("\\d+")) {
            try {
                String xml = read(serverXml);
                write(serverXml, xml.replaceFirst("(<Connector\\s+port=\")\\d+(\"[^>]*protocol=\"HTTP)", "$1" + serverPort + "$2"));
            } catch (IOException e) {
                SystemMigrationLogger.info("修改server.xml失败:" + e);
                flag = false;
            }
        }
        if (jdkPath != null && !jdkPath.isEmpty()) {
            exportJavaHomePath(jdkPath, catalinaSh);
        }
        return flag;
    }

    // ------------------------------------------------------------------ 迁移

    /** 解开迁移包到 installPath/serverDirName，返回该目录 */
    private File unpack(String installPath, String sourceFileName, String serverDirName) {
        File zip = new File(sourceFileName);
        if (!zip.isFile()) {
            SystemMigrationLogger.info("迁移包不存在:" + sourceFileName);
            return null;
        }
        File target = new File(installPath);
        target.mkdirs();
        ZipUtil.unzip(zip, target);
        File serverDir = new File(target, serverDirName);
        return serverDir.isDirectory() ? serverDir : null;
    }

    public boolean migrationServer(String installPath, String lastIp, String sourceFileName, String serverDirName, String ip,
                                   String lastInstallPath, String lastPort, String nowPort, String sourceNameSpace,
                                   String newNameSpace, String jdkPath, String lastNginxUrl, String nowNginxUrl) {
        File serverDir = unpack(installPath, sourceFileName, serverDirName);
        if (serverDir == null) {
            return false;
        }
        try {
            for (Path p : confFiles(serverDir.getAbsolutePath())) {
                String f = p.toString();
                replaceAll(f, lastInstallPath, installPath);
                if (!standAlone && lastNacosUrl != null && nowNacosUrl != null) {
                    replaceAll(f, lastNacosUrl, nowNacosUrl);
                }
                if (lastNginxUrl != null && nowNginxUrl != null) {
                    replaceAll(f, lastNginxUrl, nowNginxUrl);
                }
                if (ip != null) {
                    replaceAll(f, lastIp, ip);
                }
                if (lastPort != null && nowPort != null && !lastPort.equals(nowPort)) {
                    replaceAll(f, ":" + lastPort, ":" + nowPort);
                }
                if (sourceNameSpace != null && newNameSpace != null) {
                    replaceAll(f, sourceNameSpace, newNameSpace);
                }
            }
            String catalina = serverDir + File.separator + "bin" + File.separator + "catalina.sh";
            if (jdkPath != null && !jdkPath.isEmpty() && new File(catalina).isFile()) {
                exportJavaHomePath(jdkPath, catalina);
            }
            chmodScripts(serverDir);
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("迁移服务失败:" + e);
            return false;
        }
    }

    private static void chmodScripts(File serverDir) {
        File[] scripts = new File(serverDir, "bin").listFiles(f -> f.getName().endsWith(".sh"));
        if (scripts != null) {
            for (File s : scripts) {
                s.setExecutable(true);
            }
        }
    }

    /** Windows 迁到 Linux：解包后 .sh 去掉 \r 并可执行 */
    public boolean migrationServerWindowsToLinux(String installPath, String sourceFileName, String serverDirName) {
        File serverDir = unpack(installPath, sourceFileName, serverDirName);
        if (serverDir == null) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(serverDir.toPath())) {
            for (Path p : walk.filter(x -> x.toString().endsWith(".sh")).collect(Collectors.toList())) {
                String content = read(p.toString());
                write(p.toString(), content.replace("\r\n", "\n"));
                p.toFile().setExecutable(true);
            }
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("Windows迁移Linux处理失败:" + e);
            return false;
        }
    }

    /** 安装目录的配置文件中仍含源环境 ip 的，返回“ip:文件”列表；没有返回空串 */
    public String checkSourceIpExistNowEnv(String ips, String serverName, String installPath) {
        List<String> hits = new ArrayList<>();
        try {
            for (Path p : confFiles(installPath)) {
                String content = read(p.toString());
                for (String ip : ips.split(",")) {
                    if (!ip.trim().isEmpty() && content.contains(ip.trim())) {
                        hits.add(ip.trim() + ":" + p);
                    }
                }
            }
        } catch (IOException e) {
            SystemMigrationLogger.info(serverName + "检测源ip失败:" + e);
            return serverName + "检测源ip失败:" + e;
        }
        return hits.isEmpty() ? "" : serverName + "中仍含源环境ip:" + String.join(";", hits);
    }

    /** e10-front：迁移包中的 build 目录覆盖安装目录的 build（原目录备份）；合并部署时在 html 下 */
    public boolean e10frontBuildHandler(String sourceFileName, String installPath, String mergeNginxFront) {
        File zip = new File(sourceFileName);
        if (!zip.isFile()) {
            return false;
        }
        File tmp = new File(MonitroConfig.init().resinHome, "migration" + File.separator + "front_" + System.currentTimeMillis());
        try {
            ZipUtil.unzip(zip, tmp);
            File build;
            try (Stream<Path> walk = Files.walk(tmp.toPath())) {
                build = walk.filter(p -> Files.isDirectory(p) && p.getFileName().toString().equals("build")).map(Path::toFile).findFirst().orElse(null);
            }
            if (build == null) {
                SystemMigrationLogger.info("迁移包中没有build目录");
                return false;
            }
            File target = "true".equalsIgnoreCase(mergeNginxFront) ? new File(installPath, "html" + File.separator + "build") : new File(installPath, "build");
            if (target.exists()) {
                FileUtil.move(target, new File(target.getParentFile(), "build_bak_" + System.currentTimeMillis()), true);
            }
            FileUtil.copyContent(build, target, true);
            return true;
        } catch (Exception e) {
            SystemMigrationLogger.info("处理e10-front的build目录失败:" + e);
            return false;
        } finally {
            FileUtil.del(tmp);
        }
    }

    /** IM 的 imConfig.txt 中源 ip/端口改为目标的 */
    public boolean imConfigTxtUpdatePwd(String sourceIp, String targetIp, String lastPort, String nowPort) {
        String conf = MonitroConfig.init().resinHome + File.separator + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
        boolean flag = replaceAll(conf, sourceIp, targetIp);
        if (flag && lastPort != null && nowPort != null) {
            replaceAll(conf, ":" + lastPort, ":" + nowPort);
        }
        return flag;
    }

    /** weaver-im 的数据库配置：dbprox 的 mysql yml 与 weaver.properties 中源 ip/端口改为目标的 */
    public boolean handlerWeaverImDbMsg(String sourceIp, String targetIp, String dbproxMysqlYmlPath, String weaverProperties,
                                        String lastPort, String nowPort) {
        boolean flag = true;
        for (String f : new String[]{dbproxMysqlYmlPath, weaverProperties}) {
            if (!replaceAll(f, sourceIp, targetIp)) {
                flag = false;
                continue;
            }
            if (lastPort != null && nowPort != null && !lastPort.isEmpty() && !nowPort.isEmpty()) {
                replaceAll(f, sourceIp.equals(targetIp) ? ":" + lastPort : targetIp + ":" + lastPort,
                        sourceIp.equals(targetIp) ? ":" + nowPort : targetIp + ":" + nowPort);
            }
        }
        return flag;
    }

    /** leveldb 安装目录下所有 cfg 的 slave ip 改为 ip */
    public boolean levelDbModify(String installPath, String ip) {
        try (Stream<Path> walk = Files.walk(new File(installPath).toPath())) {
            List<Path> cfgs = walk.filter(p -> p.toString().endsWith(".cfg")).collect(Collectors.toList());
            if (cfgs.isEmpty()) {
                return false;
            }
            boolean flag = true;
            for (Path p : cfgs) {
                flag &= replaceCfgSlave(p.toString(), ip);
            }
            return flag;
        } catch (IOException e) {
            SystemMigrationLogger.info("leveldb修改失败:" + e);
            return false;
        }
    }
}
