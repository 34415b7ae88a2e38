package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.robot.e10.util.BakupSystemLogger;
import weaver.monitor.util.PropUtil;

/**
 * 代理节点上 nginx 的 HTTPS 配置：weapp.conf 改端口/回滚、ssl_file 备份、证书引用更新、cas-core 外网地址
 */
public class HttpsConfigService {

    private static String weappConf(String installPath) {
        return installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
    }

    private static String bakPath(String installPath, String currentTime) {
        return weappConf(installPath) + "_" + currentTime + "_bak";
    }

    public String getProcessUsingPort(int port) {
        return NodeCopyService.getProcessUsingPort(port);
    }

    /**
     * weapp.conf 先备份为 weapp.conf_&lt;currentTime&gt;_bak（bakFilePath 为证书所在目录，ssl_certificate 指向它），
     * 再把 ssl 监听端口改为 port
     */
    public boolean modifySlbWeappConfigFile(String installPath, String bakFilePath, String port, String currentTime) {
        String conf = weappConf(installPath);
        if (!new File(conf).isFile() || !port.matches("\\d+")) {
            BakupSystemLogger.info("weapp.conf不存在或端口不对:" + conf + "//" + port);
            return false;
        }
        try {
            FileUtil.copy(new File(conf), new File(bakPath(installPath, currentTime)), true);
            String content = new String(Files.readAllBytes(new File(conf).toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("listen\\s+(\\d+)\\s+ssl").matcher(content);
            if (m.find()) {
                content = m.replaceAll("listen " + port + " ssl");
            } else {
                content = content.replaceFirst("(listen\\s+\\d+\\s*;)", "$1\n        listen " + port + " ssl;");
            }
            if (bakFilePath != null && !bakFilePath.isEmpty()) {
                content = content.replaceAll("(ssl_certificate\\s+)[^;]*?([^/\\s;]+\\.(?:crt|pem))\\s*;",
                        Matcher.quoteReplacement("ssl_certificate " + bakFilePath + File.separator) + "$2;");
                content = content.replaceAll("(ssl_certificate_key\\s+)[^;]*?([^/\\s;]+\\.key)\\s*;",
                        Matcher.quoteReplacement("ssl_certificate_key " + bakFilePath + File.separator) + "$2;");
            }
            Files.write(new File(conf).toPath(), content.getBytes(StandardCharsets.UTF_8));
            BakupSystemLogger.info("weapp.conf修改完成:" + conf);
            return true;
        } catch (Exception e) {
            BakupSystemLogger.info("修改weapp.conf失败:" + e);
            return false;
        }
    }

    /** 用 weapp.conf_&lt;currentTime&gt;_bak 还原 weapp.conf */
    public boolean httpsConfigFaildRookBak(String currentTime, String installPath) {
        File bak = new File(bakPath(installPath, currentTime));
        if (!bak.isFile()) {
            BakupSystemLogger.info("weapp.conf文件备份不存在，无法回滚");
            return false;
        }
        FileUtil.copy(bak, new File(weappConf(installPath)), true);
        return true;
    }

    /** cas-core 配置中设置 https 外网访问地址 */
    public boolean httpsModifyE10CasCoreConfig(String sourceNacosPath, String value) {
        File file = new File(sourceNacosPath);
        if (!file.isFile()) {
            BakupSystemLogger.info("找不到weaver-common-cas-core.properties配置:" + sourceNacosPath);
            return false;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("weaver.cas.private.single.custom.domains", value);
        return PropUtil.putSafeObjectProperties(file.getAbsolutePath(), map);
    }

    /** ssl_file 下 .pem/.crt/.key 重命名为 *_bak_&lt;currentTime&gt; */
    public boolean httpsSslFileBackup(String installPath, String currentTime) {
        File sslDir = new File(installPath, "ssl_file");
        if (!sslDir.exists()) {
            return sslDir.mkdirs();
        }
        File[] files = sslDir.listFiles();
        boolean flag = true;
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".pem") || name.endsWith(".crt") || name.endsWith(".key")) {
                    flag &= f.renameTo(new File(f.getAbsolutePath() + "_bak_" + currentTime));
                }
            }
        }
        return flag;
    }

    /** conf.d 下三个 ssl 配置的证书引用改为 server.&lt;certExt&gt; 与 server.key */
    public boolean updateNginxConfigCertRef(String installPath, String certExt) {
        String confdPath = installPath + File.separator + "conf.d";
        String[] configFiles = {"weaver_ssl.conf", "7070-ssl.conf", "5222-ssl.streamconf"};
        String certRegex = "(ssl_certificate\\s+)([^;\\r\\n]*?)([^/\\s;]+\\.(?:crt|pem))";
        String keyRegex = "(ssl_certificate_key\\s+)([^;\\r\\n]*?)([^/\\s;]+\\.key)";
        boolean allSuccess = true;
        for (String fileName : configFiles) {
            File configFile = new File(confdPath, fileName);
            if (!configFile.exists()) {
                BakupSystemLogger.info(fileName + "不存在，跳过证书引用更新");
                continue;
            }
            try {
                String content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
                content = content.replaceAll(certRegex, "$1$2server." + certExt).replaceAll(keyRegex, "$1$2server.key");
                Files.write(configFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                BakupSystemLogger.info("更新" + fileName + "中的证书引用失败:" + e);
                allSuccess = false;
            }
        }
        return allSuccess;
    }
}
