/*
 * Keeps one long-running interactive kubectl exec bash process open to a pod and runs shell
 * commands through it one at a time. The constructor starts the process and wraps its stdin and
 * stdout. executeCommand writes the command followed by an echo of an end marker, then reads
 * stdout on a worker thread until the marker appears, waiting no longer than the given timeout. A
 * timeout or any other failure closes the whole session, so callers must check isAlive and replace
 * a dead session. The idle flag and the synchronized methods keep commands from overlapping on the
 * shared streams.
 */
package weaver.monitor.k8s.kubectl.execpool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.util.SecurityProcessProxy;

public class PersistentExecSession {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CONTAINER_OPERATION);
    /**
     * The marker is echoed after each command so the reader can tell where that command's output
     * ends on the shared stdout.
     */
    private static final String COMMAND_END_MARKER = "END_OF_COMMAND"; // 命令结束标识

    private final String namespace;
    private final String podName;
    private Process process; // 主进程（kubectl exec -it bash）
    private BufferedWriter commandWriter; // 命令写入器
    private BufferedReader commandReader; // 命令结果读取器
    /**
     * executeCommand clears the flag while it runs and sets it again in its finally block; callers
     * can also set it through setIdle.
     */
    private boolean isIdle = true; // 会话是否空闲（避免并发执行）

    public PersistentExecSession(String namespace, String podName) throws IOException {
        this.namespace = namespace;
        this.podName = podName;
        // 启动持久化交互进程：kubectl exec -n <namespace> <podName> -it -- bash
        ProcessBuilder builder = new ProcessBuilder(
                "kubectl", "exec", "-n", namespace, podName, "-it", "--", "bash"
        );
        this.process = SecurityProcessProxy.processStart(builder);
        // 绑定输入输出流（命令写入器+结果读取器）
        this.commandWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        // Both stream wrappers use the platform default charset.
        this.commandReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    // 判断会话是否存活
    public synchronized boolean isAlive() {
        // Returns false once the process has exited or been destroyed by close.
        return process != null && process.isAlive();
    }

    public synchronized boolean isIdle() {
        return isIdle;
    }

    public synchronized void setIdle(boolean idle) {
        isIdle = idle;
    }

    // 执行命令（同步，支持超时控制）
    public synchronized String executeCommand(String command, long timeout) throws IOException {
        // A session marked busy, including one marked through setIdle, rejects the command with
        // IllegalStateException.
        if (!isIdle) {
            throw new IllegalStateException("Session is busy");
        }
        if (!isAlive()) {
            throw new IOException("Session is no longer alive");
        }

        // A new single-thread executor for each call lets the blocking readLine loop run under a
        // timeout; the executor is shut down in finally.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        setIdle(false); // 标记为忙碌
        // 提交执行任务（异步执行，避免阻塞）
        Future<String> future = executor.submit(() -> {
            // 写入命令（附加结束标识，便于读取完整输出）
            commandWriter.write(command + "; echo " + COMMAND_END_MARKER);
            commandWriter.newLine();
            commandWriter.flush();

            // 读取命令结果（直到遇到结束标识）
            StringBuilder output = new StringBuilder();
            String line;
            boolean first = true;
            // Reading stops at the first line that contains the marker or at end of stream; at end
            // of stream the output read so far is returned.
            while ((line = commandReader.readLine()) != null) {
                // Lines are joined with the platform line separator, with none after the last
                // line.
                if (!first) {
                    output.append(System.lineSeparator());
                }
                first = false;
                // The marker is removed and any other text on that line is kept; for example, a
                // command printing "ok" without a newline yields "okEND_OF_COMMAND", which is
                // returned as "ok".
                if (line.trim().contains(COMMAND_END_MARKER)) {
                    output.append(line.replace(COMMAND_END_MARKER, ""));
                    break;
                }
                output.append(line);
            }
            String rs = output.toString();
            logger.info("容器：{}，命令：{}，结果：{}", podName, command, rs);
            return rs;
        });

        try {
            // 等待结果，超过timeout则中断
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Destroying the process ends the stream the worker is blocked on, and the session
            // cannot be used again.
            close(); // 超时关闭会话（进程可能卡住）
            future.cancel(true); // 中断执行任务
            throw new RuntimeException(String.format("Command execution timed out,command:%s,podname:%s,overtime:%s", command, podName, timeout));
        } catch (Exception e) {
            // Restores the interrupt flag if the waiting thread was interrupted; errors thrown by
            // the worker also land here and close the session.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            close();
            throw new RuntimeException("Failed to execute command", e);
        } finally {
            // This runs on every path, so a session that failed or timed out is idle again but
            // dead, and the next call fails the isAlive check.
            setIdle(true); // 释放会话
            executor.shutdown(); // 关闭执行器
        }
    }

    // 关闭会话，释放资源
    public void close() {
        // Close errors are ignored; after this call the session cannot be reused.
        if (process != null) {
            process.destroy(); // 终止进程
        }
        try {
            if (commandWriter != null) commandWriter.close();
            if (commandReader != null) commandReader.close();
        } catch (IOException e) {
            // 忽略关闭异常
        }
    }

}
