package weaver.monitor.robot.e10.service.secondev;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import cn.hutool.crypto.SecureUtil;

/**
 * 二开文件比对：共享目录与服务安装目录逐文件（相对路径 + MD5）比较；服务 lib 目录的 jar 清单
 */
public class SecondevFileCompareService {

    static Map<String, String> md5Map(File root, List<String> suffixes) throws IOException {
        Map<String, String> map = new TreeMap<>();
        if (!root.isDirectory()) {
            return map;
        }
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String name = p.getFileName().toString();
                if (suffixes.isEmpty() || suffixes.stream().anyMatch(name::endsWith)) {
                    map.put(root.toPath().relativize(p).toString().replace(File.separatorChar, '/'), SecureUtil.md5(p.toFile()));
                }
            }
        }
        return map;
    }

    /** rootPath 下的文件在 installPath 中：缺失 missing，内容不同 different，只在安装目录有的不算 */
    public static Map<String, Object> serviceCompare(String rootPath, String installPath, String serverName, String suffixList) {
        if (StringUtils.isBlank(rootPath) || !new File(rootPath).isDirectory()) {
            return SecondevUtil.fail("共享目录不存在:" + rootPath);
        }
        List<String> suffixes = StringUtils.isBlank(suffixList) ? new ArrayList<>()
                : Arrays.stream(suffixList.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        try {
            Map<String, String> share = md5Map(new File(rootPath), suffixes);
            Map<String, String> install = md5Map(new File(installPath), suffixes);
            List<String> missing = new ArrayList<>();
            List<String> different = new ArrayList<>();
            for (Map.Entry<String, String> e : share.entrySet()) {
                String other = install.get(e.getKey());
                if (other == null) {
                    missing.add(e.getKey());
                } else if (!other.equals(e.getValue())) {
                    different.add(e.getKey());
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("serverName", serverName);
            data.put("total", share.size());
            data.put("missing", missing);
            data.put("different", different);
            data.put("same", missing.isEmpty() && different.isEmpty());
            return SecondevUtil.success(data);
        } catch (IOException e) {
            return SecondevUtil.fail("比对失败:" + e.getMessage());
        }
    }

    /** 服务的 lib 目录（WEB-INF/lib，没有则 lib）下的 jar：名称、大小、MD5 */
    public static Map<String, Object> scanServerLibDir(String installPath, String ip, String serverId, String serverName) {
        File lib = new File(installPath, "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib");
        if (!lib.isDirectory()) {
            lib = new File(installPath, "WEB-INF" + File.separator + "lib");
        }
        if (!lib.isDirectory()) {
            lib = new File(installPath, "lib");
        }
        File[] jars = lib.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) {
            return SecondevUtil.fail("找不到lib目录:" + installPath);
        }
        Arrays.sort(jars);
        List<Map<String, Object>> list = new ArrayList<>();
        for (File jar : jars) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", jar.getName());
            m.put("size", jar.length());
            m.put("md5", SecureUtil.md5(jar));
            list.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ip", ip);
        data.put("serverId", serverId);
        data.put("serverName", serverName);
        data.put("libPath", lib.getAbsolutePath());
        data.put("jars", list);
        return SecondevUtil.success(data);
    }
}
