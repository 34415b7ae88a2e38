/*
 * Stand-in for the office system maker's config-center SDK (not available outside its product):
 * the common part of a config-center request.
 */
package com.weaver.framework.configcenter.sdk.client.models;

import com.weaver.framework.configcenter.sdk.client.enums.ConfigCenterSecretModeEnum;

public class BaseConfigRequest {
    private String dataId;
    private ConfigCenterSecretModeEnum secretMode;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public ConfigCenterSecretModeEnum getSecretMode() {
        return secretMode;
    }

    public void setSecretMode(ConfigCenterSecretModeEnum secretMode) {
        this.secretMode = secretMode;
    }
}
