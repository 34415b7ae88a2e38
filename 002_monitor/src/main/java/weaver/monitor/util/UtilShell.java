package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.netty.handler.UpgradeNettyHandler;
import weaver.monitor.robot.core.entity.XcShellResult;

/**
 * 执行本机命令/脚本，监控端与 robot 端共用。输出（标准输出与错误输出合并）按行读取，以 sep 连接返回；
 * 超时（毫秒，&lt;=0 不限）后结束进程，返回已读到的输出。mark 只用于日志。
 */
public class UtilShell {

    private static final Logger logger = LogManager.getLogger(UtilShell.class.getName());

    private static final UtilShell INSTANCE = new UtilShell();

    private UtilShell() {
    }

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    public String doLinuxShell(List<String> cmd, File dir, String sep, long overTime, String mark) {
        return run(cmd, dir, sep, overTime, mark).getResult();
    }

    public String doLinuxShell_java(String cmd, String mark) {
        return run(sh(cmd), null, "\n", 0, mark).getResult();
    }

    public String doLinuxShellScrollByStrings(String command, File dir, String sep) {
        return run(sh(command), dir, sep, 0, "scroll").getResult();
    }

    public static String doLinuxShellByJava(String cmd) {
        return doLinuxShellByJava(cmd, 0L, null, null);
    }

    public static String doLinuxShellByJava(String cmd, long overTime, File dir, String sep) {
        return run(sh(cmd), dir, sep == null ? "" : sep, overTime, "byJava").getResult();
    }

    /**
     * 与 doLinuxShellByJava 相同，但每行输出后都加换行符。
     */
    public static String doLinuxShellAddNByJava(String cmd, long overTime, File dir, String sep) {
        return run(sh(cmd), dir, sep == null ? "\n" : sep, overTime, "addN").getResult();
    }

    /**
     * 执行安装命令（如 tar -zxvf），退出码为 0 时返回 true。
     */
    public boolean installJdk(String cmd, File dir) {
        return run(sh(cmd), dir, "\n", 0, "installJdk").isSuccess();
    }

    public String executeScript(String shellPath, File dir, String sep, long overTime, String mark, String targetPage, String dataType) {
        return run(Arrays.asList("sh", shellPath), dir, sep, overTime, mark).getResult();
    }

    /**
     * shellPath 为脚本文件时用 sh 执行，否则作为命令行执行（如 javac 编译命令）。
     */
    public String executeScriptNormal(String shellPath, File dir, String sep, long overTime, String mark, String targetPage, String dataType) {
        return run(new File(shellPath).isFile() ? Arrays.asList("sh", shellPath) : sh(shellPath), dir, sep, overTime, mark).getResult();
    }

    /**
     * 执行脚本，给了 targetPage 时每行输出经 netty 推送到该页面（UpgradeNettyHandler）。
     */
    public String executeScriptPushMsg(String shellPath, File dir, String sep, long overTime, String mark, String targetPage, String dataType) {
        Consumer<String> push = targetPage == null || targetPage.isEmpty() ? null
                : line -> UpgradeNettyHandler.sendMsgToWSHandler(targetPage, line);
        return run(Arrays.asList("sh", shellPath), dir, sep, overTime, mark, push).getResult();
    }

    public XcShellResult executeScriptJavaWithResult(String shellPath, File dir) {
        return run(Arrays.asList("sh", shellPath), dir, "\n", 0, "javaWithResult");
    }

    public String doWindowsBat(String shellPath, long overTime) {
        return doWindowsBat(shellPath, overTime, null, null);
    }

    public String doWindowsBat(String shellPath, long overTime, String mark) {
        return doWindowsBat(shellPath, overTime, mark, null);
    }

    public String doWindowsBat(String shellPath, long overTime, String mark, String execPath) {
        File dir = execPath == null || execPath.isEmpty() ? null : new File(execPath);
        return run(Arrays.asList("cmd", "/c", shellPath), dir, "\n", overTime, mark).getResult();
    }

    public String doWindowsBatHasResponse(String cmd, long overTime, String mark) {
        return doWindowsBatHasResponse(cmd, overTime, mark, null);
    }

    public String doWindowsBatHasResponse(String cmd, long overTime, String mark, String execPath) {
        return doWindowsBat(cmd, overTime, mark, execPath);
    }

    /**
     * 把命令写成 sh 脚本文件（可执行）。
     */
    public void buildShellFile(String content, String shellPath) throws IOException {
        File file = new File(shellPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), ("#!/bin/sh\n" + content + "\n").getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true, false);
    }

    private static List<String> sh(String cmd) {
        List<String> list = new ArrayList<>();
        if (isWindows()) {
            list.add("cmd");
            list.add("/c");
        } else {
            list.add("/bin/sh");
            list.add("-c");
        }
        list.add(cmd);
        return list;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    private static XcShellResult run(List<String> cmd, File dir, String sep, long overTime, String mark) {
        return run(cmd, dir, sep, overTime, mark, null);
    }

    /**
     * lineSink 不为空时每读到一行输出即交给它。
     */
    private static XcShellResult run(List<String> cmd, File dir, String sep, long overTime, String mark, Consumer<String> lineSink) {
        StringBuilder out = new StringBuilder();
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            if (dir != null) {
                builder.directory(dir);
            }
            process = SecurityProcessProxy.processStart(builder);
            final Process p = process;
            final String s = sep == null ? "" : sep;
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
                    String line;
                    boolean first = true;
                    while ((line = br.readLine()) != null) {
                        synchronized (out) {
                            if (!first) {
                                out.append(s);
                            }
                            out.append(line);
                        }
                        first = false;
                        if (lineSink != null) {
                            lineSink.accept(line);
                        }
                    }
                } catch (IOException e) {
                    // 进程被结束时流关闭
                }
            }, "UtilShell-" + mark);
            reader.setDaemon(true);
            reader.start();
            boolean finished;
            if (overTime > 0) {
                finished = process.waitFor(overTime, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
                finished = true;
            }
            if (!finished) {
                logger.warn("{} command timeout after {} ms: {}", mark, overTime, cmd);
                RuntimeUtil.destroy(process);
            }
            reader.join(finished ? 5000 : 1000);
            synchronized (out) {
                return new XcShellResult(finished && process.exitValue() == 0, out.toString());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            RuntimeUtil.destroy(process);
            return new XcShellResult(false, out.toString());
        } catch (Exception e) {
            logger.error("{} command error: {}", mark, cmd, e);
            RuntimeUtil.destroy(process);
            return new XcShellResult(false, out.toString());
        }
    }
}
