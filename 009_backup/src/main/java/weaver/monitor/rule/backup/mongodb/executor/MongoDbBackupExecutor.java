/*
 * Runs a MongoDB backup command on a remote server through CommandUtil and turns the output into a
 * MongoDbBackupResult. executeBackup chooses a path by deployment type: containers are checked for
 * a running status first, and both paths then read the -o output path and call
 * executeBackupCommandWithRetry. That method wraps the command so it prints EXIT_CODE_MARKER
 * followed by an exit code, and parseCommandOutput separates that code from the other output
 * lines. A failure with a known code is retried up to COMMAND_RETRY_COUNT times, and the staging
 * directory is removed between attempts; a missing code or a remote exception stops at once.
 * Cleanup and failure-marker commands run only for paths whose last segment matches
 * STAGING_NAME_PATTERN.
 */
package weaver.monitor.rule.backup.mongodb.executor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;
import weaver.monitor.rule.backup.mongodb.entity.MongoDbBackupResult;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * MongoDB备份执行器
 * 负责在目标服务器上执行备份命令
 */
public class MongoDbBackupExecutor {

    /**
     * 备份命令失败后的最大尝试次数
     */
    private static final int COMMAND_RETRY_COUNT = 3;

    /**
     * 远程命令包装后会在输出末尾追加真实退出码
     */
    private static final String EXIT_CODE_MARKER = "__EM_MONGODB_BACKUP_EXIT_CODE__=";

    /**
     * 提取标记后的退出码
     */
    private static final Pattern EXIT_CODE_PATTERN = Pattern.compile("(-?\\d+)");

    /**
     * 本脚本创建的staging目录名必须严格匹配，禁止执行清理或失败标记时处理其他路径
     */
    private static final Pattern STAGING_NAME_PATTERN =
            Pattern.compile("^mongodb_backup_.*_\\d{8}_\\d{6}\\.inprogress$");

