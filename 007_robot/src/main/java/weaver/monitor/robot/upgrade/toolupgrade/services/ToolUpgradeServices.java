package weaver.monitor.robot.upgrade.toolupgrade.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cn.hutool.http.HttpUtil;
import weaver.monitor.robot.core.util.UtilZip;
import weaver.monitor.robot.upgrade.toolupgrade.entity.UpgradeEditDetail;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.UtilShell;

/**
 * 运维工具自身升级的各步骤，结果为 {status: 1|0, msg, data}。
 */
public class ToolUpgradeServices {

    private static final Logger logger = LogManager.getLogger(ToolUpgradeServices.class);

    private static Map<String, Object> result(int status, String msg, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }

    /**
     * 把原目录改名为 原名_bak_yyyyMMddHHmmss，data 为新路径。
     */
    public Map<String, Object> renameSourceDir(String sourceDir) {
        File source = new File(sourceDir);
        if (!source.isDirectory()) {
            return result(0, "目录不存在：" + sourceDir, null);
        }
        File target = new File(source.getParentFile(), source.getName() + "_bak_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        if (!source.renameTo(target)) {
            return result(0, "目录改名失败：" + sourceDir, null);
        }
        return result(1, "目录改名成功", target.getAbsolutePath());
    }

    /**
     * 把升级包解压到其所在目录，包内顶层目录 zipInnerName 改名为 renameFileName，data 为解压后的目录。
     */
    public Map<String, Object> unzipToolUpgradePack(String absZipFilePath, String renameFileName, String zipInnerName) {
        File zip = new File(absZipFilePath);
        if (!zip.isFile()) {
            return result(0, "升级包不存在：" + absZipFilePath, null);
        }
        try {
            File parent = zip.getAbsoluteFile().getParentFile();
            UtilZip.unzipFileNatively(zip, parent);
            File inner = new File(parent, zipInnerName);
            File target = new File(parent, renameFileName);
            if (!inner.getCanonicalPath().equals(target.getCanonicalPath())) {
                if (!inner.isDirectory()) {
                    return result(0, "升级包内没有目录：" + zipInnerName, null);
                }
                if (target.exists() || !inner.renameTo(target)) {
                    return result(0, "解压后改名失败：" + renameFileName, null);
                }
            }
            return result(1, "解压成功", target.getAbsolutePath());
        } catch (Exception e) {
            logger.error("unzipToolUpgradePack error", e);
            return result(0, "解压失败：" + e.getMessage(), null);
        }
    }

    /**
     * 把配置文件中 JAVA_HOME 的值（JAVA_HOME=... 或 export JAVA_HOME=...）改为 newJdkPath。
     */
    public Map<String, Object> modifyJDKPath(String newJdkPath, String configPath) {
        File config = new File(configPath);
        if (!config.isFile()) {
            return result(0, "配置文件不存在：" + configPath, null);
        }
        try {
            List<String> lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
            int changed = 0;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                String prefix = trimmed.startsWith("export ") ? "export " : "";
                if (trimmed.startsWith(prefix + "JAVA_HOME=")) {
                    String indent = line.substring(0, line.indexOf(trimmed));
                    lines.set(i, indent + prefix + "JAVA_HOME=" + newJdkPath);
                    changed++;
                }
            }
            if (changed == 0) {
                return result(0, "配置文件中没有 JAVA_HOME：" + configPath, null);
            }
            Files.write(config.toPath(), lines, StandardCharsets.UTF_8);
            return result(1, "修改JDK路径成功", changed);
        } catch (Exception e) {
            logger.error("modifyJDKPath error", e);
            return result(0, "修改JDK路径失败：" + e.getMessage(), null);
        }
    }

    /**
     * 逐项修改升级目录中的配置；值为空的项取备份目录中同一文件的原值。data 为改成功的项数。
     */
    public Map<String, Object> modifyConfigMethod(String modifyDirPath, String bakSurcePath, List<UpgradeEditDetail> detailList) {
        int done = 0;
        List<String> failed = new ArrayList<>();
        for (UpgradeEditDetail detail : detailList) {
            String target = new File(modifyDirPath, detail.getFilePath()).getAbsolutePath();
            String value = detail.getValue();
            if (value == null || value.isEmpty()) {
                value = PropUtil.getProperties(new File(bakSurcePath, detail.getFilePath()).getAbsolutePath(), detail.getKey());
            }
            if (value == null) {
                failed.add(detail.getFilePath() + ":" + detail.getKey());
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put(detail.getKey(), value);
            if (PropUtil.putSafeObjectProperties(target, map)) {
                done++;
            } else {
                failed.add(detail.getFilePath() + ":" + detail.getKey());
            }
        }
        return failed.isEmpty() ? result(1, "修改配置成功", done) : result(0, "修改配置失败：" + failed, done);
    }

    /**
     * 检查升级后工具是否可用：check_success_type 为 http 时请求 httpCurl，否则在 directPath 下执行 commandStr；
     * 返回内容含 check_reultMsg 时成功。data 为返回内容。
     */
    public Map<String, Object> checkToolUpgradeFlag(String checkSuccessType, String httpCurl, String commandStr,
            String checkResultMsg, String directPath) {
        String output;
        try {
            if ("http".equalsIgnoreCase(checkSuccessType)) {
                output = HttpUtil.get(httpCurl, 10000);
            } else {
                List<String> cmd = new ArrayList<>();
                cmd.add("/bin/sh");
                cmd.add("-c");
                cmd.add(commandStr);
                File dir = directPath == null || directPath.isEmpty() ? null : new File(directPath);
                output = UtilShell.getInstance().doLinuxShell(cmd, dir, "\n", 60000L, "checkToolUpgradeFlag");
            }
        } catch (Exception e) {
            logger.error("checkToolUpgradeFlag error", e);
            return result(0, "检查失败：" + e.getMessage(), null);
        }
        boolean ok = output != null && checkResultMsg != null && output.contains(checkResultMsg);
        return result(ok ? 1 : 0, ok ? "升级成功" : "升级检查未通过", output);
    }

    /**
     * 读取安装目录下（三层以内）各 version.json 的内容。
     */
    public JSONArray acquireE10frontVersion(String installPath) {
        JSONArray array = new JSONArray();
        Path root = new File(installPath).toPath();
        if (!Files.isDirectory(root)) {
            return array;
        }
        try (Stream<Path> paths = Files.walk(root, 3)) {
            for (Path p : paths.filter(f -> f.getFileName().toString().equals("version.json")).sorted()
                    .collect(Collectors.toList())) {
                array.add(JSON.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            logger.error("acquireE10frontVersion error", e);
        }
        return array;
    }
}
