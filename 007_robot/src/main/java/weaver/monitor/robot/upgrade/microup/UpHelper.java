package weaver.monitor.robot.upgrade.microup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;

/**
 * 升级请求参数的解密。
 */
public class UpHelper {

    private static final Logger logger = LogManager.getLogger(UpHelper.class);

    private UpHelper() {
    }

    /**
     * 用盐值解密；参数为空或解密失败时返回空串。
     */
    public static String getDecoderStr(String str, String salt) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        try {
            return AESCoder.decrypt(str, salt);
        } catch (Exception e) {
            logger.error("decrypt upgrade param error", e);
            return "";
        }
    }
}
