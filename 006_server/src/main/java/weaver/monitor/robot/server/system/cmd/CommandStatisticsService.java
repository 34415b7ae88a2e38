package weaver.monitor.robot.server.system.cmd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * robot 执行过的系统命令统计。命令由 CommandUtil 以业务日志 biz.command 记录
 * (形如 "2026-12-17 03:14:49.123 INFO [main] biz.command - DIRECT CMD: ls -l PATH: /tmp")，
 * 默认读取 robot 日志 &lt;robot&gt;/app/logs/monitor-robot.*.log 中 biz.command 的行；
 * robot 配置 cmd.log.path 指定单独的命令日志文件时读该文件的全部命令行。
 */
public class CommandStatisticsService {

    private static final Logger logger = LogManager.getLogger(CommandStatisticsService.class.getName());

    private static final CommandStatisticsService instance = new CommandStatisticsService();

    private static final Pattern TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2})");

    private static final Pattern CMD = Pattern.compile("CMD:\\s*(.*?)(?:\\s+PATH:\\s*(.*))?$");

    private CommandStatisticsService() {
    }

    public static CommandStatisticsService getInstance() {
        return instance;
    }

    /**
     * 各命令(取命令行第一个词的文件名)的执行次数，按次数降序
     */
    public List<Map<String, Object>> getAllCommands() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, String> log : readLogs()) {
            String command = log.get("command").trim();
            String name = command.split("\\s+")[0];
            name = name.substring(name.lastIndexOf('/') + 1);
            counts.merge(name, 1, Integer::sum);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("command", e.getKey());
            item.put("count", e.getValue());
            result.add(item);
        });
        return result;
    }

    /**
     * 最近执行的命令，最新的在前分页；page 从 1 开始，page 为空按 1，pageSize 为空按 20
     */
    public Map<String, Object> getRealTimeCmdLogs(Integer page, Integer pageSize) {
        int p = page == null || page < 1 ? 1 : page;
        int size = pageSize == null || pageSize < 1 ? 20 : pageSize;
        List<Map<String, String>> logs = readLogs();
        Collections.reverse(logs);
        int from = Math.min((p - 1) * size, logs.size());
        int to = Math.min(from + size, logs.size());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", logs.size());
        result.put("page", p);
        result.put("pageSize", size);
        result.put("list", new ArrayList<>(logs.subList(from, to)));
        return result;
    }

    private List<Map<String, String>> readLogs() {
        List<Map<String, String>> logs = new ArrayList<>();
        String path = (String) UtilProperties.getInstance().get("cmd.log.path");
        if (path != null && !path.trim().isEmpty()) {
            readLog(new File(path.trim()), false, logs);
            return logs;
        }
        File[] robotLogs = new File(HelperRobot.getInstance().getRobotRootPath(), "app" + File.separator + "logs")
                .listFiles((dir, name) -> name.startsWith("monitor-robot.") && name.endsWith(".log"));
        if (robotLogs != null) {
            Arrays.sort(robotLogs);
            for (File log : robotLogs) {
                readLog(log, true, logs);
            }
        }
        return logs;
    }

    private void readLog(File file, boolean onlyCommandLogger, List<Map<String, String>> logs) {
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (onlyCommandLogger && !line.contains("biz.command")) {
                    continue;
                }
                Matcher cmd = CMD.matcher(line);
                if (!cmd.find() || cmd.group(1).trim().isEmpty()) {
                    continue;
                }
                Matcher time = TIME.matcher(line);
                Map<String, String> log = new LinkedHashMap<>();
                log.put("time", time.find() ? time.group(1) : "");
                log.put("command", cmd.group(1).trim());
                log.put("path", cmd.group(2) == null ? "" : cmd.group(2).trim());
                logs.add(log);
            }
        } catch (Exception e) {
            logger.error("读取命令日志失败:" + file, e);
        }
    }
}
