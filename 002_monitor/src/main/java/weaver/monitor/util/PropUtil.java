package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * properties 文件读写，监控端与 robot 端共用。
 * putSafe* 只改动涉及的键所在行，文件里的其它行（注释、顺序）保持原样；键不存在时追加到末尾。
 */
public class PropUtil {

    private PropUtil() {
    }

    /**
     * 读取整个 properties 文件；文件不存在时返回空 Properties。
     */
    public static Properties getProperties(File file) {
        Properties properties = new Properties();
        if (file == null || !file.isFile()) {
            return properties;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("read properties error: " + file, e);
        }
        return properties;
    }

    /**
     * 读取一个键；文件或键不存在时返回 null。
     */
    public static String getProperties(String path, String key) {
        if (path == null || key == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        return getProperties(file).getProperty(key);
    }

    /**
     * 设置一个键（保留其它行）。
     */
    public static void putSafeProperties(String path, String key, String value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        if (!putSafeObjectProperties(path, map)) {
            throw new IllegalStateException("write properties error: " + path);
        }
    }

    /**
     * 设置多个键（保留其它行），成功返回 true。
     */
    public static boolean putSafeObjectProperties(String path, Map<?, ?> map) {
        try {
            File file = new File(path);
            List<String> lines = file.isFile()
                    ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<>();
            Map<String, String> rest = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null) {
                    rest.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                String key = keyOf(lines.get(i));
                if (key != null && rest.containsKey(key)) {
                    lines.set(i, line(key, rest.remove(key)));
                }
            }
            for (Map.Entry<String, String> e : rest.entrySet()) {
                lines.add(line(e.getKey(), e.getValue()));
            }
            write(file, lines);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置一个键（保留其它行）。
     */
    public static void writeProperties(String path, String key, String value) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        if (!putSafeObjectProperties(path, map)) {
            throw new IOException("write properties error: " + path);
        }
    }

    /**
     * 用 map 的内容整体重写文件。
     */
    public static void writeProperties(String path, Map<?, ?> map) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getKey() != null) {
                lines.add(line(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue())));
            }
        }
        write(new File(path), lines);
    }

    /**
     * 删除一个键所在的行；键存在并删除成功返回 true。
     */
    public static boolean remove(String path, String key) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return false;
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            boolean removed = lines.removeIf(l -> key.equals(keyOf(l)));
            if (removed) {
                write(file, lines);
            }
            return removed;
        } catch (IOException e) {
            return false;
        }
    }

    private static String keyOf(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(new StringReader(t));
            return p.isEmpty() ? null : String.valueOf(p.keys().nextElement());
        } catch (Exception e) {
            return null;
        }
    }

    private static String line(String key, String value) {
        try {
            Properties p = new Properties();
            p.setProperty(key, value);
            StringWriter w = new StringWriter();
            p.store(w, null);
            for (String l : w.toString().split("\\R")) {
                if (!l.startsWith("#") && !l.isEmpty()) {
                    return l;
                }
            }
        } catch (IOException e) {
            // StringWriter 不会抛出
        }
        return key + "=" + value;
    }

    private static void write(File file, List<String> lines) throws IOException {
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write((String.join(System.lineSeparator(), lines) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        }
    }
}
