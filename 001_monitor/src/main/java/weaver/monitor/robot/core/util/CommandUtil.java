/*
 * Runs external commands and scripts, choosing a shell prefix (bash -c or cmd /c), a script suffix
 * and a launcher per OS in the static block. Shell-string entry points flatten newlines, wrap the
 * text in that prefix and pass it either to exec, which appends merged output to the command log
 * file and checks the exit code against allowed values, or to exec1, which returns the output
 * decoded by trying charsets until isValidOutput accepts one. execDirectCommand and
 * execDirectCommandWithResult pass argv with no shell; the latter reads output on a daemon thread
 * under line and character caps and enforces a timeout. Helpers build delete, copy and quoted-path
 * commands.
 */
package weaver.monitor.robot.core.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.robot.core.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SecurityProcessProxy;

public class CommandUtil {
    private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);
    /**
     * Caps for execDirectCommandWithResult: at most this many lines are kept, dropping the oldest
     * first.
     */
    private static final int DIRECT_COMMAND_MAX_LINES = 2048;
    /**
     * Total characters kept across all retained lines; going past it also drops lines from the
     * front.
     */
    private static final int DIRECT_COMMAND_MAX_CHARS = 1024 * 1024;
    /**
     * Characters kept per line; any further characters on that line are discarded and the output
     * is flagged truncated.
     */
    private static final int DIRECT_COMMAND_MAX_LINE_CHARS = 16 * 1024;

    /**
     * Set to bat on Windows and sh elsewhere by the static block.
     */
    public static String SUFFIX;
    /**
     * Shell launcher plus its run-this-string flag; filled once in the static block and only
     * handed out through getCommand.
     */
    private static final List<String> COMMAND = new ArrayList<>();
    private static final String LOG_PREFIX = "CommandUtil: ";

    /**
     * Runs before the static block, which is fine because getSystemDefaultCharset reads only OS
     * info and no other static state.
     */
    private static final Charset SYSTEM_DEFAULT_CHARSET = getSystemDefaultCharset();


    static {
        // Linux and macOS both get bash -c; any other OS is treated as Windows and gets cmd /c.
        if (SystemUtil.getOsInfo().isLinux()) {
            // Linux系统
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else if (SystemUtil.getOsInfo().isMac()) {
            // macOS/OS X系统：
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else {
            COMMAND.add("cmd");
            COMMAND.add("/c");
        }
        // This second test uses isWindows, so an OS that is neither Linux, Mac nor Windows gets
        // cmd /c but the sh suffix and the bash prefix.
        if (SystemUtil.getOsInfo().isWindows()) {
            SUFFIX = "bat";
            EXECUTE_PREFIX = "";
        } else {
            SUFFIX = "sh";
            EXECUTE_PREFIX = "bash";
        }
    }

    /**
     * Declared after the static block but has no initializer, so the value the block assigns
     * stays; adding an initializer here would run after the block and overwrite it.
     */
    private static String EXECUTE_PREFIX;
    /**
     * 获取系统默认的编码
     */
    private static Charset getSystemDefaultCharset() {
        // Off Windows it returns UTF-8 directly; on Windows it tries GBK, then GB2312, then UTF-8,
        // each only if the previous lookup throws.
        if (SystemUtil.getOsInfo().isWindows()) {
            try {
                // 尝试获取Windows控制台编码
                return Charset.forName("GBK");
            } catch (Exception e) {
                try {
                    return Charset.forName("GB2312");
                } catch (Exception e2) {
                    return StandardCharsets.UTF_8;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    public static void paddingPrefix(List<String> command) {
        // On Windows the prefix is empty and the list is left as is.
        if (EXECUTE_PREFIX.isEmpty()) {
            return;
        }
        // Prepends the launcher, e.g. [/x/run.sh, a] becomes [bash, /x/run.sh, a].
        command.add(0, EXECUTE_PREFIX);
    }

    public static String generateCommand(File file, String args) {
        String path = FileUtil.getAbsolutePath(file);
        return generateCommand(path, args);
    }

    public static String generateCommand(String file, String args) {
        // Joins prefix, path and args with single spaces; on Windows the empty prefix leaves a
        // leading space, e.g. " C:\x.bat a".
        return StrUtil.format("{} {} {}", EXECUTE_PREFIX, file, args);
    }

    public static List<String> getCommand() {
        // Returns a clone of the launcher list; assembleCmd and asyncExeLocalCommand append the
        // command text to what is returned.
        return ObjectUtil.clone(COMMAND);
    }

    private static String[] assembleCmd(String command) {
        // Newlines become spaces so the whole text is one argument after -c or /c; "echo a\necho
        // b" becomes "echo a echo b", a single command line.
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");
        List<String> commands = getCommand();
        commands.add(newCommand);
        return commands.toArray(new String[0]);
    }


    /**
     * 执行命令或脚本
     *
     * @param command 命令或脚本
     * @param path 命令路径
     */
    public static void execSystemCommand(String command, String path) {
        // Uses exec, which accepts only exit code 0.
        exec(assembleCmd(command), path);
    }

    /**
     * 执行命令或脚本
     *
     * @param command 命令或脚本
     */
    public static void execSystemCommand(String command) {
        // Resolves to the (String, String) overload, so only exit code 0 counts as success.
        execSystemCommand(command, ConfigPath.EMONITOR_ROBOT_PATH);
    }

    public static List<String> execSystemCommand(String command, String path, Boolean acceptResult) {
        // Output lines come from exec1, which reads the merged output to end of stream and decodes
        // it; the exit code is not checked here.
        return exec1(new File(path), null, assembleCmd(command));
    }

    /**
     * 执行命令或脚本
     *
     * @param command 命令或脚本
     * @return List<String>
     */
    public static List<String> execSystemCommand(String command, Boolean acceptResult) {
        return execSystemCommand(command, ConfigPath.EMONITOR_ROBOT_PATH, acceptResult);
    }

    public static void execSystemCommand(String command, String path, int... allowedExitCodes) {
        // Throws if the exit code is not among allowedExitCodes; passing an empty array makes
        // every exit code fail, including 0.
        execAllowing(assembleCmd(command), path, allowedExitCodes);
    }

    
    /**
     * 执行命令或脚本
     * @param command 命令或脚本
     * @param allowedExitCodes 允许的退出码
     */
    public static void execSystemCommand(String command, int... allowedExitCodes) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROBOT_PATH, allowedExitCodes);
    }

    /**
     * 运维平台侧：在指定机器上用 bash 执行命令（主节点本地，其余经代理节点 execSystemCommand），按行返回输出；
     * 代理节点无响应时抛出异常。
     */
    public static List<String> executeRemoteCommand(String machineId, String command) {
        // Runs through bash -c on the target machine with a timeout of 6L*60*60*1000 ms, that is
        // 21,600,000 ms or six hours.
        String out = weaver.monitor.rule.common.util.RemoteShellUtils.executeCommand(null,
                Arrays.asList("/bin/bash", "-c", command), "executeRemoteCommand", 6L * 60 * 60 * 1000, machineId);
        // A null result is treated as no response from the node and becomes an exception rather
        // than an empty list.
        if (out == null) {
            throw new IllegalStateException("远程命令无响应: " + machineId);
        }
        // Splits on LF or CRLF; the result is a mutable ArrayList so callers can add to it.
        return new ArrayList<>(Arrays.asList(out.split("\\r?\\n")));
    }

    private static void exec(String[] cmd, String path) {
        // Delegates with 0 as the only allowed code.
        execAllowing(cmd, path, 0);
    }

    @SneakyThrows
    private static void execAllowing(String[] cmd, String path, int... allowedExitCodes) {
        int code;
        try {
            // Exceptions from starting or waiting on the process propagate unchanged; only the
            // exit-code check below is added.
            code = exec(new File(path), null, cmd);
        } catch (Exception e) {
            // 执行层面异常仍然向上抛，由调用者决定
            throw e;
        }
        // With allowedExitCodes {0, 1} and exit 1, no exception is thrown and the code is printed
        // to stderr instead.
        if (!isAllowed(code, allowedExitCodes)) {
            // 非允许码：抛出异常，调用方可捕获
            throw new RuntimeException("命令执行出错，exit=" + code);
        }
        // 如果是允许的非0码，记录一下（可选）
        if (code != 0) {
            System.err.println("命令返回非零但允许的退出码: " + code + " cmd=" + String.join(" ", cmd));
        }
    }

    /**
     * Linear scan; an empty allowed array returns false for every code.
     */
    private static boolean isAllowed(int code, int... allowed) {
        for (int a : allowed) {
            if (a == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行命令，会阻塞当前进程，直到子进程结束为止
     * 可携带环境变量
     *
     * @param file 来运行的工作空间
     * @param env 环境变量
     * @param cmd  命令
     * @return int
     * @throws IOException          IO异常
     * @throws InterruptedException 中断异常
     */
    @SneakyThrows
    public static int exec(File file, Map<String, String> env, String... cmd) throws IOException {
        // Commands that checkContainsDel flags as deletions are run without being written to the
        // business log.
        if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog("command", "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), file == null ? "" : file);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        // A null directory leaves the child in the JVM's working directory.
        Map<String, String> environment = processBuilder.directory(file).environment();
        File commandLog = new File(ConfigPath.COMMAND_STANDARD_OUTPUT);
        // Makes sure the shared log file exists before output is appended to it.
        FileUtil.touch(commandLog);
        Optional.ofNullable(env).ifPresent(environment::putAll);
        Process process;
        // Stdout and stderr are merged and appended to the command log file, so the caller gets
        // only the exit code, not the text.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(commandLog));
        process = SecurityProcessProxy.processStart(processBuilder);
        try {
            // 等待结果
            return process.waitFor();
        } finally {
            // Runs after waitFor returns or throws, so the process handle is released in both
            // cases.
            RuntimeUtil.destroy(process);
        }
    }

    @SneakyThrows
    private static List<String> exec1(File file, Map<String, String> env, String... cmd) {
        // Same logging rule as exec: deletion commands are not logged.
        if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
            LoggerUtil.writeBizLog("command", "CMD: {} PATH: {}", ArrayUtil.join(cmd, " "), file == null ? "" : file);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        Map<String, String> environment = processBuilder.directory(file).environment();
        Optional.ofNullable(env).ifPresent(environment::putAll);
        Process process;
        // 将错误输出合并到标准输出
        processBuilder.redirectErrorStream(true);
        try {
            process = SecurityProcessProxy.processStart(processBuilder);
        } catch (IOException e) {
            throw e;
        }
        try(InputStream inputStream = process.getInputStream()) {

            // 读取原始字节数据
            byte[] outputBytes = IoUtil.readBytes(inputStream);

            // 尝试多种编码方式解析
            return decodeOutputWithMultipleCharsets(outputBytes);

        } catch (IOException i) {
            throw i;
        } finally {
            // 确保进程资源被释放
            RuntimeUtil.destroy(process);
        }
    }

    /**
     * 执行直接命令，无需脚本，避免脚本注入风险
     *
     * @param executable 可执行文件路径
     * @param args 命令参数
     * @return 命令输出结果列表，每行一个元素
     */
    public static List<String> execDirectCommand(String executable, String... args) {
        // Runs in the robot directory with the inherited environment.
        return execDirectCommand(new File(ConfigPath.EMONITOR_ROBOT_PATH), null, executable, args);
    }

    /**
     * 执行直接命令，无需脚本，避免脚本注入风险
     *
     * @param workDir 工作目录
     * @param env 环境变量
     * @param executable 可执行文件路径
     * @param args 命令参数
     * @return 命令输出结果列表，每行一个元素
     */
    @SneakyThrows
    public static List<String> execDirectCommand(File workDir, Map<String, String> env, String executable, String... args) {
        // Logs through the info log rather than the business log, and with no deletion filter.
        LoggerUtil.writeInfoLog(LOG_PREFIX + "直接执行命令: {} {}", executable, ArrayUtil.join(args, " "));
        ProcessBuilder processBuilder = new ProcessBuilder();
        List<String> command = new ArrayList<>();
        command.add(executable);
        // The executable and each argument become separate argv entries, so no shell parses them
        // and spaces or quotes in arguments are passed as-is.
        command.addAll(Arrays.asList(args));
        processBuilder.command(command);
        processBuilder.directory(workDir);
        processBuilder.redirectErrorStream(true);
        if (env != null) {
            processBuilder.environment().putAll(env);
        }

        Process process;
        try {
            process = SecurityProcessProxy.processStart(processBuilder);
        } catch (IOException e) {
            throw e;
        }

        try (InputStream inputStream = process.getInputStream()) {
            byte[] outputBytes = IoUtil.readBytes(inputStream);
            // Output is decoded with the same multi-charset trial as exec1; the exit code is not
            // returned.
            return decodeOutputWithMultipleCharsets(outputBytes);
        } catch (IOException i) {
            throw i;
        } finally {
            RuntimeUtil.destroy(process);
        }
    }

    @SneakyThrows
    public static DirectCommandResult execDirectCommandWithResult(
            List<String> command,
            File workDir,
            Map<String, String> env,
            long timeoutSeconds) {
        // An empty list or a blank first element is rejected before any process is started.
        if (CollUtil.isEmpty(command) || StrUtil.isBlank(command.get(0))) {
            throw new IllegalArgumentException("command不能为空");
        }
        // Copies the caller's list so later changes to it do not affect the logged or executed
        // command.
        List<String> safeCommand = new ArrayList<>(command);
        LoggerUtil.writeBizLog("command", "DIRECT CMD: {} PATH: {}", ArrayUtil.join(safeCommand.toArray(new String[0]), " "), workDir == null ? "" : workDir);
        Process process = null;
        // One daemon thread drains the output while this thread waits, so a child writing a lot
        // cannot fill the pipe and stall, and a stuck reader cannot keep the JVM alive.
        ExecutorService outputExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "command-util-direct-output");
            thread.setDaemon(true);
            return thread;
        });
        Future<BoundedCommandOutput> outputFuture = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(safeCommand);
            if (workDir != null) {
                builder.directory(workDir);
            }
            if (env != null) {
                builder.environment().putAll(env);
            }
            builder.redirectErrorStream(true);
            // Starts the process directly with ProcessBuilder, not through SecurityProcessProxy as
            // the other methods do.
            process = builder.start();
            Process runningProcess = process;
            outputFuture = outputExecutor.submit(new Callable<BoundedCommandOutput>() {
                @Override
                public BoundedCommandOutput call() throws Exception {
                    return readBoundedCommandOutput(runningProcess.getInputStream());
                }
            });
            // Timeouts of zero or less are raised to one second.
            boolean finished = process.waitFor(Math.max(1L, timeoutSeconds), TimeUnit.SECONDS);
            if (!finished) {
                // On timeout: polite destroy, up to 5 s wait, then forced kill and another up to 5
                // s wait, so at most about 10 s beyond the timeout is spent here.
                process.destroy();
                if (!process.waitFor(5L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    process.waitFor(5L, TimeUnit.SECONDS);
                }
            }
            // Waits up to 10 s more for the reader; after the process is gone its output stream
            // normally reaches end of stream.
            BoundedCommandOutput output = awaitBoundedCommandOutput(outputFuture);
            // A timed-out run reports exit code -1 and timedOut true, since exitValue would throw
            // for a process that may still be alive.
            return new DirectCommandResult(finished ? process.exitValue() : -1, !finished, new ArrayList<>(output.lines), output.truncated);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers higher up still see it.
            Thread.currentThread().interrupt();
            if (process != null) {
                process.destroyForcibly();
            }
            throw e;
        } catch (IOException e) {
            if (process != null) {
                process.destroyForcibly();
            }
            throw e;
        } finally {
            // Stops a reader that is still running when this method leaves early, e.g. on an
            // exception.
            if (outputFuture != null && !outputFuture.isDone()) {
                outputFuture.cancel(true);
            }
            // The executor is per call and always shut down, so no thread outlives the call.
            outputExecutor.shutdownNow();
            if (process != null) {
                // All three process streams are closed here whether the run succeeded, timed out
                // or failed.
                IoUtil.close(process.getInputStream());
                IoUtil.close(process.getErrorStream());
                IoUtil.close(process.getOutputStream());
            }
        }
    }

    private static BoundedCommandOutput readBoundedCommandOutput(InputStream inputStream) throws IOException {
        BoundedCommandOutput output = new BoundedCommandOutput();
        // Decodes as UTF-8 regardless of OS.
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            StringBuilder currentLine = new StringBuilder();
            // Tracks whether any character arrived since the last newline, so a final line without
            // a trailing newline is still kept, while output ending in a newline adds no empty
            // last line.
            boolean lineHasContent = false;
            for (int read; (read = reader.read(buffer)) != -1; ) {
                for (int i = 0; i < read; i++) {
                    char current = buffer[i];
                    // Only LF ends a line; a CR before it is removed in appendBoundedCommandLine.
                    if (current == '\n') {
                        appendBoundedCommandLine(output, currentLine);
                        currentLine.setLength(0);
                        lineHasContent = false;
                        continue;
                    }
                    // Set even when the character is dropped, so an overlong final line is still
                    // emitted in its shortened form.
                    lineHasContent = true;
                    // A 20,000-character line keeps its first 16,384 characters and sets
                    // truncated.
                    if (currentLine.length() < DIRECT_COMMAND_MAX_LINE_CHARS) {
                        currentLine.append(current);
                    } else {
                        output.truncated = true;
                    }
                }
            }
            // Emits the last line when the stream ended without a newline.
            if (lineHasContent) {
                appendBoundedCommandLine(output, currentLine);
            }
        }
        return output;
    }

    private static void appendBoundedCommandLine(BoundedCommandOutput output, StringBuilder currentLine) {
        int length = currentLine.length();
        // Strips one trailing CR so CRLF output gives the same lines as LF output.
        if (length > 0 && currentLine.charAt(length - 1) == '\r') {
            currentLine.setLength(length - 1);
        }
        String line = currentLine.toString();
        output.lines.addLast(line);
        output.charCount += line.length();
        while (output.lines.size() > DIRECT_COMMAND_MAX_LINES || output.charCount > DIRECT_COMMAND_MAX_CHARS) {
            String removed = output.lines.removeFirst();
            output.charCount -= removed.length();
            output.truncated = true;
        }
    }

    @SneakyThrows
    private static BoundedCommandOutput awaitBoundedCommandOutput(Future<BoundedCommandOutput> future) {
        try {
            // The reader gets 10 s; a reader failure or timeout is wrapped in
            // IllegalStateException after cancelling the task.
            return future.get(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException | TimeoutException e) {
            future.cancel(true);
            throw new IllegalStateException("读取命令输出失败", e);
        }
    }

    /**
     * Mutable accumulator filled only by the reader thread and read after its Future completes;
     * charCount always equals the summed length of lines.
     */
    private static class BoundedCommandOutput {
        private final Deque<String> lines = new ArrayDeque<String>();
        private int charCount;
        private boolean truncated;
    }

    /**
     * Immutable outcome of execDirectCommandWithResult; the constructor copies the lines into an
     * unmodifiable list.
     */
    public static class DirectCommandResult {
        private final int exitCode;
        private final boolean timedOut;
        private final List<String> outputLines;
        private final boolean outputTruncated;

        private DirectCommandResult(int exitCode, boolean timedOut, List<String> outputLines, boolean outputTruncated) {
            this.exitCode = exitCode;
            this.timedOut = timedOut;
            this.outputLines = Collections.unmodifiableList(new ArrayList<String>(outputLines));
            this.outputTruncated = outputTruncated;
        }

        public int getExitCode() {
            return exitCode;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        public List<String> getOutputLines() {
            return outputLines;
        }

        public boolean isOutputTruncated() {
            return outputTruncated;
        }

        public String getOutputText() {
            // Joins with the platform line separator and trims leading and trailing whitespace
            // from the whole text.
            return String.join(System.lineSeparator(), outputLines).trim();
        }

        public boolean isSuccess() {
            // Truncated output counts as failure even when the exit code is 0 and there was no
            // timeout.
            return !timedOut && !outputTruncated && exitCode == 0;
        }
    }

    /**
     * 使用多种编码尝试和智能验证解码命令输出
     */
    private static List<String> decodeOutputWithMultipleCharsets(byte[] outputBytes) {
        // Null or empty bytes give an empty list without trying any charset.
        if (outputBytes == null || outputBytes.length == 0) {
            return new ArrayList<>();
        }

        // 优先尝试的编码列表（按优先级排序）
        List<Charset> charsetsToTry = new ArrayList<>();

        // 1. Windows系统优先尝试简体中文编码
        if (SystemUtil.getOsInfo().isWindows()) {
            charsetsToTry.add(Charset.forName("GBK"));
            charsetsToTry.add(Charset.forName("GB2312"));
            charsetsToTry.add(Charset.forName("CP936")); // Windows中文代码页
            charsetsToTry.add(StandardCharsets.UTF_8);
            // 尝试获取系统默认编码
            try {
                // The JVM's file.encoding, when it names a charset not already listed, is tried
                // first; lookup errors leave the list as built.
                String systemCharset = System.getProperty("file.encoding");
                if (StrUtil.isNotBlank(systemCharset)) {
                    Charset sysCharset = Charset.forName(systemCharset);
                    if (!charsetsToTry.contains(sysCharset)) {
                        charsetsToTry.add(0, sysCharset); // 放在最前面
                    }
                }
            } catch (Exception e) {
                // 忽略
            }
        } else {
            // 2. Linux/Mac系统优先尝试UTF-8
            charsetsToTry.add(StandardCharsets.UTF_8);
            charsetsToTry.add(Charset.forName("GB2312"));
            charsetsToTry.add(Charset.forName("GBK"));
            // ISO-8859-1 maps every byte, so it never yields U+FFFD: it goes last, after the GB
            // charsets have had their try.
            charsetsToTry.add(StandardCharsets.ISO_8859_1);
        }

        // 尝试每种编码
        for (Charset charset : charsetsToTry) {
            try {
                // Each candidate decodes the full byte array and splits on LF or CRLF; the first
                // result that isValidOutput accepts is returned.
                String decodedString = new String(outputBytes, charset);
                List<String> lines = Arrays.asList(decodedString.split("\\r?\\n"));

                // 验证解码结果是否合理
                if (isValidOutput(lines)) {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "成功使用编码 {} 解码命令输出，共 {} 行", charset.name(), lines.size());
                    return lines;
                } else {
                    LoggerUtil.writeInfoLog(LOG_PREFIX + "编码 {} 解码结果验证失败", charset.name());
                }

            } catch (Exception e) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "使用编码 {} 解码失败: {}", charset.name(), e.getMessage());
            }
        }

        // 兜底策略：使用系统默认编码强制解码
        LoggerUtil.writeErrorLog(null, LOG_PREFIX + "所有编码尝试失败，原始字节长度: {}", outputBytes.length);
        try {
            // Reached only when every candidate fails validation or throws; this decode is
            // returned without validation.
            String fallbackResult = new String(outputBytes, SYSTEM_DEFAULT_CHARSET);
            LoggerUtil.writeInfoLog(LOG_PREFIX + "使用系统默认编码 {} 强制解码", SYSTEM_DEFAULT_CHARSET.name());
            return Arrays.asList(fallbackResult.split("\\r?\\n"));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, LOG_PREFIX + "强制解码也失败");
            return new ArrayList<>();
        }
    }

    /**
     * 验证解码后的输出是否合理，检测Windows编码错误
     */
    private static boolean isValidOutput(List<String> output) {
        // Empty input passes validation.
        if (CollUtil.isEmpty(output)) {
            return true; // 空输出是合法的
        }

        int totalLines = output.size();
        int validLines = 0;

        for (String line : output) {
            // Blank lines count as valid without further checks.
            if (StrUtil.isBlank(line)) {
                validLines++;
                continue;
            }

            // 检查是否包含大量乱码字符
            // 乱码字符通常包括：
            // 1. Unicode替换字符 (U+FFFD)
            // 2. 控制字符

            // 统计乱码字符数量
            long replacementCharCount = line.chars()
                    .filter(ch -> ch == 0xFFFD) // Unicode替换字符
                    .count();

            // 统计控制字符数量（除了\t, \n, \r等常见控制字符）
            long controlCharCount = line.chars()
                    .filter(ch -> ch < 32 && ch != 9 && ch != 10 && ch != 13)
                    .count();

            // A line is rejected if its replacement-character count exceeds the larger of 1 and
            // 10% of its length: for a 20-character line that means more than 2.
            if (replacementCharCount > Math.max(1, line.length() * 0.1)) {
                // 如果超过10%的字符是替换字符，认为解码失败
                continue;
            }

            // 如果控制字符超过行长度的10%，认为有问题
            if (controlCharCount > Math.max(1, line.length() * 0.1)) {
                continue;
            }

            // 检查是否包含常见的编码错误字符串
            if (isObviousGarbage(line)) {
                continue;
            }

            validLines++;
        }

        // 如果至少70%的行是有效的，认为输出有效
        boolean isValid = validLines >= totalLines * 0.7;

        if (!isValid) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "输出验证失败: 总行数={}, 有效行数={}, 有效率={}",
                    totalLines, validLines, (double) validLines / totalLines);
            // 记录前几行用于调试
            for (int i = 0; i < Math.min(3, output.size()); i++) {
                // Logs at most the first three lines to help diagnose the rejected charset.
                LoggerUtil.writeInfoLog(LOG_PREFIX + "输出行 {}: [{}]", i, output.get(i));
            }
        }

        return isValid;
    }

    /**
     * 检查是否包含明显的编码错误字符串
     */
    private static boolean isObviousGarbage(String line) {
        // Blank lines are never garbage, matching the rule in isValidOutput.
        if (StrUtil.isBlank(line)) {
            return false;
        }

        // 常见的乱码模式
        String[] garbagePatterns = {
                "\u9518\uFFFD",    // UTF-8 BOM被错误解码的常见残留
                "\uFFFD",          // Unicode替换字符
                "\uFFFD\uFFFD",    // 多个替换字符
                "???",             // 连续问号
                "\uFFFD\uFFFD\uFFFD\uFFFD", // 多个替换字符序列
                "\u93C2\u56E6\u6B22", // 常见乱码片段
                "\u9429\u7D8D",    // 常见乱码片段
                "\u7487\u7876",    // 常见乱码片段
                "\u93BF\u5D84\u7D94" // 常见乱码片段
        };

        // Plain substring search; the first match makes the line garbage.
        for (String pattern : garbagePatterns) {
            if (line.contains(pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 执行命令或脚本, 不接收返回结果
     *
     * @param command 命令
     * @throws Exception 异常
     */
    public static void asyncExeLocalCommand(String command, File file) throws Exception {
        // Same newline flattening and shell wrapping as assembleCmd.
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");
        log.debug(newCommand);
        // 设置命令行工具，设置执行命令
        List<String> commands = getCommand();
        commands.add(newCommand);
        ProcessBuilder pb = new ProcessBuilder(commands);
        if (file != null) {
            pb.directory(file);
        }
        // 设置命令执行后输出
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
        // The process handle is discarded and there is no wait, so the call returns as soon as the
        // child starts and its exit code is never seen.
        SecurityProcessProxy.processStart(pb);
    }

    public static boolean checkContainsDel(String script) {
        // Checks each newline-separated line and returns true as soon as one looks like a
        // deletion.
        String[] commands = StrUtil.splitToArray(script, "\n");
        for (String commandItem : commands) {
            if (checkContainsDelItem(commandItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 系统删除目录，优先使用系统命令删除文件夹，保证删除文件夹失败也不影响及时
     *
     * @param file 删除的路径
     * @return boolean
     */
    public static boolean systemFastDel(File file) {
        String path = FileUtil.getAbsolutePath(file);
        String command;
        if (SystemUtil.getOsInfo().isWindows()) {
            // On Windows uses rd /s/q with the path in double quotes.
            command = StrUtil.format("rd /s/q \"{}\"", path);
        } else {
            // 转义单引号，防止路径破坏引号
            command = StrUtil.format("rm -rf '{}'", StrUtil.replace(path, "'", "'\\''"));
        }
        // 此处删除文件失败不影响及时
        try {
            // Any exit code other than 0 or a start failure is logged and ignored; the Java
            // deletion below runs either way.
            CommandUtil.execSystemCommand(command);
        } catch (Exception e) {
            log.error("快速删除失败：" + e.getMessage());
        }
        boolean del = FileUtil.del(file);
        if(!del){
            // Retries with the Path form only when the File form reports failure.
            FileUtil.del(file.toPath());
        }
        // Success is judged by the path no longer existing, not by the return values above.
        return !FileUtil.exist(file);
    }

    public static boolean systemFastCopy(String source, String target) {
        File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            log.error("Source file does not exist: " + source);
            return false;
        }
        // 替换为系统复制
        String command;
        if (SystemUtil.getOsInfo().isWindows()) {
            // Windows uses xcopy with /Y to overwrite without prompting.
            command = StrUtil.format("xcopy \"{}\"  \"{}\" /Y", source, target);
        } else {
            // 转义单引号，防止路径破坏引号
            command = StrUtil.format("\\cp -rf '{}' '{}'", StrUtil.replace(source, "'", "'\\''"),
                    StrUtil.replace(target, "'", "'\\''"));
        }
        try {
            CommandUtil.execSystemCommand(command);
            // Returns true on exit code 0 without checking the target.
            return true;
        } catch (Exception e) {
            log.error("Fast copy failed: " + e.getMessage());
            // Falls back to a Java copy with overwrite, then looks for an entry named after the
            // source inside the returned file and copies once more if it is absent.
            File copied = FileUtil.copy(source, target, true);
            File file = FileUtil.file(copied, sourceFile.getName());
            if (!file.exists()) {
                FileUtil.copy(source, target, true);
            }
            // The result is whether that entry exists after the fallback.
            return FileUtil.exist(file);
        }
    }


    private static boolean checkContainsDelItem(String script) {
        // Splits on single spaces; on Windows a token starting with rd or del flags the line, e.g.
        // "rd /s/q x".
        String[] split = StrUtil.splitToArray(script, " ");
        if (SystemUtil.getOsInfo().isWindows()) {
            for (String s : split) {
                if (StrUtil.startWithAny(s, "rd", "del")) {
                    return true;
                }
                if (StrUtil.containsAnyIgnoreCase(s, " rd", " del")) {
                    return true;
                }
            }
        } else {
            for (String s : split) {
                // On other systems a token starting with rm or \rm flags it, e.g. "rm -rf '/a'".
                if (StrUtil.startWithAny(s, "rm", "\\rm")) {
                    return true;
                }
                // A token containing &rm catches chained commands such as "a&&rm".
                if (StrUtil.containsAnyIgnoreCase(s, " rm", " \\rm" , "&rm", "&\\rm")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 执行脚本命令，以防脚本阻塞等待输入
     *
     * @param scriptFile    脚本文件的路径 不能为空
     * @param baseDir    运行的路径
     * @param env    环境变量
     * @param consumer    每一行的消费者
     * @return exit code value
     * @throws IOException      IO异常
     * @throws InterruptedException 中断异常
     */
    public static int execWaitFor(File scriptFile, File baseDir, Map<String, String> env, String args, BiConsumer<String, Process> consumer) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Arguments are split on spaces and trimmed, so an argument cannot contain a space; the
        // script path goes first and paddingPrefix then puts bash before it off Windows.
        List<String> command = StrUtil.splitTrim(args, " ");
        String script = FileUtil.getAbsolutePath(scriptFile);
        command.add(0, script);
        paddingPrefix(command);
        log.debug(CollUtil.join(command, " "));
        processBuilder.redirectErrorStream(true);
        processBuilder.command(command);
        // A null baseDir or env leaves the inherited working directory or environment unchanged.
        Optional.ofNullable(baseDir).ifPresent(processBuilder::directory);
        Map<String, String> environment = processBuilder.environment();
        Optional.ofNullable(env).ifPresent(environment::putAll);
        Process process = SecurityProcessProxy.processStart(processBuilder);

        try (InputStream inputStream = process.getInputStream()) {

            // 直接使用系统默认编码读取，简化处理
            IoUtil.readLines(inputStream, SYSTEM_DEFAULT_CHARSET,
                    (cn.hutool.core.io.LineHandler) line -> consumer.accept(line, process));
        }
        // Waits for exit only after the output is fully read, so the pipe never fills while this
        // thread is blocked in waitFor.
        return process.waitFor();
    }

    public static String buildSafeWindowsCommand(String executable, String... pathArgs) {
        // Off Windows every argument, blank or not, is wrapped in double quotes unchanged.
        if (!SystemUtil.getOsInfo().isWindows()) {
            // 非Windows系统直接为每个参数加引号
            StringBuilder cmd = new StringBuilder();
            cmd.append("\"").append(executable).append("\"");
            for (String arg : pathArgs) {
                cmd.append(" \"").append(arg).append("\"");
            }
            return cmd.toString();
        }

        StringBuilder cmd = new StringBuilder();
        cmd.append("\"").append(executable).append("\"");

        for (String pathArg : pathArgs) {
            if (!StrUtil.isBlank(pathArg)) {
                // 移除路径末尾可能存在的反斜杠或正斜杠，防止引号转义问题
                String safePath = pathArg;
                // Trailing slashes and backslashes are stripped because a backslash right before
                // the closing quote would escape it in Windows argument parsing: C:\dir\ becomes
                // "C:\dir".
                while (safePath.endsWith("\\") || safePath.endsWith("/")) {
                    safePath = safePath.substring(0, safePath.length() - 1);
                }
                cmd.append(" \"").append(safePath).append("\"");
            } else {
                // 处理空路径情况
                cmd.append(" \"\"");
            }
        }

        return cmd.toString();
    }
}
