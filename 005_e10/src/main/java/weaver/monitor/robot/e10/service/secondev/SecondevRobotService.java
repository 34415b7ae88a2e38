package weaver.monitor.robot.e10.service.secondev;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.robot.e10.service.JNotifyService;
import weaver.monitor.robot.e10.service.secondev.secDep.JarDepencyAnalyzerWithLazy;

/**
 * 二开文件在代理节点上的处理：共享目录文件信息、删除记录、重启前替换、历史 jar、打包、备份清理、jar 依赖。
 * 重启前被替换/删除的文件备份在 app/secondev_bak/&lt;服务名&gt;/&lt;时间&gt;。
 */
public class SecondevRobotService {
    private static final Logger logger = LogManager.getLogger(SecondevRobotService.class.getName());

    static File bakRoot(String serverName) {
        return new File(RuntimeUtil.getAppPath() + File.separator + "secondev_bak", serverName);
    }

    /** 删除给定文件，返回删除成功的 */
    public Map<String, Object> removeSecondevFile(List<String> list) {
        List<String> removed = new ArrayList<>();
        if (list != null) {
            for (String path : list) {
                File f = new File(path);
                if (f.exists() && FileUtil.del(f)) {
                    removed.add(path);
                }
            }
        }
        return SecondevUtil.success(removed);
    }