    /**
     * Public entry point; it times the whole run and turns any exception into a failed result, so
     * callers always get a result object. backupFileName is passed to both strategies, but the
     * path actually used comes from the -o argument of backupCommand.
     */
    public MongoDbBackupResult executeBackup(ServerInfo serverInfo,
                                             MongoDbDeploymentDetector.BackupCommand backupCommand,
                                             String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]开始执行备份，部署类型：%s",
                serverInfo.getMachineInfo().getIp(),
                backupCommand.getDeploymentType().getDescription()));

        long startTime = System.currentTimeMillis();

        try {
            // 1. 检查备份命令是否有效
            if (StringUtils.isBlank(backupCommand.getCommand())) {
                // Returns before timing is recorded, so setExecutionTimeMs is not called on this
                // result.
                return MongoDbBackupResult.createFailedResult(
                        "备份命令为空，无法执行备份", backupCommand.getDeploymentType());
            }

            // 2. 根据部署类型执行不同的备份策略
            MongoDbBackupResult result;
            // VIRTUAL_MACHINE and WINDOWS_MACHINE share one strategy; the Windows differences in
            // probe, cleanup and marker syntax are chosen later from the same deployment type.
            switch (backupCommand.getDeploymentType()) {
                case CONTAINER:
                    result = executeContainerBackup(serverInfo, backupCommand, backupFileName);
                    break;
                case VIRTUAL_MACHINE:
                case WINDOWS_MACHINE:
                    result = executeVirtualMachineBackup(serverInfo, backupCommand, backupFileName);
                    break;
                default:
                    result = MongoDbBackupResult.createFailedResult(
                            "未知的部署类型：" + backupCommand.getDeploymentType(),
                            backupCommand.getDeploymentType());
                    break;
            }

            // 3. 计算执行时间
            long executionTime = System.currentTimeMillis() - startTime;
            // The elapsed time covers the container check, every attempt and any cleanup or marker
            // commands between attempts.
            result.setExecutionTimeMs(executionTime);

            // Integer division truncates, so 2500 ms is logged as 2 seconds.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行完成，耗时：%d秒，结果：%s",
                    serverInfo.getMachineInfo().getIp(),
                    executionTime / 1000,
                    result.isSuccess() ? "成功" : "失败"));

            return result;

        } catch (Exception e) {
            // Elapsed time is also kept on the exception path, for example when the deployment
            // type is null and the switch throws.
            long executionTime = System.currentTimeMillis() - startTime;
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份执行异常：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));

            MongoDbBackupResult result = MongoDbBackupResult.createFailedResult(
                    "备份执行异常：" + e.getMessage(), backupCommand.getDeploymentType());
            result.setExecutionTimeMs(executionTime);

            return result;
        }
    }

    /**
     * 执行容器备份
     */
    private MongoDbBackupResult executeContainerBackup(ServerInfo serverInfo,
                                                      MongoDbDeploymentDetector.BackupCommand backupCommand,
                                                      String backupFileName) {
        // Differs from the VM path only by the running-container check; a stopped container fails
        // without running any backup command.
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行容器备份", serverInfo.getMachineInfo().getIp()));

        try {
            // 1. 检查容器是否正在运行
            if (!checkContainerStatus(serverInfo, backupCommand.getContainerName())) {
                return MongoDbBackupResult.createFailedResult(
                        String.format("MongoDB容器[%s]未运行", backupCommand.getContainerName()),
                        backupCommand.getDeploymentType());
            }

            // 2. 从detector传入的备份命令中提取完整的时间戳路径
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());

            // 3. 直接在命令上追加探针后执行，带重试机制
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand);

            // 4. 设置备份路径
            result.setBackupPath(fullBackupPath);
            // The retry method builds its results with a null deployment type and no path, so both
            // are filled in here.
            result.setDeploymentType(backupCommand.getDeploymentType());

            return result;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器备份异常：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult(
                    "容器备份异常：" + e.getMessage(), backupCommand.getDeploymentType());
        }
    }

    /**
     * 执行虚拟机备份（使用MongoDB备份工具）
     */
    private MongoDbBackupResult executeVirtualMachineBackup(ServerInfo serverInfo,
                                                           MongoDbDeploymentDetector.BackupCommand backupCommand,
                                                           String backupFileName) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行虚拟机备份", serverInfo.getMachineInfo().getIp()));

        try {
            // 1. 从detector传入的备份命令中提取完整的时间戳路径
            String fullBackupPath = extractBackupPathFromCommand(backupCommand.getCommand());

            // 2. 直接在命令上追加探针后执行，带重试机制
            MongoDbBackupResult result = executeBackupCommandWithRetry(serverInfo, backupCommand);

            // 3. 设置备份路径
            result.setBackupPath(fullBackupPath);
            // Same fill-in as the container path; the path comes from the command's -o argument,
            // not from the result.
            result.setDeploymentType(backupCommand.getDeploymentType());

            return result;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]虚拟机备份异常：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return MongoDbBackupResult.createFailedResult(
                    "虚拟机备份异常：" + e.getMessage(), backupCommand.getDeploymentType());
        }
    }

    /**
     * 检查容器状态
     */
    private boolean checkContainerStatus(ServerInfo serverInfo, String containerName) {
        try {
            // 单引号包裹格式字符串，避免shell解释{{}}
            String command = String.format("docker ps --filter name=%s --format '{{.Status}}'", containerName);
            List<String> resultList = CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
            // Joining the lines lets one contains check cover every container the name filter
            // returns.
            String result = String.join("\n", resultList);

            // Case-insensitive match on "up", so a status such as "Up 2 hours" counts as running;
            // empty output means no container matched.
            boolean isRunning = StringUtils.isNotBlank(result) && result.toLowerCase().contains("up");

            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]容器[%s]状态检查：%s",
                    serverInfo.getMachineInfo().getIp(), containerName, isRunning ? "运行中" : "未运行"));

            return isRunning;

        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]检查容器状态失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            // A failed check is treated as "not running", so the caller reports the container as
            // stopped.
            return false;
        }
    }

    /**
     * 从备份命令中提取完整的备份路径
     * 
     * 解析逻辑：
     * 1. 查找命令中的 -o 参数，再用正则表达式解析其后的路径（支持带引号和不带引号的情况）
     * 2. 处理各种引号格式：普通引号、转义引号
     * 3. 处理路径中包含空格的情况
     * 4. 如果找不到 -o 参数，使用默认路径
     * 
     * @param command 备份命令
     * @return 完整的备份路径
     */
    private String extractBackupPathFromCommand(String command) {
        // 方法1：查找 " -o " 的位置
        int oIndex = command.indexOf(" -o ");
        // Needs the literal " -o " with a space on each side; forms such as "-o=path" or a tab
        // before -o fall back to the default path.
        if (oIndex == -1) {
            // 默认路径
            return "/tmp/mongodb_backup";
        }

        // 提取 -o 后面的部分
        String afterO = command.substring(oIndex + 4); // +4 是因为 " -o " 的长度是4

        // 方法2：使用正则表达式去除引号和空格
        // 匹配模式：处理各种引号格式
        String pathPattern = "\\s*(?:\"([^\"]*)\"|\\\\\"([^\"]*)\\\"|([^\\s]+))";
        // Alternatives are tried in order: a double-quoted path, a path starting with
        // backslash-quote, then a run of non-whitespace. For `mongodump -o "/data/bk dir" --gzip`
        // group 1 yields "/data/bk dir"; for `-o /data/bk --gzip` group 3 yields "/data/bk".
        Pattern pattern = Pattern.compile(pathPattern);
        Matcher matcher = pattern.matcher(afterO);

        if (matcher.find()) {
            // 按优先级提取路径：普通引号 > 转义引号 > 无引号
            if (matcher.group(1) != null) {
                return matcher.group(1); // 普通引号中的内容
            } else if (matcher.group(2) != null) {
                return matcher.group(2); // 转义引号中的内容
            } else if (matcher.group(3) != null) {
                return matcher.group(3); // 无引号的路径
            }
        }

        // 方法3：备用方案，手动处理
        String trimmed = afterO.trim();
        if (trimmed.startsWith("\"")) {
            int endQuote = trimmed.indexOf("\"", 1);
            if (endQuote != -1) {
                return trimmed.substring(1, endQuote);
            }
        }

        // 方法4：如果没有引号，取到第一个空格或命令结束
        int spaceIndex = trimmed.indexOf(' ');
        if (spaceIndex != -1) {
            return trimmed.substring(0, spaceIndex);
        }

        return trimmed;
    }

    /**
     * 调整备份命令，将 -o 参数后的路径替换为完整的备份路径
     */
    private String adjustBackupCommand(String originalCommand, String fullBackupPath) {
        // 按空白拆分后重新拼接，将命令中的路径替换为完整路径
        String[] parts = originalCommand.split("\\s+");
        // Splits on whitespace, so a quoted path containing spaces is broken into separate tokens.
        // Only the token after each "-o" is replaced, and the result is single-spaced: "mongodump
        // -o /a --gzip" with "/b" gives "mongodump -o /b --gzip". A trailing "-o" with nothing
        // after it is kept as is.
        StringBuilder adjustedCommand = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if ("-o".equals(parts[i]) && i + 1 < parts.length) {
                // 找到 -o 参数，替换其后的路径
                adjustedCommand.append("-o ").append(fullBackupPath).append(" ");
                i++; // 跳过原来的路径参数
            } else {
                adjustedCommand.append(parts[i]).append(" ");
            }
        }

        return adjustedCommand.toString().trim();
    }

    /**
     * 执行备份命令（支持重试机制）
     */
    private MongoDbBackupResult executeBackupCommandWithRetry(ServerInfo serverInfo,
                                                              MongoDbDeploymentDetector.BackupCommand backupCommand) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]执行备份命令（支持%d次重试）",
                serverInfo.getMachineInfo().getIp(), COMMAND_RETRY_COUNT));

        String command = backupCommand.getCommand();
        // 从命令中提取备份路径
        String backupPath = extractBackupPathFromCommand(command);
        // The wrapped command is built once and reused for every attempt, so each attempt writes
        // to the same staging path.
        String commandWithExitCode = appendLifecycleProbe(command, backupCommand, backupPath);

        for (int attempt = 1; attempt <= COMMAND_RETRY_COUNT; attempt++) {
            try {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次尝试执行备份",
                        serverInfo.getMachineInfo().getIp(), attempt));

                // Parsing runs inside the try block, so a NumberFormatException from an oversized
                // exit code is handled like a remote exception and ends retries.
                List<String> resultList = executeRemoteBackupCommand(serverInfo, commandWithExitCode);

                // 解析输出结果
                CommandOutputStatus commandStatus = parseCommandOutput(resultList);
                String result = commandStatus.getOutputText();

                // 检查命令是否执行成功
                if (commandStatus.isSuccess()) {
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行成功",
                            serverInfo.getMachineInfo().getIp()));
                    // Path and deployment type are left null here; the calling strategy sets them.
                    return MongoDbBackupResult.createSuccessResult("备份执行成功", null);
                }

                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]备份命令执行失败，退出码：%s，输出：%s",
                        serverInfo.getMachineInfo().getIp(), 
                        commandStatus.getExitCodeDescription(),
                        StringUtils.isBlank(result) ? "无输出" : result));

                // A missing marker means the remote outcome is unknown, for example a dropped
                // session, and the dump may still be running, so neither cleanup nor retry is
                // attempted.
                if (!commandStatus.hasExitCode()) {
                    // 未收到退出码时状态不明确，禁止重试和额外清理
                    LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]未收到明确退出码，为避免覆盖仍可能运行的备份，不再重试",
                            serverInfo.getMachineInfo().getIp()));
                    return MongoDbBackupResult.createFailedResult(commandStatus.buildFailureMessage(), null);
                }

                if (attempt == COMMAND_RETRY_COUNT) {
                    // The returned boolean is ignored; a marker that cannot be written does not
                    // change the failure result.
                    markBackupAsFailed(serverInfo, backupCommand, backupPath);
                    return MongoDbBackupResult.createFailedResult(commandStatus.buildFailureMessage(), null);
                } else if (!cleanupStagingBeforeRetry(serverInfo, backupCommand, backupPath)) {
                    markBackupAsFailed(serverInfo, backupCommand, backupPath);
                    return MongoDbBackupResult.createFailedResult(
                            "备份失败且无法安全清理本次staging，已终止重试", null);
                }

            } catch (Exception e) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]第%d次备份尝试失败：%s",
                        serverInfo.getMachineInfo().getIp(), attempt, e.getMessage()));

                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]远程执行状态不明确，为避免并发覆盖同一staging，不再重试",
                        serverInfo.getMachineInfo().getIp()));
                // Unlike a non-zero exit code, an exception gives no evidence that the remote
                // command ended, so there is no retry.
                return MongoDbBackupResult.createFailedResult("备份远程执行状态不明确：" + e.getMessage(), null);
            }
        }

        // Reached only if COMMAND_RETRY_COUNT is below 1, because every loop iteration either
        // returns or, before the last attempt, continues after a successful cleanup.
        return MongoDbBackupResult.createFailedResult("备份命令执行失败", null);
    }

    /**
     * 在目标服务器上执行远程命令
     */
    protected List<String> executeRemoteBackupCommand(ServerInfo serverInfo, String command) {
        // Backup, cleanup and marker commands all go through this overridable method; the
        // container status check calls CommandUtil directly.
        return CommandUtil.executeRemoteCommand(serverInfo.getMachineInfo().getId(), command);
    }

    /**
     * 重试前清理本次staging目录，仅处理符合命名规则的路径；清理成功时返回true
     */
    protected boolean cleanupStagingBeforeRetry(ServerInfo serverInfo,
                                                MongoDbDeploymentDetector.BackupCommand backupCommand,
                                                String backupPath) {
        // A refused path returns false, and the retry loop then stops. For example, "/data" is
        // refused, while ".../mongodb_backup_x_NNNNNNNN_NNNNNN.inprogress" with eight and six
        // digits is accepted.
        if (!isSafeStagingPath(backupPath)) {
            LoggerUtil.writeInfoLog(String.format(
                    "[MongoDB备份] 服务器[%s]拒绝清理不符合规则的staging路径：%s",
                    serverInfo.getMachineInfo().getIp(), backupPath));
            return false;
        }
        String cleanupCommand = buildCleanupCommand(backupCommand, backupPath);
        try {
            // Success requires the probe marker with code 0; output without a marker counts as a
            // failed cleanup.
            CommandOutputStatus status = parseCommandOutput(
                    executeRemoteBackupCommand(serverInfo,
                            appendExitCodeProbe(cleanupCommand, backupCommand.getDeploymentType())));
            return status.isSuccess();
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]重试前清理staging失败：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    /**
     * 失败标记写入失败不改变备份失败语义，但记录异常便于现场排查
     */
    protected boolean markBackupAsFailed(ServerInfo serverInfo,
                                         MongoDbDeploymentDetector.BackupCommand backupCommand,
                                         String backupPath) {
        // Unsafe paths are skipped silently with false, and no command is sent.
        if (!isSafeStagingPath(backupPath)) {
            return false;
        }
        String markerCommand = buildFailureMarkerCommand(backupCommand, backupPath);
        try {
            CommandOutputStatus status = parseCommandOutput(
                    executeRemoteBackupCommand(serverInfo,
                            appendExitCodeProbe(markerCommand, backupCommand.getDeploymentType())));
            return status.isSuccess();
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]写入失败标记异常：%s",
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            return false;
        }
    }

    private String buildCleanupCommand(MongoDbDeploymentDetector.BackupCommand backupCommand,
                                       String backupPath) {
        // For containers the path refers to the container's filesystem, so rm runs inside it
        // through docker exec. "--" ends option parsing so a path starting with "-" is not read as
        // an option, and -f makes a missing path succeed.
        if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.CONTAINER) {
            return "docker exec -i " + backupCommand.getContainerName()
                    + " rm -rf -- " + quoteUnixPath(backupPath);
        }
        if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
            // Doubling embedded quotes keeps the path inside one quoted cmd argument, and "if
            // exist" skips rmdir when the directory is absent.
            String quotedPath = backupPath.replace("\"", "\"\"");
            return "if exist \"" + quotedPath + "\" rmdir /s /q \"" + quotedPath + "\"";
        }
        return "rm -rf -- " + quoteUnixPath(backupPath);
    }

    /**
     * 追加退出码探针，备份失败时在staging路径下写入失败标记
     */
    String appendLifecycleProbe(String command,
                                MongoDbDeploymentDetector.BackupCommand backupCommand,
                                String backupPath) {
        // Without a recognized staging path the command is still probed for an exit code, but no
        // failure marker is written.
        if (!isSafeStagingPath(backupPath)) {
            return appendExitCodeProbe(command, backupCommand.getDeploymentType());
        }
        String failureMarkerCommand = buildFailureMarkerCommand(backupCommand, backupPath);
        if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
            // cmd has no exit-code variable here, so the marker reports only 0 or 1. "&" runs the
            // echo even if writing the marker fails, so a code still reaches the parser.
            return command + " && echo " + EXIT_CODE_MARKER + "0 || ("
                    + failureMarkerCommand + " & echo " + EXIT_CODE_MARKER + "1)";
        }
        // $? is saved right after the backup, before the test and touch can change it, so a
        // mongodump exit of 1 is printed as "...=1" and the marker is written only for non-zero
        // codes.
        return command + "; backup_code=$?; if [ $backup_code -ne 0 ]; then "
                + failureMarkerCommand + "; fi; echo " + EXIT_CODE_MARKER + "$backup_code";
    }

    private String buildFailureMarkerCommand(MongoDbDeploymentDetector.BackupCommand backupCommand,
                                             String backupPath) {
        // appendPath avoids a doubled separator: "/x/" becomes "/x/.backup-failed", and "/x" also
        // becomes "/x/.backup-failed".
        String markerPath = appendPath(backupPath, ".backup-failed",
                backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE
                        ? "\\" : "/");
        if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.CONTAINER) {
            return "docker exec -i " + backupCommand.getContainerName()
                    + " touch " + quoteUnixPath(markerPath);
        }
        if (backupCommand.getDeploymentType() == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
            // "type nul >" creates or truncates an empty file, which serves as the Windows failure
            // marker.
            return "type nul > \"" + markerPath.replace("\"", "\"\"") + "\"";
        }
        return "touch " + quoteUnixPath(markerPath);
    }

    private boolean isSafeStagingPath(String backupPath) {
        // CR or LF in a path would end the remote command line early, so such paths are rejected
        // along with blank ones.
        if (StringUtils.isBlank(backupPath)
                || backupPath.contains("\n") || backupPath.contains("\r")) {
            return false;
        }
        // Takes the segment after the last "/" or "\", so Unix and Windows paths are both checked
        // by name; a trailing separator leaves an empty name, which fails the pattern.
        int separatorIndex = Math.max(backupPath.lastIndexOf('/'), backupPath.lastIndexOf('\\'));
        String fileName = separatorIndex >= 0 ? backupPath.substring(separatorIndex + 1) : backupPath;
        return STAGING_NAME_PATTERN.matcher(fileName).matches();
    }

    private String appendPath(String parent, String child, String separator) {
        return parent.endsWith("/") || parent.endsWith("\\") ? parent + child : parent + separator + child;
    }

    private String quoteUnixPath(String path) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b is passed as
        // 'a'\''b'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * 在命令后追加退出码标记输出
     */
    String appendExitCodeProbe(String command, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        // On Windows only 0 or 1 can be reported; the Unix form passes the real code through $?.
        if (deploymentType == MongoDbDeploymentDetector.DeploymentType.WINDOWS_MACHINE) {
            return command + " && echo " + EXIT_CODE_MARKER + "0 || echo " + EXIT_CODE_MARKER + "1";
        }
        return command + "; echo " + EXIT_CODE_MARKER + "$?";
    }

    /**
     * 从输出中提取退出码标记，其余行作为命令输出
     */
    CommandOutputStatus parseCommandOutput(List<String> outputLines) {
        // A null list gives empty output and no exit code, which isSuccess treats as failure.
        StringBuilder output = new StringBuilder();
        Integer exitCode = null;
        if (outputLines != null) {
            for (String line : outputLines) {
                if (line == null) {
                    continue;
                }
                int markerIndex = line.indexOf(EXIT_CODE_MARKER);
                if (markerIndex >= 0) {
                    // The marker can follow command output on the same line when that output had
                    // no trailing newline; the text before it is kept as output.
                    String beforeMarker = line.substring(0, markerIndex).trim();
                    if (StringUtils.isNotBlank(beforeMarker)) {
                        appendOutputLine(output, beforeMarker);
                    }
                    String exitCodeText = line.substring(markerIndex + EXIT_CODE_MARKER.length());
                    Matcher matcher = EXIT_CODE_PATTERN.matcher(exitCodeText);
                    // Takes the first signed integer after the marker, so "=-1\r" gives -1. If no
                    // digits follow, the code stays unset, and a later marker line overwrites an
                    // earlier one.
                    if (matcher.find()) {
                        exitCode = Integer.parseInt(matcher.group(1));
                    }
                } else {
                    appendOutputLine(output, line);
                }
            }
        }
        return new CommandOutputStatus(exitCode, output.toString());
    }

    private void appendOutputLine(StringBuilder output, String line) {
        if (output.length() > 0) {
            output.append('\n');
        }
        output.append(line);
    }

    /**
     * Immutable result of parseCommandOutput. A null exitCode means no marker was seen, which
     * callers treat as an unknown outcome rather than a failure code.
     */
    static class CommandOutputStatus {
        private final Integer exitCode;
        private final String outputText;

        CommandOutputStatus(Integer exitCode, String outputText) {
            this.exitCode = exitCode;
            this.outputText = outputText;
        }

        boolean isSuccess() {
            // The null check comes first, so unboxing exitCode cannot throw.
            return exitCode != null && exitCode == 0;
        }

        boolean hasExitCode() {
            return exitCode != null;
        }

        String getExitCodeDescription() {
            return exitCode == null ? "未获取到" : String.valueOf(exitCode);
        }

        String getOutputText() {
            return outputText;
        }

        /**
         * Blank output is shown as "无输出", so the failure message always carries both the exit code
         * text and an output part.
         */
        String buildFailureMessage() {
            return String.format("备份命令执行失败，退出码：%s，输出：%s",
                    getExitCodeDescription(), StringUtils.isBlank(outputText) ? "无输出" : outputText);
        }
    }
}
