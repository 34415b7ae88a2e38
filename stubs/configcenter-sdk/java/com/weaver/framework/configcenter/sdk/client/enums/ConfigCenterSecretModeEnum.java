/*
 * Stand-in for the office system maker's config-center SDK (not available outside its product):
 * the secret mode of a config-center encryption request. Used by weaver.monitor.util.ConfigCenterSecretModeUtil.
 */
package com.weaver.framework.configcenter.sdk.client.enums;

public enum ConfigCenterSecretModeEnum {
    DEFAULT,
    CUSTOM;

    /**
     * Mode by name, any case; null when unknown.
     */
    public static ConfigCenterSecretModeEnum getMode(String mode) {
        if (mode == null) {
            return null;
        }
        for (ConfigCenterSecretModeEnum value : values()) {
            if (value.name().equalsIgnoreCase(mode)) {
                return value;
            }
        }
        return null;
    }
}
