package weaver.monitor.service.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.manager.MonitorSettingManager.MonitorSettingsName;
import weaver.monitor.rule.common.entity.monitor.MonitorSystemSettings;

/**
 * 系统设置控制台：查看设置表全部配置，修改与新增需一次性验证码
 */
public class SystemSettingConsoleService {
    private static final Logger logger = Logger.getLogger(SystemSettingConsoleService.class);

    private SystemSettingConsoleService() {
    }

    private static class SystemSettingConsoleServiceHolder {
        private static final SystemSettingConsoleService INSTANCE = new SystemSettingConsoleService();
    }

    public static SystemSettingConsoleService getInstance() {
        return SystemSettingConsoleServiceHolder.INSTANCE;
    }

    /**
     * 预置配置项（未配置的值为空）在前，其余自定义配置项在后
     */
    public Map<String, Object> getConfig() {
        Map<String, String> values = new LinkedHashMap<>();
        for (MonitorSettingsName name : MonitorSettingsName.values()) {
            values.put(name.getSettingName(), "");
        }
        for (MonitorSystemSettings setting : MonitorSettingManager.getInstance().getAllSettings()) {
            values.put(setting.getSetName(), setting.getSetValue() == null ? "" : setting.getSetValue());
        }
        List<Map<String, Object>> configs = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Map<String, Object> item = new HashMap<>();
            item.put("key", entry.getKey());
            item.put("value", entry.getValue());
            item.put("preset", isPreset(entry.getKey()));
            configs.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("configs", configs);
        return result;
    }

    private boolean isPreset(String key) {
        for (MonitorSettingsName name : MonitorSettingsName.values()) {
            if (name.getSettingName().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, String> generateKey() {
        return VerifyCodeService.getInstance().generateKey();
    }

    /**
     * 保存已有配置项的值
     */
    public Map<String, Object> save(Map<String, String> params, String verifyKey, String verifyCode) {
        if (!VerifyCodeService.getInstance().verifyCode(verifyKey, verifyCode)) {
            return result(false, "验证码错误或已过期，请重新获取");
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            SystemSetting.setProperty(entry.getKey(), entry.getValue());
            logger.info("系统设置修改: {}={}", entry.getKey(), entry.getValue());
        }
        return result(true, "保存成功");
    }

    /**
     * 新增自定义配置项，已存在时拒绝
     */
    public Map<String, Object> addCustomConfig(String key, String value, String verifyKey, String verifyCode) {
        if (!VerifyCodeService.getInstance().verifyCode(verifyKey, verifyCode)) {
            return result(false, "验证码错误或已过期，请重新获取");
        }
        if (StringUtils.isBlank(key)) {
            return result(false, "配置项名称不能为空");
        }
        if (SystemSetting.getRealProperty(key.trim()) != null) {
            return result(false, "配置项已存在");
        }
        SystemSetting.setProperty(key.trim(), value == null ? "" : value);
        logger.info("系统设置新增: {}={}", key, value);
        return result(true, "新增成功");
    }

    private Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }
}
