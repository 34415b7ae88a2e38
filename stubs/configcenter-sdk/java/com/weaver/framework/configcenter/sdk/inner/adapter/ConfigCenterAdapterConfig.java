/*
 * Stand-in for the office system maker's config-center SDK (not available outside its product):
 * the adapter settings; extra secret key patterns come from the system property
 * configcenter.extrapatterns (none by default).
 */
package com.weaver.framework.configcenter.sdk.inner.adapter;

public class ConfigCenterAdapterConfig {

    private static final ConfigCenterAdapterConfig CONFIG = new ConfigCenterAdapterConfig();

    public static ConfigCenterAdapterConfig getConfig() {
        return CONFIG;
    }

    public String getExtrapatterns() {
        return System.getProperty("configcenter.extrapatterns");
    }
}
