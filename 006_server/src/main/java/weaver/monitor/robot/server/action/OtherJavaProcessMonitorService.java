package weaver.monitor.robot.server.action;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.CommandUtil;

/**
 * 其它 java 进程的内存信息(jstat -gc)
 */
public class OtherJavaProcessMonitorService {

    private static final Logger logger = LogManager.getLogger(OtherJavaProcessMonitorService.class.getName());

    /**
     * 执行 jstat -gc pid，把表头与数值一一对应，如 {S0C=..., EC=..., OU=..., YGC=..., FGCT=...}
     */
    public static Map<String, String> getJvmInfoByCmd(String jstatPath, String pid) {
        if (pid == null || !pid.trim().matches("\\d+")) {
            throw new IllegalArgumentException("pid不合法:" + pid);
        }
        CommandUtil.DirectCommandResult result = CommandUtil.execDirectCommandWithResult(
                Arrays.asList(jstatPath, "-gc", pid.trim()), null, null, 30);
        if (!result.isSuccess()) {
            throw new IllegalStateException("jstat执行失败:" + result.getOutputText());
        }
        return parseJstat(result.getOutputLines());
    }

    static Map<String, String> parseJstat(List<String> lines) {
        Map<String, String> info = new LinkedHashMap<>();
        String[] header = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (header == null) {
                header = parts;
            } else if (parts.length == header.length) {
                for (int i = 0; i < parts.length; i++) {
                    info.put(header[i], parts[i]);
                }
                break;
            }
        }
        if (info.isEmpty()) {
            logger.warn("jstat输出无法解析:{}", lines);
        }
        return info;
    }
}
