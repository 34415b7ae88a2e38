/*
 * Encrypts or decrypts the local Nacos datasource password through the config center SDK, gated by
 * the enableNacosPasswordDecrypt switch in paramConfig.properties. decodeForRead and
 * encodeForWrite check the switch first. convertPassword then loads the key from the
 * server_install_config table, wraps the password as a one-line properties entry, sets the secret
 * mode from the same file's mode entry, and parses the value back out of the SDK reply. Reads fall
 * back to the raw value on any failure, while writes throw.
 */
package weaver.monitor.util;

import cn.hutool.core.util.StrUtil;

import com.weaver.framework.configcenter.sdk.client.ConfigCenterClient;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 本地Nacos配置密码编解码工具。
 * <p>
 * 通过 paramConfig.properties 中的 enableNacosPasswordDecrypt 开关及 server_install_config
 * 中的密钥（configSecretkey）控制本地Nacos配置密码的读写加解密。
 */
public class NacosLocalPasswordCodec {

    /**
     * 连接参数配置文件路径
     */
    private static final String PARAM_CONFIG_PATH = RuntimeUtil.E_MONITOR_ROOT_PATH
            + File.separator + "app" + File.separator + "config" + File.separator + "paramConfig.properties";
    /**
     * 配置项：是否开启本地Nacos密码加解密
     */
    private static final String ENABLE_DECRYPT_KEY = "enableNacosPasswordDecrypt";
    /**
     * 配置项：配置中心模式
     */
    private static final String MODE_KEY = "mode";
    /**
     * 密码配置项键名
     */
    static final String PASSWORD_KEY = "env.paramConfig.datasource.password";
    /**
     * 加解密请求使用的 dataId。
     */
    private static final String PARAM_DATA_ID = "paramConfig.properties";
    /**
     * server_install_config 中密钥配置项键名。
     */
    private static final String CONFIG_SECRET_KEY = "configSecretkey";
    /**
     * server_install_config 中查询 configSecretkey 配置项
     */
    private static final String QUERY_CONFIG_SECRET_KEY_SQL = "select config_value from server_install_config "
            + "where deleted = 0 and config_key = ? order by id asc";

    private NacosLocalPasswordCodec() {
    }

    /**
     * 是否开启本地Nacos配置密码加解密。
     *
     * @return true表示读取paramConfig.properties中的enableNacosPasswordDecrypt为1
     */
    public static boolean isLocalPasswordDecryptEnabled() {
        // The switch is trimmed, so " 1 " enables it; a missing entry becomes empty, and any value
        // other than "1", such as "true", leaves it off.
        String enableSwitch = StrUtil.trim(StrUtil.emptyToDefault(
                PropUtil.getProperties(PARAM_CONFIG_PATH, ENABLE_DECRYPT_KEY), ""));
        return "1".equals(enableSwitch);
    }

    /**
     * 读取阶段解密。
     * <p>
     * 开关关闭或解析失败时回退原始密码，避免影响连接配置读取。
     */
    public static String decodeForRead(String rawPassword) {
        // Null or empty input is returned as is, before the switch or the database is consulted.
        if (StrUtil.isEmpty(rawPassword)) {
            return rawPassword;
        }
        if (!isLocalPasswordDecryptEnabled()) {
            return rawPassword;
        }
        // Any failure, including a missing secret key, returns the stored value unchanged so that
        // connection settings can still be read.
        try {
            return convertPassword(rawPassword, false);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "本地Nacos密码解密失败，回退使用原始值");
            return rawPassword;
        }
    }

    /**
     * 写入阶段加密。
     * <p>
     * 开关关闭时直接返回明文，不影响既有链路。
     */
    public static String encodeForWrite(String plainPassword) {
        if (StrUtil.isEmpty(plainPassword)) {
            return plainPassword;
        }
        if (!isLocalPasswordDecryptEnabled()) {
            return plainPassword;
        }
        try {
            return convertPassword(plainPassword, true);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "本地Nacos密码加密失败");
            // Unlike reads, a failed encryption is raised, so plaintext is not silently written
            // while the switch is on.
            throw new IllegalStateException("本地Nacos密码加密失败", e);
        }
    }

    /**
     * 调用配置中心SDK完成单条password加解密。
     *
     * @param password  待转换的密码明文/密文
     * @param isEncrypt true表示加密，false表示解密
     * @return 转换后的密码字符串
     */
    private static String convertPassword(String password, boolean isEncrypt) {
        String secretKey = getConfigSecretKey();
        // getConfigSecretKey returns an empty key whenever the JdbcTemplate bean or the row is
        // missing or the query throws, so all of those cases end here.
        if (StrUtil.isBlank(secretKey)) {
            throw new IllegalStateException("server_install_config中configSecretkey为空，无法执行本地Nacos密码编解码");
        }
        SecretContentRequest request = new SecretContentRequest();
        request.setDataId(PARAM_DATA_ID);
        // The SDK works on properties-style content, so the password is sent as
        // "env.paramConfig.datasource.password=<value>" under the paramConfig.properties dataId.
        request.setContent(PASSWORD_KEY + "=" + password);
        request.setEncrypt(isEncrypt);
        request.setSecretKey(secretKey);
        fillSecretMode(request);
        String secretContent = ConfigCenterClient.getSecretContent(request);
        return parsePasswordValue(secretContent);
    }

    /**
     * 根据 paramConfig.properties 中的 mode 设置加解密模式
     */
    private static void fillSecretMode(SecretContentRequest request) {
        String mode = StrUtil.trim(StrUtil.emptyToDefault(
                PropUtil.getProperties(PARAM_CONFIG_PATH, MODE_KEY), ""));
        ConfigCenterSecretModeUtil.setSecretMode(mode, request);
    }

    /**
     * 解析SDK返回内容，提取配置项 password 的值。
     */
    private static String parsePasswordValue(String secretContent) {
        if (StrUtil.isBlank(secretContent)) {
            throw new IllegalStateException("配置中心返回的密文内容为空");
        }
        // Splitting at the first '=' only keeps passwords that contain '=': a reply of the key,
        // '=', then "ab=c" and a line break yields "ab=c" once the trailing line break is
        // stripped.
        String[] split = secretContent.split("=", 2);
        if (split.length != 2) {
            throw new IllegalStateException("配置中心返回内容格式异常");
        }
        return split[1].replaceAll("[\\r\\n]+$", "");
    }

    /**
     * 查询server_install_config中configSecretkey配置项。
     */
    private static String getConfigSecretKey() {
        try {
            JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
            if (jdbcTemplate == null) {
                return StrUtil.EMPTY;
            }
            // With several non-deleted rows for the key, ordering by id means the row with the
            // lowest id wins.
            List<Map<String, Object>> mapList = jdbcTemplate.queryForList(QUERY_CONFIG_SECRET_KEY_SQL, CONFIG_SECRET_KEY);
            if (mapList == null || mapList.isEmpty()) {
                return StrUtil.EMPTY;
            }
            Object value = mapList.get(0).get("config_value");
            return value == null ? StrUtil.EMPTY : value.toString().trim();
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "查询configSecretkey失败");
            return StrUtil.EMPTY;
        }
    }
}
