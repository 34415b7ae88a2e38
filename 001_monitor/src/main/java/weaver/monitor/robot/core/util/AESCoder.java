package weaver.monitor.robot.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.hutool.core.util.HexUtil;

/**
 * AES 加解密，robot 与监控端共用一份实现：密钥为盐值（weaver.monitor.robot.salt）的 MD5 摘要（16 字节，AES-128），
 * AES/ECB/PKCS5Padding，密文为十六进制字符串。解密失败（盐值不对、密文被改）抛出异常，由调用方处理。
 */
public class AESCoder {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESCoder() {
    }

    public static String encrypt(String content, String salt) throws Exception {
        if (content == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(salt));
        return HexUtil.encodeHexStr(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String content, String salt) throws Exception {
        if (content == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(salt));
        return new String(cipher.doFinal(HexUtil.decodeHex(content)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String salt) throws Exception {
        if (salt == null) {
            throw new IllegalArgumentException("salt is null");
        }
        byte[] raw = MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(raw, ALGORITHM);
    }
}
