package weaver.monitor.rule.common.util;

import cn.hutool.crypto.SecureUtil;

/**
 * MD5 摘要（32 位小写十六进制，UTF-8）
 */
public class MD5Util {

    private MD5Util() {
    }

    public static String encrypt(String text) {
        return SecureUtil.md5(text == null ? "" : text);
    }
}
