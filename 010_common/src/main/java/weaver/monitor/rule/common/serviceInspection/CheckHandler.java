package weaver.monitor.rule.common.serviceInspection;

/**
 * 巡检项的判定规则：实际值是否符合标准值
 */
public interface CheckHandler {

    boolean check(String actualValue, String standardValue);
}
