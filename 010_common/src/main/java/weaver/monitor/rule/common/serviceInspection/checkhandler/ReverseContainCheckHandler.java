/*
 * Passes only when the actual value is a substring of the standard value, ignoring case, which is
 * the opposite direction to ContainCheckHandler.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @Description 针对被包含的检查规则(用户实际值是否被标准值包含)
 */
public class ReverseContainCheckHandler implements CheckHandler {
    @Override
    public boolean check(String actualValue, String standardValue) {
        //标准值包含实际值(忽略大小写)，直接过
        if (standardValue.toLowerCase().contains(actualValue.toLowerCase())) {
            return true;
        }

        return false;
    }
}
