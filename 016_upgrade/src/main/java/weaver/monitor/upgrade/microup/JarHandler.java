package weaver.monitor.upgrade.microup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.hutool.core.comparator.VersionComparator;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.upgrade.domain.JarVersionInfo;

/**
 * 服务 lib 目录中的重复 jar（同名不同版本）：扫描，或删除除最高版本外的其余版本
 */
public class JarHandler {

    /**
     * 是否按 SDK 校验 jar；当前按文件名中的版本号判断
     */
    public static boolean useSdkCheck = false;

    private static final Pattern JAR_PATTERN = Pattern.compile("^(.+?)-(\\d[0-9A-Za-z._]*(?:-[A-Za-z][0-9A-Za-z._]*)*)\\.jar$");

    private static final String[] LIB_DIRS = {"lib", "WEB-INF/lib", "webapps/ROOT/WEB-INF/lib"};

    /**
     * {status, message, dupJars: List&lt;JarVersionInfo&gt;}；delete 为 true 时删除每组中非最高版本的 jar
     */
    public static JSONObject handleOneServerDuplicateJars(String serverId, boolean delete) {
        List<UpServerInfo> servers = new UpServerInfoManager().getServerInfosByID(serverId);
        if (servers == null || servers.isEmpty()) {
            return UpHelper.failed("服务不存在：" + serverId);
        }
        UpServerInfo serverInfo = servers.get(0);
        String machineId = serverInfo.getMachineInfo().getId();
        String root = serverInfo.getInstallPath().replace("\\", "/");
        root = root.endsWith("/") ? root : root + "/";
        String libDir = null;
        for (String dir : LIB_DIRS) {
            if (RemoteFileUtil.existsForMachineIdStrict(root + dir, machineId)) {
                libDir = root + dir + "/";
                break;
            }
        }
        List<JarVersionInfo> dupJars = new ArrayList<>();
        if (libDir != null) {
            dupJars = findDuplicateJars(RemoteFileUtil.fileListStrict(libDir, machineId), libDir);
        }
        int failed = 0;
        if (delete) {
            for (JarVersionInfo jar : dupJars) {
                if (!jar.isKeep() && !RemoteFileUtil.deleteFileForMachineId(jar.getFilePath(), machineId)) {
                    failed++;
                }
            }
        }
        JSONObject json = failed == 0 ? UpHelper.successed(delete ? "删除冲突jar包完成！" : "扫描完成") : UpHelper.failed(failed + "个冲突jar包删除失败！");
        json.put("dupJars", dupJars);
        return json;
    }

    /**
     * 按去掉版本号的 jar 名分组，组内多于一个文件即为重复，版本最高的保留
     */
    static List<JarVersionInfo> findDuplicateJars(List<String> fileNames, String libDir) {
        Map<String, List<JarVersionInfo>> groups = new LinkedHashMap<>();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                Matcher matcher = JAR_PATTERN.matcher(fileName);
                if (!matcher.matches()) {
                    continue;
                }
                JarVersionInfo info = new JarVersionInfo();
                info.setJarName(matcher.group(1));
                info.setVersion(matcher.group(2));
                info.setFileName(fileName);
                info.setFilePath(libDir + fileName);
                groups.computeIfAbsent(info.getJarName(), k -> new ArrayList<>()).add(info);
            }
        }
        List<JarVersionInfo> result = new ArrayList<>();
        for (List<JarVersionInfo> group : groups.values()) {
            if (group.size() < 2) {
                continue;
            }
            group.sort(Comparator.comparing(JarVersionInfo::getVersion, VersionComparator.INSTANCE).reversed());
            group.get(0).setKeep(true);
            result.addAll(group);
        }
        return result;
    }
}
