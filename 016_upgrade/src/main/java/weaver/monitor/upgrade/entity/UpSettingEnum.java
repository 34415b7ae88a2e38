package weaver.monitor.upgrade.entity;

import cn.hutool.crypto.SecureUtil;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

/**
 * 升级中心设置项，读自 ConfigPath.UPGRADE_SETTING。
 * 开关类设置项以密文保存（值的 MD5），用 encryptEquals 比较；普通设置项用 getPropVal 读取明文。
 */
public enum UpSettingEnum {
    SHOW_CLEAR_BAK_RECORD_BTN("showClearBakRecordBtn"),
    SHOW_FRONT_OPERATION_BTN("showFrontOperationBtn"),
    CLEAR_BAKRECORD_RESERVED_QUANTITY("clearBakRecordReservedQuantity"),
    RESTORE_SERVER("restoreServer"),
    AUTO_EXPROT_VERSIONINFO_UPGRADED("autoExportVersionInfoUpgraded"),
    SKIP_NACOS_CHANGE_CHECK("skipNacosChangeCheck");

    private final String key;

    UpSettingEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 设置值是否等于 value 的密文（MD5）；未设置时为 false
     */
    public boolean encryptEquals(String value) {
        String stored = Util.null2String(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, key)).trim();
        if (stored.isEmpty() || value == null) {
            return false;
        }
        return stored.equalsIgnoreCase(SecureUtil.md5(value));
    }

    /**
     * 设置值，未设置时返回 defaultValue
     */
    public String getPropVal(String defaultValue) {
        String stored = Util.null2String(PropUtil.getProperties(ConfigPath.UPGRADE_SETTING, key)).trim();
        return stored.isEmpty() ? defaultValue : stored;
    }
}
