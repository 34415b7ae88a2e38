package weaver.monitor.monitorX.bean;

import java.util.Map;

import lombok.Data;

/**
 * Druid 数据源统计（/druid/datasource 返回的 Name、ActiveCount、InitialSize、MaxActive）
 */
@Data
public class DruidPoolInfo {
    private String name;
    private int activeCount;
    private int initialSize;
    private int maxActive;

    public static DruidPoolInfo mapToDruidPoolInfo(Map map) {
        DruidPoolInfo info = new DruidPoolInfo();
        Object name = map.get("Name");
        info.setName(name == null ? null : String.valueOf(name));
        info.setActiveCount(toInt(map.get("ActiveCount")));
        info.setInitialSize(toInt(map.get("InitialSize")));
        info.setMaxActive(toInt(map.get("MaxActive")));
        return info;
    }

    private static int toInt(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0;
        }
        return (int) Double.parseDouble(String.valueOf(value).trim());
    }
}
