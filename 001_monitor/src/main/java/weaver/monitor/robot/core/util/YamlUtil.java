package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * yml 配置读写，key 用点号表示层级（a.b.c）。
 */
public class YamlUtil {

    private YamlUtil() {
    }

    public static Object getProperty(String fileName, String key) throws IOException {
        Object current = load(fileName);
        for (String part : key.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current == null ? null : String.valueOf(current);
    }

    @SuppressWarnings("unchecked")
    public static void setProperty(String fileName, String key, Object value) throws IOException {
        Map<String, Object> root = load(fileName);
        Map<String, Object> current = root;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = current.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                current.put(parts[i], child);
            }
            current = (Map<String, Object>) child;
        }
        current.put(parts[parts.length - 1], value);
        dumpYaml(fileName, root);
    }

    public static void dumpYaml(String fileName, Map<?, ?> map) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            return new LinkedHashMap<>();
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Object data = new Yaml().load(in);
            return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
        }
    }
}
