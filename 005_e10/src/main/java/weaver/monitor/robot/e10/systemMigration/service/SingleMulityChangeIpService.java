package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * 代理节点上的更换 IP：取源 IP、备份配置、替换配置中的 IP
 */
public class SingleMulityChangeIpService {

    private static final Pattern IP = Pattern.compile("(?<![\\d.])(\\d{1,3}(?:\\.\\d{1,3}){3})(?![\\d.])");

    /** type=dir 时取目录下全部配置文件，否则 path 为单个文件；返回其中出现的 IPv4（不含127.0.0.1/0.0.0.0） */
    public static Set<String> getSourceIpByConfig(String type, String path) {
        Set<String> ips = new LinkedHashSet<>();
        try {
            List<Path> files = "dir".equalsIgnoreCase(type) ? MigratonE10Service.confFiles(path)
                    : java.util.Collections.singletonList(new File(path).toPath());
            for (Path p : files) {
                String content = ZookeeperService.readFileToString(p.toString());
                if (content == null) {
                    continue;
                }
                Matcher m = IP.matcher(content);
                while (m.find()) {
                    String ip = m.group(1);
                    if (!"127.0.0.1".equals(ip) && !"0.0.0.0".equals(ip)) {
                        ips.add(ip);
                    }
                }
            }
        } catch (Exception e) {
            SystemMigrationLogger.info("获取源IP失败:" + e);
        }
        return ips;
    }

    /** 主控 IP 变了：代理节点接受调用的主控 IP 改为 masterIp */
    public static String checkNettyAndRobotProperties(String masterIp) {
        try {
            UtilProperties.getInstance().store("weaver.monitor.robot.salt.ip", masterIp);
            return "success";
        } catch (Exception e) {
            SystemMigrationLogger.info("修改robot.properties失败:" + e);
            return "代理节点修改robot.properties失败:" + e.getMessage();
        }
    }

    private static String configCenterPath(String installPath) {
        return installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
    }

    private static String replaceDir(String dirPath, Map<String, String> changeIpMap) {
        File[] files = new File(dirPath).listFiles(File::isFile);
        if (files == null || files.length < 1) {
            return "目录不存在或没有文件：" + dirPath;
        }
        for (File file : files) {
            String res = replaceFile(file.getAbsolutePath(), changeIpMap);
            if (!"success".equals(res)) {
                return res;
            }
        }
        return "success";
    }

    private static String replaceFile(String filePath, Map<String, String> changeIpMap) {
        for (Map.Entry<String, String> e : changeIpMap.entrySet()) {
            if (!MigratonE10Service.replaceAll(filePath, e.getKey(), e.getValue())) {
                return "文件修改失败：" + filePath + "////" + e.getKey() + "////" + e.getValue();
            }
        }
        return "success";
    }

    /** 按服务替换配置中的 IP（源IP -> 目标IP） */
    public static String changeMethodEntry(String serverName, String ip, String installPath, Map<String, String> changeIpMap) {
        String catalina = installPath + File.separator + "bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh");
        String res = "success";
        if ("E10".equals(serverName) || "weaver-secondev-service".equals(serverName)) {
            res = replaceDir(configCenterPath(installPath), changeIpMap);
            if ("success".equals(res)) {
                res = replaceFile(catalina, changeIpMap);
            }
        } else if ("weaver-im".equals(serverName)) {
            res = replaceDir(configCenterPath(installPath), changeIpMap);
            if ("success".equals(res)) {
                res = replaceDir(installPath + File.separator + "config" + File.separator + "etc", changeIpMap);
            }
        } else if ("weaver-intunifyauth-backserver".equals(serverName)) {
            res = replaceFile(catalina, changeIpMap);
        } else if ("nginx".equals(serverName)) {
            res = replaceDir(installPath + File.separator + "conf.d", changeIpMap);
        }
        SystemMigrationLogger.info(ip + "的" + serverName + "修改配置文件结果：" + res);
        return res;
    }

    /** 更换IP前把安装目录（不含logs/temp）备份到 bak_db_ip_bak/changeIp/serverName.zip */
    public boolean bakUpAllConfig(String installPath, String serverName) {
        return new ZipFolderService().bakupReplaceConfig(installPath, serverName, "changeIp");
    }

    /** 单机/多机换IP：配置中心目录、catalina 启动脚本中 sourceIp 换成 targetIp */
    public boolean changeIp(String configCenterPath, String serverName, String sourceIp, String targetIp, String installPath) {
        Map<String, String> map = new java.util.HashMap<>();
        map.put(sourceIp, targetIp);
        String res = replaceDir(configCenterPath, map);
        if ("success".equals(res) && installPath != null) {
            String catalina = installPath + File.separator + "bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh");
            if (new File(catalina).isFile()) {
                res = replaceFile(catalina, map);
            }
        }
        SystemMigrationLogger.info(serverName + "换IP结果:" + res);
        return "success".equals(res);
    }
}
