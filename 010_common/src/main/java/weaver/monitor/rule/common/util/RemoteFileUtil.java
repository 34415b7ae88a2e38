package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.io.FileUtil;
import lombok.AllArgsConstructor;
import lombok.Getter;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.PropUtil;

/**
 * 按机器读写文件：主监控所在机器直接操作本地文件，其他机器经代理节点（e-monitor-robot-server）的文件接口。
 * 代理节点返回 {status, msg, data}，status=1 为成功。
 */
public class RemoteFileUtil {

    private static final Logger logger = Logger.getLogger(RemoteFileUtil.class);

    private static final String PLUGIN = "e-monitor-robot-server";
    private static final int SOCKET_TIMEOUT = 10 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private RemoteFileUtil() {
    }

    /**
     * 读写检查的问题类型
     */
    public enum FileAccessIssueType {
        NONE, NO_READ, NO_WRITE, NO_PARENT_WRITE, NOT_FOUND, AGENT_ERROR, UNKNOWN
    }

    /**
     * 文件读写检查结果
     */
    @Getter
    @AllArgsConstructor
    public static class FileAccessCheckResult {
        private final boolean exists;
        private final FileAccessIssueType issueType;
        private final String detail;

        public boolean hasIssue() {
            return issueType != null && issueType != FileAccessIssueType.NONE;
        }
    }

    // ------------------------------------------------------------------ 本机判断与代理调用

    private static boolean isLocalMachineId(String machineId) {
        return MachineInfoManager.getInstance().isMasterMonitor(machineId);
    }

    private static boolean isLocalIp(String ip) {
        MachineInfo local = MachineInfoManager.getInstance().getLocalMachine();
        if (local != null) {
            return ip != null && ip.equals(local.getIp());
        }
        return IPUtil.decideIp(ip);
    }

