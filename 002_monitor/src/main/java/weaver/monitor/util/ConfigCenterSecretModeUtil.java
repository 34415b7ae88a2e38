/*
 * Maps a textual mode setting onto the config center SDK's secret-mode enum and applies it to
 * either request type. It also decides whether a config key may need secret handling.
 */
package weaver.monitor.util;

import com.weaver.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;
import com.weaver.framework.configcenter.sdk.client.models.BaseConfigRequest;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;
import com.weaver.framework.configcenter.sdk.inner.adapter.ConfigCenterAdapterConfig;

/**
 * 配置中心 SDK 对隐私字段设置加解密模式的统一工具。
 */
public final class ConfigCenterSecretModeUtil {

    private static final String PASSWORD_SUFFIX = ".password";

    private ConfigCenterSecretModeUtil() {
    }

    /**
     * A null mode, or one the SDK resolves to null, leaves the request's secret mode untouched.
     */
    public static void setSecretMode(String mode, BaseConfigRequest request) {
        ConfigCenterSecretModeEnum secretMode = resolve(mode);
        if (secretMode != null) {
            request.setSecretMode(secretMode);
        }
    }

    public static void setSecretMode(String mode, SecretContentRequest request) {
        ConfigCenterSecretModeEnum secretMode = resolve(mode);
        if (secretMode != null) {
            request.setSecretMode(secretMode);
        }
    }

    /**
     * When non-blank extra patterns are configured, every non-null key counts, so any finer
     * matching is left to the caller; otherwise only keys ending like "db.password" qualify.
     */
    public static boolean mayNeedHandle(String key) {
        if (key == null) {
            return false;
        }
        String extraPatterns = ConfigCenterAdapterConfig.getConfig().getExtrapatterns();
        if (extraPatterns != null && !extraPatterns.trim().isEmpty()) {
            return true;
        }
        return key.endsWith(PASSWORD_SUFFIX);
    }

    private static ConfigCenterSecretModeEnum resolve(String mode) {
        return mode == null ? null : ConfigCenterSecretModeEnum.getMode(mode.trim());
    }
}
