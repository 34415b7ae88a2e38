package weaver.monitor.robot.core.split;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 检查 lib 目录中是否已有给定的 jar：jar 名（不含版本号与 .jar）到是否存在。
 */
public class SplitCommonHelper {

    private SplitCommonHelper() {
    }

    public static Map<String, Boolean> checkJarUpgrade(List<String> jarnames, String libPath) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        File[] jars = new File(libPath).listFiles((dir, name) -> name.endsWith(".jar"));
        for (String jarname : jarnames) {
            String name = jarname.trim();
            if (name.isEmpty()) {
                continue;
            }
            String base = name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
            boolean found = false;
            if (jars != null) {
                for (File jar : jars) {
                    String jarName = jar.getName();
                    if (jarName.equals(base + ".jar") || jarName.matches(java.util.regex.Pattern.quote(base) + "-\\d.*\\.jar")) {
                        found = true;
                        break;
                    }
                }
            }
            result.put(name, found);
        }
        return result;
    }
}