    private static String ipOf(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            throw new IllegalStateException("机器不存在: " + machineId);
        }
        return machineInfo.getIp();
    }

    /**
     * 调代理节点，返回解析后的结果；不可达或返回非 JSON 时为 null
     */
    private static JSONObject call(String ip, String action, Map<String, Object> params) {
        String resp = HttpClient.doPostSecurity(action, PLUGIN, ip, params, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        if (resp == null || resp.trim().isEmpty()) {
            logger.error("代理节点无响应 ip=" + ip + " action=" + action);
            return null;
        }
        try {
            return JSON.parseObject(resp);
        } catch (Exception e) {
            logger.error("代理节点返回无法解析 ip=" + ip + " action=" + action + " : " + resp);
            return null;
        }
    }

    private static boolean ok(JSONObject res) {
        return res != null && "1".equals(res.getString("status"));
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    // ------------------------------------------------------------------ 读

    /**
     * 读文件全文；失败时抛出异常
     */
    public static String read(String path, String machineId) {
        if (isLocalMachineId(machineId)) {
            return FileUtil.readString(new File(path), StandardCharsets.UTF_8);
        }
        JSONObject res = call(ipOf(machineId), "read", params("fileName", path));
        if (!ok(res)) {
            throw new IllegalStateException("读取文件失败: " + path + (res == null ? "" : " " + res.getString("msg")));
        }
        return res.getString("data");
    }

    /**
     * 按行读文件；失败时为空列表
     */
    public static List<String> getLineContendForMachineId(String path, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                return FileUtil.readLines(new File(path), StandardCharsets.UTF_8);
            }
            JSONObject res = call(ipOf(machineId), "readFile", params("fileName", path));
            if (ok(res) && res.get("data") instanceof JSONArray) {
                return res.getJSONArray("data").toJavaList(String.class);
            }
        } catch (Exception e) {
            logger.error("读取文件失败: " + path, e);
        }
        return new ArrayList<>();
    }

    /**
     * 读 properties 文件中的一个值；失败时为 null
     */
    public static String getPropValue(String path, String key, String ip) {
        try {
            if (isLocalIp(ip)) {
                return PropUtil.getProperties(path, key);
            }
            JSONObject res = call(ip, "read", params("fileName", path));
            if (!ok(res)) {
                return null;
            }
            java.util.Properties properties = new java.util.Properties();
            properties.load(new java.io.StringReader(res.getString("data")));
            return properties.getProperty(key);
        } catch (Exception e) {
            logger.error("读取配置失败: " + path + " " + key, e);
            return null;
        }
    }

    public static boolean existsForMachineId(String path, String machineId) {
        try {
            return existsForMachineIdStrict(path, machineId);
        } catch (Exception e) {
            logger.error("判断文件是否存在失败: " + path + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * 判断文件是否存在；代理节点调用失败时抛出异常（不当作不存在）
     */
    public static boolean existsForMachineIdStrict(String path, String machineId) {
        if (isLocalMachineId(machineId)) {
            return new File(path).exists();
        }
        JSONObject res = call(ipOf(machineId), "exists", params("path", path));
        if (!ok(res)) {
            throw new IllegalStateException("判断文件是否存在失败: " + path);
        }
        return res.getBooleanValue("data");
    }

    /**
     * 目录下的文件名；目录不存在或调用失败时抛出异常
     */
    public static List<String> fileListStrict(String path, String machineId) {
        if (isLocalMachineId(machineId)) {
            String[] names = new File(path).list();
            if (names == null) {
                throw new IllegalStateException("目录不存在: " + path);
            }
            return new ArrayList<>(Arrays.asList(names));
        }
        JSONObject res = call(ipOf(machineId), "fileList", params("path", path));
        if (!ok(res) || !(res.get("data") instanceof JSONArray)) {
            throw new IllegalStateException("获取文件列表失败: " + path + (res == null ? "" : " " + res.get("data")));
        }
        return res.getJSONArray("data").toJavaList(String.class);
    }

    /**
     * 文件大小（字节）；失败时为 null
     */
    public static Long getFileSizeByIp(String ip, String filePath) {
        if (isLocalIp(ip)) {
            File file = new File(filePath);
            return file.exists() ? FileUtil.size(file) : null;
        }
        JSONObject res = call(ip, "getFileSize", params("file", filePath));
        return ok(res) ? res.getLong("data") : null;
    }

    /**
     * 目录所在磁盘的可用空间（MB）；失败时为 0
     */
    public static long getDiskSpaceByIp(String ip, String directory) {
        Long space = getDiskSpaceByIpStrict(ip, directory);
        return space == null ? 0L : space;
    }

    /**
     * 目录所在磁盘的可用空间（MB）；目录不存在或失败时为 null
     */
    public static Long getDiskSpaceByIpStrict(String ip, String directory) {
        if (isLocalIp(ip)) {
            File dir = new File(directory);
            if (!dir.isDirectory()) {
                return null;
            }
            try {
                FileStore store = Files.getFileStore(dir.toPath());
                return store.getUsableSpace() / 1024 / 1024;
            } catch (IOException e) {
                logger.error("获取磁盘空间失败: " + directory, e);
                return null;
            }
        }
        JSONObject res = call(ip, "getDiskSpace", params("directory", directory));
        return ok(res) ? res.getLong("data") : null;
    }

    /**
     * 检查文件读写权限。文件不存在时看上级目录：上级目录不存在为 NOT_FOUND，不可写为 NO_PARENT_WRITE，可写为 NONE。
     */
    public static FileAccessCheckResult checkFileReadWriteAccess(String path, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                return checkLocal(path);
            }
            String ip = ipOf(machineId);
            JSONObject res = call(ip, "checkFileAccess", params("filePath", path));
            if (!ok(res) || res.getJSONObject("data") == null) {
                return new FileAccessCheckResult(false, FileAccessIssueType.AGENT_ERROR, res == null ? "代理节点无响应" : res.getString("msg"));
            }
            JSONObject data = res.getJSONObject("data");
            if (data.getBooleanValue("exists")) {
                return judge(true, data.getBooleanValue("readable"), data.getBooleanValue("writable"), data.getString("message"));
            }
            String parent = parentOf(path);
            JSONObject parentRes = parent == null ? null : call(ip, "checkFileAccess", params("filePath", parent));
            if (!ok(parentRes) || parentRes.getJSONObject("data") == null) {
                return new FileAccessCheckResult(false, FileAccessIssueType.AGENT_ERROR, "上级目录检查失败");
            }
            JSONObject parentData = parentRes.getJSONObject("data");
            if (!parentData.getBooleanValue("exists")) {
                return new FileAccessCheckResult(false, FileAccessIssueType.NOT_FOUND, parentData.getString("message"));
            }
            return new FileAccessCheckResult(false, parentData.getBooleanValue("writable") ? FileAccessIssueType.NONE
                    : FileAccessIssueType.NO_PARENT_WRITE, parentData.getString("message"));
        } catch (Exception e) {
            return new FileAccessCheckResult(false, FileAccessIssueType.UNKNOWN, e.getMessage());
        }
    }

    private static FileAccessCheckResult checkLocal(String path) {
        File file = new File(path);
        if (file.exists()) {
            return judge(true, Files.isReadable(file.toPath()), Files.isWritable(file.toPath()), describe(file.toPath()));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return new FileAccessCheckResult(false, FileAccessIssueType.NOT_FOUND, "");
        }
        return new FileAccessCheckResult(false, Files.isWritable(parent.toPath()) ? FileAccessIssueType.NONE
                : FileAccessIssueType.NO_PARENT_WRITE, describe(parent.toPath()));
    }

    private static FileAccessCheckResult judge(boolean exists, boolean readable, boolean writable, String detail) {
        if (!readable) {
            return new FileAccessCheckResult(exists, FileAccessIssueType.NO_READ, detail);
        }
        if (!writable) {
            return new FileAccessCheckResult(exists, FileAccessIssueType.NO_WRITE, detail);
        }
        return new FileAccessCheckResult(exists, FileAccessIssueType.NONE, detail);
    }

    private static String describe(Path path) {
        try {
            PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            if (view == null) {
                return "";
            }
            PosixFileAttributes attrs = view.readAttributes();
            return "owner=" + attrs.owner().getName() + ", mode=" + java.nio.file.attribute.PosixFilePermissions.toString(attrs.permissions());
        } catch (IOException e) {
            return "";
        }
    }

    private static String parentOf(String path) {
        String p = path.replace('\\', '/');
        if (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        int idx = p.lastIndexOf('/');
        if (idx < 0) {
            return null;
        }
        return idx == 0 ? "/" : p.substring(0, idx);
    }

    // ------------------------------------------------------------------ 写

    public static boolean writeToFile(String path, String content, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                FileUtil.writeString(content, new File(path), StandardCharsets.UTF_8);
                return true;
            }
            return ok(call(ipOf(machineId), "writeToFile", params("filePath", path, "content", content)));
        } catch (Exception e) {
            logger.error("写入文件失败: " + path, e);
            return false;
        }
    }

    /**
     * 覆盖写文件内容，保留原文件的属主与权限（原地写入，不替换文件）
     */
    public static boolean writeToFilePreservePermissions(String path, String content, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
                return true;
            }
            return ok(call(ipOf(machineId), "writeToFilePreservePermissions", params("filePath", path, "content", content)));
        } catch (Exception e) {
            logger.error("写入文件失败: " + path, e);
            return false;
        }
    }

    public static boolean createDir(String machineId, String path) {
        try {
            if (isLocalMachineId(machineId)) {
                File dir = new File(path);
                return dir.isDirectory() || dir.mkdirs();
            }
            return ok(call(ipOf(machineId), "createDir", params("path", path)));
        } catch (Exception e) {
            logger.error("创建目录失败: " + path, e);
            return false;
        }
    }

    public static boolean deleteFileForMachineId(String path, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                return FileUtil.del(new File(path));
            }
            return ok(call(ipOf(machineId), "deleteFile", params("path", path)));
        } catch (Exception e) {
            logger.error("删除文件失败: " + path, e);
            return false;
        }
    }

    public static boolean moveDirectoryForMachineId(String source, String target, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                File targetFile = new File(target);
                if (targetFile.getParentFile() != null) {
                    targetFile.getParentFile().mkdirs();
                }
                Files.move(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            return ok(call(ipOf(machineId), "moveFile", params("path", source, "targetPath", target)));
        } catch (Exception e) {
            logger.error("移动目录失败: " + source + " -> " + target, e);
            return false;
        }
    }

    public static boolean copyFileForMachineId(String source, String target, String machineId) {
        try {
            if (isLocalMachineId(machineId)) {
                FileUtil.copy(new File(source), new File(target), true);
                return true;
            }
            return ok(call(ipOf(machineId), "copyFile", params("source", source, "target", target, "type", "file")));
        } catch (Exception e) {
            logger.error("复制文件失败: " + source + " -> " + target, e);
            return false;
        }
    }
}
