package weaver.monitor.util;

import cn.hutool.core.comparator.VersionComparator;

/**
 * 版本号比较
 */
public class VersionUtil {

    /**
     * 按 . 分段比较版本号（如 10.0.2409.29），v1 大于 v2 返回正数，相等返回 0，小于返回负数
     */
    public static int compareVersion(String v1, String v2) {
        return VersionComparator.INSTANCE.compare(v1, v2);
    }
}
