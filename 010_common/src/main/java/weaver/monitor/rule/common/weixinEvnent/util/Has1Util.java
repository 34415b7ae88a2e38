package weaver.monitor.rule.common.weixinEvnent.util;

import cn.hutool.crypto.SecureUtil;

/**
 * SHA-1 摘要（40 位小写十六进制，UTF-8），用于运维消息接口的 token
 */
public class Has1Util {

    private Has1Util() {
    }

    public static String encode(String text) {
        return SecureUtil.sha1(text == null ? "" : text);
    }
}
