package weaver.monitor.robot.e10.service.secondev.secDep;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 二开 jar 的依赖分析：先建 lib 目录“类名 -> jar”的索引（initClassesInLib），
 * 某个 jar 的依赖在用到时才解析（读类文件常量池中引用的类），结果缓存。
 */
public class JarDepencyAnalyzerWithLazy {
    private static final Logger logger = LogManager.getLogger(JarDepencyAnalyzerWithLazy.class.getName());

    /** lib 目录 -> (类名 -> jar 名) */
    private static final Map<String, Map<String, String>> CLASS_INDEX = new ConcurrentHashMap<>();
    /** jar 绝对路径 -> 依赖的 jar 名 */
    private static final Map<String, Set<String>> DEP_CACHE = new ConcurrentHashMap<>();

    private static final Pattern CLASS_REF = Pattern.compile("L([\\w/$]+);");

    /** 重建 lib 目录的类索引（清掉该目录的依赖缓存） */
    public static void initClassesInLib(File libDir) {
        Map<String, String> index = new ConcurrentHashMap<>();
        File[] jars = libDir.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    Enumeration<JarEntry> entries = jf.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.endsWith(".class") && !name.startsWith("META-INF")) {
                            index.putIfAbsent(name.substring(0, name.length() - 6), jar.getName());
                        }
                    }
                } catch (IOException e) {
                    logger.warn("读取jar失败:" + jar, e);
                }
            }
        }
        String key = libDir.getAbsolutePath();
        CLASS_INDEX.put(key, index);
        DEP_CACHE.keySet().removeIf(p -> p.startsWith(key + File.separator));
    }

    /** jar 依赖 lib 目录中的哪些其他 jar */
    public static Set<String> getDependencies(File libDir, String jarName) {
        String key = libDir.getAbsolutePath();
        if (!CLASS_INDEX.containsKey(key)) {
            initClassesInLib(libDir);
        }
        File jar = new File(libDir, jarName);
        return DEP_CACHE.computeIfAbsent(jar.getAbsolutePath(), p -> analyze(jar, CLASS_INDEX.get(key)));
    }

    private static Set<String> analyze(File jar, Map<String, String> index) {
        Set<String> deps = new TreeSet<>();
        try (JarFile jf = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = jf.getInputStream(entry)) {
                    for (String cls : referencedClasses(in)) {
                        String owner = index.get(cls);
                        if (owner != null && !owner.equals(jar.getName())) {
                            deps.add(owner);
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("分析jar依赖失败:" + jar, e);
        }
        return deps;
    }

    /** 类文件常量池中的 Class 项与描述符里的类名（内部名 a/b/C） */
    static Set<String> referencedClasses(InputStream classFile) throws IOException {
        DataInputStream in = new DataInputStream(classFile);
        Set<String> result = new LinkedHashSet<>();
        if (in.readInt() != 0xCAFEBABE) {
            return result;
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 7:
                    classIndex[i] = in.readUnsignedShort();
                    break;
                case 8: case 16: case 19: case 20:
                    in.readUnsignedShort();
                    break;
                case 15:
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.readInt();
                    break;
                case 5: case 6:
                    in.readLong();
                    i++;
                    break;
                default:
                    return result;
            }
        }
        for (int i = 1; i < count; i++) {
            if (classIndex[i] > 0 && utf8[classIndex[i]] != null) {
                String name = utf8[classIndex[i]];
                if (name.startsWith("[")) {
                    Matcher m = CLASS_REF.matcher(name);
                    while (m.find()) {
                        result.add(m.group(1));
                    }
                } else {
                    result.add(name);
                }
            } else if (utf8[i] != null && utf8[i].contains(";")) {
                Matcher m = CLASS_REF.matcher(utf8[i]);
                while (m.find()) {
                    result.add(m.group(1));
                }
            }
        }
        return result;
    }
}
