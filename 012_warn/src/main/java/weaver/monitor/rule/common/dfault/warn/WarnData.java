package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 告警项：按数据源与参数(机器告警为 machine_id，服务告警为 SERVERID)取告警数据，返回 null 表示正常
 */
public interface WarnData {

    WarnRawDataList getData(MonitorDataSource dataSource, Map<String, Object> params);
}
