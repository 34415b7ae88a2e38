package weaver.monitor.robot.server.system.cmd;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
 * robot 执行过的系统命令统计。命令由 CommandUtil 以业务日志 "command" 记录
 * (形如 "2026-12-17 03:14:49 ... CMD: ls -l PATH: /tmp")，日志文件默认
 * &lt;robot&gt;/logs/biz/command.log，可由 robot 配置 cmd.log.path 指定。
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
        File file = logFile();
        if (!file.isFile()) {
            return logs;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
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
        return logs;
    }

    private File logFile() {
        String path = (String) UtilProperties.getInstance().get("cmd.log.path");
        if (path != null && !path.trim().isEmpty()) {
            return new File(path.trim());
        }
        return new File(HelperRobot.getInstance().getRobotRootPath(), "logs" + File.separator + "biz" + File.separator + "command.log");
    }
}
