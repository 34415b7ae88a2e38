/*
 * Passes when the actual value contains the standard value, and also passes any actual value
 * containing a "$" whatever the standard value is, so such values are left for manual
 * confirmation.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @Description 针对包含的检查规则(用户实际值是否包含标准值，或、$等特殊情况)
 */
public class ContainCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        //实际值包含标准值，直接过
        if (actualValue.contains(standardValue)) {
            return true;
        }
        //如果是$的引用，无法获取实际值，需要手动操作确认，返回合格
        if (actualValue.contains("$")) {
            return true;
        }
        return false;
    }
}
