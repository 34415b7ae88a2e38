package weaver.monitor.rule.common.serviceInspection;

import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

/**
 * 一组巡检项的采集：组名与采集到的各项实际值
 */
public interface Config {

    String groupName();

    List<StaticConfig> config();
}
