package weaver.monitor.robot.core.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * 按名称取密钥：取 robot.properties 中同名配置；没有配置时给一个随机的 16 字节 Base64 值
 * （如 WebSocket 握手的 Sec-WebSocket-Key）。
 */
public class SecureKeyProvider {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureKeyProvider() {
    }

    public static String getKey(String name) {
        Object value = UtilProperties.getInstance().get(name);
        if (value != null && !String.valueOf(value).trim().isEmpty()) {
            return String.valueOf(value).trim();
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
