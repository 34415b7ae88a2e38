/*
 * Stand-in for the office system maker's config-center SDK (not available outside its product):
 * encrypts or decrypts each value of "key=value" lines with AES keyed by the SHA-256 of the
 * secret key (Base64 text). It only has to round-trip with itself.
 */
package com.weaver.framework.configcenter.sdk.client;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

public class ConfigCenterClient {

    public static String getSecretContent(SecretContentRequest request) {
        AES aes = SecureUtil.aes(Arrays.copyOf(DigestUtil.sha256(request.getSecretKey()), 16));
        StringBuilder out = new StringBuilder();
        for (String line : request.getContent().split("\n", -1)) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                out.append(line);
            } else {
                String value = line.substring(eq + 1);
                String converted = request.isEncrypt()
                        ? aes.encryptBase64(value, StandardCharsets.UTF_8)
                        : aes.decryptStr(value, StandardCharsets.UTF_8);
                out.append(line, 0, eq + 1).append(converted);
            }
            out.append('\n');
        }
        return out.substring(0, out.length() - 1);
    }
}
