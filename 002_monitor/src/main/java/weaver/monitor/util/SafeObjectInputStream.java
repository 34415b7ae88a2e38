package weaver.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * 只允许白名单内的类反序列化的 ObjectInputStream（监控端与 robot 端共用）。
 * 白名单：java.lang / java.util / java.math / java.time 下的类、基本类型数组、weaver.monitor.* 与 fastjson 的类。
 */
public class SafeObjectInputStream extends ObjectInputStream {

    private static final String[] ALLOWED_PREFIXES = {
            "java.lang.", "java.util.", "java.math.", "java.time.",
            "weaver.monitor.", "com.alibaba.fastjson."
    };

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!isAllowed(name)) {
            throw new InvalidClassException(name, "class not allowed to deserialize");
        }
        return super.resolveClass(desc);
    }

    private static boolean isAllowed(String name) {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            // 基本类型数组，如 [B
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        for (String prefix : ALLOWED_PREFIXES) {
            if (n.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
