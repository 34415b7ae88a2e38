package weaver.monitor.util;

import cn.hutool.core.codec.Base32;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.digest.otp.TOTP;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于时间的一次性口令（TOTP，30 秒一步，6 位），密钥为 Base32 文本，可录入身份验证器 App
 */
public class TotpUtils {

    public static String generateSecretKey() {
        return Base32.encode(RandomUtil.randomBytes(20));
    }

    /**
     * 校验口令，允许前后各一个时间步的偏差
     */
    public static boolean verify(String secretKey, String code) {
        if (StringUtils.isAnyBlank(secretKey, code) || !code.trim().matches("\\d{6}")) {
            return false;
        }
        TOTP totp = new TOTP(Base32.decode(secretKey));
        return totp.validate(java.time.Instant.now(), 1, Integer.parseInt(code.trim()));
    }
}