    /**
     * 重启前：安装目录中 dirName 下要删除的文件（delFileList，相对 dirName）备份后删除，
     * 再把共享目录 monitorDir 中的文件覆盖到 installPath/dirName（被覆盖的先备份）
     */
    public Map<String, Object> operateFileBeforeRestart(String installPath, String serverName, List<String> delFileList,
                                                        String dirName, String monitorDir) {
        File target = new File(installPath, StringUtils.defaultString(dirName));
        if (StringUtils.isBlank(installPath) || !new File(installPath).isDirectory()) {
            return SecondevUtil.fail("安装目录不存在:" + installPath);
        }
        File bak = new File(bakRoot(serverName), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        List<String> deleted = new ArrayList<>();
        List<String> copied = new ArrayList<>();
        try {
            if (delFileList != null) {
                for (String rel : delFileList) {
                    File f = new File(target, rel);
                    if (f.isFile()) {
                        FileUtil.copy(f, new File(bak, rel), true);
                        if (f.delete()) {
                            deleted.add(rel);
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(monitorDir) && new File(monitorDir).isDirectory()) {
                Path src = new File(monitorDir).toPath();
                try (Stream<Path> walk = Files.walk(src)) {
                    for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        String rel = src.relativize(p).toString();
                        File dest = new File(target, rel);
                        if (dest.isFile()) {
                            if (SecureUtil.md5(dest).equals(SecureUtil.md5(p.toFile()))) {
                                continue;
                            }
                            FileUtil.copy(dest, new File(bak, rel), true);
                        }
                        FileUtil.copy(p.toFile(), dest, true);
                        copied.add(rel);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("重启前处理二开文件失败", e);
            return SecondevUtil.fail("重启前处理二开文件失败:" + e.getMessage());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("deleted", deleted);
        data.put("copied", copied);
        data.put("bakPath", bak.getAbsolutePath());
        return SecondevUtil.success(data);
    }

    /** lib 中同名不同版本的 jar 只留最新修改的一个，其余移到备份目录 */
    public Map<String, Object> historyJarHander(String installPath, String serverName) {
        File lib = new File(installPath, "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib");
        if (!lib.isDirectory()) {
            lib = new File(installPath, "lib");
        }
        File[] jars = lib.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) {
            return SecondevUtil.fail("找不到lib目录:" + installPath);
        }
        Map<String, List<File>> byArtifact = new TreeMap<>();
        for (File jar : jars) {
            byArtifact.computeIfAbsent(jar.getName().replaceAll("-\\d[\\w.\\-]*\\.jar$", ""), k -> new ArrayList<>()).add(jar);
        }
        File bak = new File(bakRoot(serverName), "history_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        List<String> moved = new ArrayList<>();
        for (List<File> group : byArtifact.values()) {
            if (group.size() < 2) {
                continue;
            }
            group.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File old : group.subList(1, group.size())) {
                FileUtil.move(old, new File(bak, old.getName()), true);
                moved.add(old.getName());
            }
        }
        return SecondevUtil.success(moved);
    }

    /** 共享目录下的文件：相对路径、大小、修改时间、MD5 */
    public Map<String, Object> getSecondevFileInfos(String sharePath, String serverIp, String serverName) {
        if (StringUtils.isBlank(sharePath) || !new File(sharePath).isDirectory()) {
            return SecondevUtil.fail("共享目录不存在:" + sharePath);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Path root = new File(sharePath).toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", root.relativize(p).toString().replace(File.separatorChar, '/'));
                m.put("installPath", p.toString());
                m.put("size", p.toFile().length());
                m.put("createTime", p.toFile().lastModified());
                m.put("md5sum", SecureUtil.md5(p.toFile()));
                m.put("serverIp", serverIp);
                m.put("serviceName", serverName);
                list.add(m);
            }
        } catch (IOException e) {
            return SecondevUtil.fail("读取共享目录失败:" + e.getMessage());
        }
        return SecondevUtil.success(list);
    }

    /** 文件变动记录中共享目录下被删除、且现在仍不存在的文件 */
    public Map<String, Object> getSecondevDelInfo(String sharePath) {
        Set<String> deleted = new LinkedHashSet<>();
        File log = JNotifyService.changeLog();
        if (log.isFile() && StringUtils.isNotBlank(sharePath)) {
            String prefix = new File(sharePath).getAbsolutePath();
            try {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t");
                    if (parts.length == 3 && "ENTRY_DELETE".equals(parts[1]) && parts[2].startsWith(prefix) && !new File(parts[2]).exists()) {
                        deleted.add(parts[2]);
                    }
                }
            } catch (IOException e) {
                return SecondevUtil.fail("读取变动记录失败:" + e.getMessage());
            }
        }
        return SecondevUtil.success(new ArrayList<>(deleted));
    }

    /** 路径是否是挂载点（Linux 读 /proc/self/mounts；其他系统按否） */
    public static boolean isMountPoint(String sharePath) {
        if (StringUtils.isBlank(sharePath) || SystemUtils.IS_OS_WINDOWS) {
            return false;
        }
        File mounts = new File("/proc/self/mounts");
        if (!mounts.isFile()) {
            return false;
        }
        try {
            String path = new File(sharePath).getCanonicalPath();
            for (String line : Files.readAllLines(mounts.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\\s+");
                if (parts.length > 1 && parts[1].replace("\\040", " ").equals(path)) {
                    return true;
                }
            }
        } catch (IOException e) {
            logger.warn("读取挂载信息失败", e);
        }
        return false;
    }

    /** 共享目录下 ecode 的二开文件（排除 delFileList 中的） */
    public List<String> getEcodeSecFileList(String sharePath, List<String> delFileList) {
        List<String> list = new ArrayList<>();
        File ecode = new File(sharePath, "ecode");
        if (!ecode.isDirectory()) {
            return list;
        }
        try (Stream<Path> walk = Files.walk(ecode.toPath())) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String rel = new File(sharePath).toPath().relativize(p).toString().replace(File.separatorChar, '/');
                if (delFileList == null || !delFileList.contains(rel)) {
                    list.add(rel);
                }
            }
        } catch (IOException e) {
            logger.warn("读取ecode目录失败", e);
        }
        return list;
    }

    public String zipSecDevFile(String sharePath) {
        return zipSecDevFile(sharePath, null, null);
    }

    /** 共享目录打成 app/secondev_bak/secdev_&lt;时间&gt;.zip，返回 zip 路径 */
    public String zipSecDevFile(String sharePath, List<String> fileList, String zipName) {
        if (StringUtils.isBlank(sharePath) || !new File(sharePath).isDirectory()) {
            return null;
        }
        File dir = new File(RuntimeUtil.getAppPath(), "secondev_bak");
        dir.mkdirs();
        String name = StringUtils.defaultIfBlank(zipName, "secdev_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
        File zip = new File(dir, name);
        if (fileList == null || fileList.isEmpty()) {
            ZipUtil.zip(sharePath, zip.getAbsolutePath(), false);
        } else {
            File[] files = fileList.stream().map(f -> new File(sharePath, f)).filter(File::exists).toArray(File[]::new);
            ZipUtil.zip(zip, false, files);
        }
        return zip.getAbsolutePath();
    }

    /** 服务的备份目录中早于 reserveTime 天的删除，返回删除个数 */
    public static int dirClean(String serverName, String reserveTime) {
        File[] dirs = bakRoot(serverName).listFiles();
        if (dirs == null) {
            return 0;
        }
        String days = StringUtils.defaultIfBlank(reserveTime, "7").trim();
        if (!days.matches("\\d+")) {
            logger.info("保留天数不对:" + reserveTime);
            return 0;
        }
        long limit = System.currentTimeMillis() - Long.parseLong(days) * 24 * 3600 * 1000;
        int count = 0;
        for (File d : dirs) {
            if (d.lastModified() < limit && FileUtil.del(d)) {
                count++;
            }
        }
        return count;
    }

    /** 二开 jar 依赖 lib 中的哪些 jar */
    public static Map<String, Object> getDepList(String libPath, List<String> secJarList) {
        File lib = new File(libPath);
        if (!lib.isDirectory()) {
            return SecondevUtil.fail("lib目录不存在:" + libPath);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (secJarList != null) {
            for (String jar : secJarList) {
                data.put(jar, JarDepencyAnalyzerWithLazy.getDependencies(lib, jar));
            }
        }
        return SecondevUtil.success(data);
    }
}
