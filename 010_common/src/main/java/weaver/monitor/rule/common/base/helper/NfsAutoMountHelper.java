/*
 * Mounts an NFS share on a monitored client machine through its agent and reports the outcome as a
 * success flag, an error code and a message. autoMount checks the input, finds the machine by IP
 * and checks its agent. It returns at once if NfsCheckHelper already sees an NFS mount. Otherwise
 * it reads /etc/fstab remotely and picks one of three paths: a direct mount, mount -a, or
 * appending an fstab line and then mounting, with the file rolled back if that mount fails. Every
 * shell command goes through executeShellWithExitCode, and a final check must see the mount before
 * success is returned.
 */
package weaver.monitor.rule.common.base.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * NFS 自动挂载辅助工具类。
 * <p>
 * 包含：
 * <ul>
 *   <li>{@link #autoMount}: 服务端自动挂载 NFS（写入 /etc/fstab 或执行 mount）</li>
 * </ul>
 */
public final class NfsAutoMountHelper {

    private static final Logger logger = Logger.getLogger(NfsAutoMountHelper.class);

    // ================= 错误码常量 =================
    public static final String ERR_PARAM_INVALID = "PARAM_INVALID";
    /**
     * Each error code names the step at which autoMount stopped and is returned in
     * AutoMountResult.errorCode; this one covers an unknown IP or a machine record with a blank
     * id.
     */
    public static final String ERR_MACHINE_NOT_FOUND = "MACHINE_NOT_FOUND";
    public static final String ERR_AGENT_LOST = "AGENT_LOST";
    public static final String ERR_READ_FSTAB_FAILED = "READ_FSTAB_FAILED";
    public static final String ERR_MOUNT_FAILED = "MOUNT_FAILED";
    public static final String ERR_WRITE_FSTAB_FAILED = "WRITE_FSTAB_FAILED";
    public static final String ERR_VERIFY_MOUNT_FAILED = "VERIFY_MOUNT_FAILED";

    // =====================================================================
    // 自动挂载
    // =====================================================================

    /**
     * 服务端自动挂载 NFS 目录：
     * 1. 检测目标路径是否已有 NFS 挂载
     * 2. 如果已经挂载，则直接返回 success=true
     * 3. 未挂载则读取 /etc/fstab：
     *    - 3.1 文件内容为空，直接执行 mount -t nfs 挂载命令
     *    - 3.2 存在 localPath 的 NFS 配置记录，执行 mount -a
     *    - 3.3 不存在则在 fstab 中追加记录 <nfsHost>:<nfsSharePath> <localPath> nfs defaults 0 0，
     *          并执行 mount -t nfs 挂载命令，失败时还原 fstab
     * 4. 再次检测挂载状态并返回结果
     *
     * @param nfsHost       NFS 服务端地址
     * @param nfsSharePath  NFS 共享路径（设备名），如 /nfs_share
     * @param clientIp      NFS客户端IP
     * @param localPath     本地挂载路径
     * @return {@link AutoMountResult}，success=true 表示挂载成功
     */
    public static AutoMountResult autoMount(String nfsHost, String nfsSharePath,
                                            String clientIp, String localPath) {
        // isAnyBlank rejects null, empty and whitespace-only values, so every later step can rely
        // on four non-blank strings.
        if (StringUtils.isAnyBlank(nfsHost, nfsSharePath, clientIp, localPath)) {
            return AutoMountResult.fail(ERR_PARAM_INVALID,
                    "nfsHost、nfsSharePath、clientIp、localPath 不能为空");
        }

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(clientIp);
        // The machine id is the target of every remote read, write and command that follows, so a
        // record without one is treated as not found.
        if (machineInfo == null || StringUtils.isBlank(machineInfo.getId())) {
            return AutoMountResult.fail(ERR_MACHINE_NOT_FOUND,
                    "根据 IP[" + clientIp + "] 未找到机器信息");
        }

        // 1. 判断客户端代理状态
        if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
            return AutoMountResult.fail(ERR_AGENT_LOST,
                    "客户端代理失联，IP:" + clientIp);
        }

        // 1. 检查是否已经挂载
        NfsCheckHelper.CheckMountResult checkResult = NfsCheckHelper.check(localPath, machineInfo, false);
        // Only nfsStatus 1 counts as mounted; any other value falls through to a mount attempt.
        if (checkResult.nfsStatus == 1) {
            return AutoMountResult.ok();
        }

        // 2. 未挂载：读取 /etc/fstab 并检测是否存在针对 localPath 的 NFS 配置记录
        String fstabContent;
        try {
            // The text read here is later kept as originalFstab, so the append branch can restore
            // exactly this content.
            fstabContent = RemoteFileUtil.read(NfsCheckHelper.fstabPath(), machineInfo.getId());
        } catch (Exception e) {
            logger.error("读取 /etc/fstab 失败，IP:" + clientIp, e);
            return AutoMountResult.fail(ERR_READ_FSTAB_FAILED,
                    "读取 /etc/fstab 失败：" + e.getMessage());
        }

        boolean fstabHasConfig = false;
        // checkAutoMount is consulted only for a non-blank fstab. It inspects the machine itself
        // rather than the string read above, and a null result or any status other than 1 means no
        // matching record.
        if (StringUtils.isNotBlank(fstabContent)) {
            NfsCheckHelper.CheckAutoMountResult autoMountResult = NfsCheckHelper
                    .checkAutoMount(localPath, machineInfo, nfsHost);
            fstabHasConfig = autoMountResult != null && autoMountResult.getAutoMountStatus() == 1;
        }

        // The command is built once and shared by the blank-fstab and append branches; the mount
        // -a branch does not use it.
        String mountCmd = buildMountCommand(nfsHost, nfsSharePath, localPath);

        // 2.1 /etc/fstab 内容为空时直接执行挂载命令；存在正确的配置记录时执行全量挂载命令
        if (StringUtils.isBlank(fstabContent)) {
            CommandResult cmdResult = executeShellWithExitCode(machineInfo.getId(), mountCmd);
            if (!cmdResult.isSuccess()) {
                return AutoMountResult.fail(ERR_MOUNT_FAILED,
                        "执行挂载命令：" + mountCmd + " 失败：\n" + cmdResult.getErrorDetail() + (cmdResult.getErrorDetail().contains("/sbin/mount") ? "\n " +
                                "请检查nfs-utils或nfs-common是否已安装！" : ""));
            }
        } else if (fstabHasConfig) {
            // mount -a mounts every fstab entry, not only localPath, so a failure here can come
            // from an unrelated line.
            CommandResult cmdResult = executeShellWithExitCode(machineInfo.getId(),"mount -a");
            if (!cmdResult.isSuccess()) {
                return AutoMountResult.fail(ERR_MOUNT_FAILED,
                        "执行挂载命令： mount -a 失败：\n" + cmdResult.getErrorDetail() + (cmdResult.getErrorDetail().contains("/sbin/mount") ? "\n " +
                                "请检查nfs-utils或nfs-common是否已安装！" : ""));
            }
        } else {// 2.2 文件存在但没有关于 localPath 的记录，在 /etc/fstab 中新增记录后执行挂载命令
            // The append branch is reached only with non-blank content, because the blank case is
            // handled first.
            String originalFstab = fstabContent;
            boolean writeSuccess = appendFstabConfig(machineInfo.getId(), nfsHost, nfsSharePath, localPath, originalFstab);
            if (!writeSuccess) {
                return AutoMountResult.fail(ERR_WRITE_FSTAB_FAILED,
                        "写入 /etc/fstab 失败");
            }

            CommandResult cmdResult = executeShellWithExitCode(machineInfo.getId(), mountCmd);
            if (!cmdResult.isSuccess()) {
                // 挂载失败：尝试回滚 /etc/fstab 到原始内容，防止错误配置残留
                boolean rollbackSuccess = RemoteFileUtil.writeToFilePreservePermissions(NfsCheckHelper.fstabPath(), originalFstab, machineInfo.getId());
                // A failed rollback is only logged; the caller still gets MOUNT_FAILED, and the
                // appended line may remain in /etc/fstab.
                if (!rollbackSuccess) {
                    logger.error("mount 失败后还原 /etc/fstab 失败，machineId:{}", machineInfo.getId());
                }
                return AutoMountResult.fail(ERR_MOUNT_FAILED,
                        "执行挂载命令：" + mountCmd + " 失败：\n" + cmdResult.getErrorDetail() + (cmdResult.getErrorDetail().contains("/sbin/mount") ? "\n " +
                        "请检查nfs-utils或nfs-common是否已安装！" : ""));
            }
        }

        // 3. 挂载命令执行后再次检查是否挂载成功
        NfsCheckHelper.CheckMountResult verifyResult = NfsCheckHelper.check(localPath, machineInfo, false);
        // This is the same check as the early exit, so a command that exits with 0 but leaves no
        // detectable NFS mount yields VERIFY_MOUNT_FAILED.
        if (verifyResult.nfsStatus == 1) {
            return AutoMountResult.ok();
        }

        return AutoMountResult.fail(ERR_VERIFY_MOUNT_FAILED,
                "mount 命令执行后仍未检测到挂载信息");
    }

    /**
     * 构建挂载命令：mount -t nfs remote local
     * remote = nfsHost:sharePath（去掉末尾的 /），参数经 shell 单引号转义
     */
    private static String buildMountCommand(String nfsHost, String nfsSharePath, String localPath) {
        // Example: nfsHost "nas", nfsSharePath "/share/" and localPath "/mnt/data/" give mount -t
        // nfs 'nas:/share' '/mnt/data'.
        String remotePath = normalizePath(nfsHost + ":" + nfsSharePath);
        String local = normalizePath(localPath);
        return "mount -t nfs " + shellQuote(remotePath) + " " + shellQuote(local);
    }

    /**
     * 用单引号包裹参数，防止被 shell 解释
     */
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' , which closes the quoted span, adds a literal quote
        // and reopens it. For example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 在 /etc/fstab 中追加 NFS 记录。
     * 记录格式：remote localPath nfs defaults 0 0
     */
    private static boolean appendFstabConfig(String machineId,String nfsHost, String nfsSharePath, String localPath,String fstabContent) {
        String line = buildFstabLine(nfsHost, nfsSharePath, localPath);

        String newContent;
        // Within this class this branch is never taken, since autoMount calls this method only
        // when the fstab content is non-blank.
        if (StringUtils.isBlank(fstabContent)) {
            newContent = line;
        } else {
            // 确保最后一行换行后再追加
            newContent = fstabContent.endsWith("\n") ? fstabContent + line : fstabContent + "\n" + line;
        }

        // 写入新的 fstab（保留权限）
        return RemoteFileUtil.writeToFilePreservePermissions(NfsCheckHelper.fstabPath(), newContent, machineId);
    }

    /**
     * 构建 fstab 记录行：remote localPath nfs defaults 0 0
     * 字段中的空白、控制字符及反斜杠按 fstab 约定转义为八进制形式（如 \040）
     */
    private static String buildFstabLine(String nfsHost, String nfsSharePath, String localPath) {
        // Example: share "/my share" on host "nas" with localPath "/mnt/x" yields nas:/my\040share
        // /mnt/x nfs defaults 0 0.
        return fstabEscape(normalizePath(nfsHost + ":" + nfsSharePath)) + " "
                + fstabEscape(normalizePath(localPath)) + " nfs defaults 0 0";
    }

    /**
     * 将 fstab 字段中的空格、控制字符和反斜杠转义为 \ooo 八进制形式
     */
    private static String fstabEscape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Space, backslash, every character below 0x20 (tab, newline and so on) and DEL are
            // written as a backslash plus three octal digits. For example, tab becomes \011 and
            // backslash becomes \134, so none of them can split or break the fstab field.
            if (c == ' ' || c == '\\' || c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 去掉路径末尾的 /
     */
    private static String normalizePath(String path) {
        // A null path becomes an empty string rather than raising an error.
        if (path == null) {
            return "";
        }
        // The loop strips every trailing slash but keeps a lone "/" so the root path survives;
        // "/mnt//" becomes "/mnt".
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 执行 shell 命令并获取退出码。
     * 通过追加 ; echo MONITOR_EXIT_CODE=$? 的方式，将命令执行结果的退出码
     * 作为标准输出的最后一行返回，从而可以：
     * 1. 判断输出中是否带有退出码行
     * 2. 根据退出码判断命令是否执行成功
     *
     * @param machineId 机器ID
     * @param command   shell 命令
     * @return {@link CommandResult}
     */
    private static CommandResult executeShellWithExitCode(String machineId, String command) {
        // The semicolon makes the echo run whether the command succeeds or fails, and $? holds
        // that command's exit status. For example, "mount -a" is sent as mount -a; echo
        // MONITOR_EXIT_CODE=$?.
        String wrapped = command + "; echo MONITOR_EXIT_CODE=$?";
        // Running the command through /bin/sh -c lets the semicolon and $? be read by a shell
        // instead of being passed as literal arguments.
        List<String> cmds = Arrays.asList("/bin/sh", "-c", wrapped);

        String output;
        try {
            output = RemoteShellUtils.executeCommand((String) null, cmds, "EXEC_MOUNT_" + System.currentTimeMillis(), 5000L, machineId);
        } catch (Exception e) {
            logger.error("执行命令异常，machineId:{}, command:{}", machineId, command, e);
            return new CommandResult(false, null, StringUtils.defaultString(e.getMessage(), e.toString()));
        }

        // An empty reply is treated as a failure and reported as a timeout or empty result; the
        // command's real status is unknown in that case.
        if (StringUtils.isBlank(output)) {
            return new CommandResult(false, output, "命令执行超时或返回为空，请检查");
        }

        // 按行分割
        List<String> lines = Arrays.stream(output.split("\\n"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (lines.isEmpty()) {
            return new CommandResult(false, output, "命令输出为空");
        }

        // 取最后一行解析退出码
        String lastLine = lines.get(lines.size() - 1);
        // If output is cut off before the echo runs, the marker is missing and the command is
        // reported as failed even if it succeeded.
        if (!lastLine.startsWith("MONITOR_EXIT_CODE=")) {
            return new CommandResult(false, output, "无法解析命令退出码，输出：" + output);
        }

        // Example: a last line of MONITOR_EXIT_CODE=32 parses to 32, which leads to a failed
        // result below.
        String exitCodeStr = lastLine.substring("MONITOR_EXIT_CODE=".length());
        int exitCode;
        try {
            exitCode = Integer.parseInt(exitCodeStr.trim());
        } catch (NumberFormatException e) {
            return new CommandResult(false, output, "退出码解析失败：" + lastLine);
        }

        // 去掉退出码行，剩余为真实输出
        lines.remove(lines.size() - 1);
        // The remaining output is rebuilt without blank lines and without the marker line.
        String realOutput = String.join("\n", lines);

        // A nonzero exit puts both the code and the output into errorDetail, which autoMount
        // copies into the message it returns.
        if (exitCode != 0) {
            return new CommandResult(false, realOutput, "命令退出码非零：" + exitCode + "，输出：" + realOutput);
        }
        return new CommandResult(true, realOutput, null);
    }

    // =====================================================================
    // 结果类定义
    // =====================================================================

    /**
     * 远程命令执行结果。
     */
    @Data
    @AllArgsConstructor
    private static class CommandResult {
        /** 命令是否执行成功（退出码为 0） */
        private boolean success;
        /** 命令输出内容（已去除退出码行） */
        private String output;
        /** 错误详情（成功时为 null） */
        private String errorDetail;
    }


    /**
     * 自动挂载操作结果。
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AutoMountResult {
        /** 是否成功 */
        private boolean success;
        /** 错误码，成功时为 null */
        private String errorCode;
        /** 错误信息，成功时为 null */
        private String errorMessage;

        /**
         * A success result leaves errorCode and errorMessage null.
         */
        public static AutoMountResult ok() {
            return new AutoMountResult(true, null, null);
        }

        /**
         * Every failure path in autoMount builds its result here, pairing one of the ERR_
         * constants with a readable message.
         */
        public static AutoMountResult fail(String code, String message) {
            return new AutoMountResult(false, code, message);
        }
    }

    private NfsAutoMountHelper() {
        // Throwing here means even a reflective call to this constructor fails, so the class is
        // used only through its static methods.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
