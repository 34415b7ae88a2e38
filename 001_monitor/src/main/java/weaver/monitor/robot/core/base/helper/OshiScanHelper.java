package weaver.monitor.robot.core.base.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

/**
 * 本机进程列表（oshi）。filterNames / filterPaths 为逗号分隔的关键字，进程名或路径含任一关键字时列出；
 * 两者都为空时列出全部。
 */
public class OshiScanHelper {

    private OshiScanHelper() {
    }

    public static List<Map<String, Object>> getOsProcesses(String filterNames, String filterPaths) {
        List<String> names = split(filterNames);
        List<String> paths = split(filterPaths);
        List<Map<String, Object>> result = new ArrayList<>();
        for (OSProcess process : new SystemInfo().getOperatingSystem().getProcesses()) {
            String name = process.getName() == null ? "" : process.getName();
            String path = process.getPath() == null ? "" : process.getPath();
            boolean match = names.isEmpty() && paths.isEmpty()
                    || names.stream().anyMatch(name::contains)
                    || paths.stream().anyMatch(path::contains);
            if (!match) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("pid", process.getProcessID());
            map.put("name", name);
            map.put("path", path);
            map.put("commandLine", process.getCommandLine());
            map.put("user", process.getUser());
            map.put("startTime", process.getStartTime());
            result.add(map);
        }
        return result;
    }

    private static List<String> split(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
