package weaver.monitor.util;

import cn.hutool.core.bean.BeanUtil;

import java.util.Map;

public class POJOUtil {

    /**
     * 对象属性转 Map（空值属性不放入）
     */
    public static Map<String, Object> beanToMap(Object bean) {
        return BeanUtil.beanToMap(bean, false, true);
    }
}
