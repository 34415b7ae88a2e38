package weaver.monitor.rule.common.base.helper;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * NFS 挂载检查：目录当前是否挂着 NFS，fstab 中是否有该目录的 NFS 开机挂载记录。
 * fstab 的位置取系统设置 nfsFstabPath，未设置为 /etc/fstab。
 */
public class NfsCheckHelper {

    private static final Logger logger = Logger.getLogger(NfsCheckHelper.class);

    private NfsCheckHelper() {
    }

    /**
     * fstab 文件位置
     */
    public static String fstabPath() {
        return SystemSetting.getProperty("nfsFstabPath", "/etc/fstab");
    }

    /**
     * 挂载检查结果：nfsStatus 1 为已挂载 NFS，0 为未挂载，-1 为检查失败
     */
    public static class CheckMountResult {
        public int nfsStatus;
        public String source;
        public String msg;
    }

    /**
     * 开机挂载检查结果：autoMountStatus 1 为 fstab 中有记录
     */
    @Getter
    public static class CheckAutoMountResult {
        private int autoMountStatus;
        private String line;
    }

    /**
     * 用 findmnt 查 localPath 本身是否为 NFS 挂载点。
     *
     * @param createDir 为 true 时先创建 localPath 目录
     */
    public static CheckMountResult check(String localPath, MachineInfo machineInfo, boolean createDir) {
        CheckMountResult result = new CheckMountResult();
        String quoted = "'" + localPath.replace("'", "'\\''") + "'";
        String cmd = (createDir ? "mkdir -p " + quoted + "; " : "")
                + "findmnt -n -o FSTYPE,SOURCE --mountpoint " + quoted + "; echo MONITOR_EXIT_CODE=$?";
        String output;
        try {
            output = RemoteShellUtils.executeCommand((String) null, Arrays.asList("/bin/sh", "-c", cmd),
                    "NFS_CHECK_" + System.currentTimeMillis(), 10000L, machineInfo.getId());
        } catch (Exception e) {
            logger.error("检查挂载失败：" + localPath, e);
            result.nfsStatus = -1;
            result.msg = e.getMessage();
            return result;
        }
        result.nfsStatus = parseNfsStatus(output, result);
        return result;
    }

    /**
     * findmnt 输出解析：退出码 0 且文件系统类型以 nfs 开头为 1；退出码 1（不是挂载点）或类型不是 nfs 为 0；无输出为 -1
     */
    static int parseNfsStatus(String output, CheckMountResult result) {
        if (StringUtils.isBlank(output) || !output.contains("MONITOR_EXIT_CODE=")) {
            result.msg = "检查命令无输出";
            return -1;
        }
        String exitCode = StringUtils.substringBefore(StringUtils.substringAfterLast(output, "MONITOR_EXIT_CODE="), "\n").trim();
        if (!"0".equals(exitCode) && !"1".equals(exitCode)) {
            result.msg = "检查命令退出码 " + exitCode;
            return -1;
        }
        for (String line : output.split("\\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("MONITOR_EXIT_CODE=")) {
                continue;
            }
            String[] parts = l.split("\\s+");
            if (parts[0].toLowerCase().startsWith("nfs")) {
                result.source = parts.length > 1 ? parts[1] : null;
                return 1;
            }
            result.msg = "挂载类型为 " + parts[0];
        }
        return 0;
    }

    /**
     * 读目标机器的 fstab，查是否有把 nfsHost 的共享挂到 localPath 的 nfs 记录
     */
    public static CheckAutoMountResult checkAutoMount(String localPath, MachineInfo machineInfo, String nfsHost) {
        CheckAutoMountResult result = new CheckAutoMountResult();
        String content;
        try {
            content = RemoteFileUtil.read(fstabPath(), machineInfo.getId());
        } catch (Exception e) {
            logger.error("读取 fstab 失败：" + machineInfo.getIp(), e);
            return result;
        }
        String line = findFstabEntry(content, localPath, nfsHost);
        if (line != null) {
            result.autoMountStatus = 1;
            result.line = line;
        }
        return result;
    }

    /**
     * fstab 中 设备=nfsHost:... 且挂载点=localPath 且类型以 nfs 开头的行（忽略注释、挂载点末尾的 /）
     */
    static String findFstabEntry(String content, String localPath, String nfsHost) {
        if (content == null) {
            return null;
        }
        String target = trimSlash(localPath);
        List<String> lines = Arrays.asList(content.split("\\r?\\n"));
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] parts = l.split("\\s+");
            if (parts.length < 3) {
                continue;
            }
            if (parts[0].startsWith(nfsHost + ":") && trimSlash(parts[1]).equals(target)
                    && parts[2].toLowerCase().startsWith("nfs")) {
                return l;
            }
        }
        return null;
    }

    private static String trimSlash(String path) {
        String p = path.trim();
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
