/*
 * Reports the average Elasticsearch query time for an around_server named elasticsearch. It loads
 * the machine's EsData rows from the last five minutes and sets each row's query average from
 * total query time over query count. It then averages the rows that got a value. The result goes
 * out as raw data with a disk-check tip as detail, for the rule layer to compare. A null return
 * means the server does not apply or no sample was usable.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.util.EsDiskCheckTipHelper;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class EsReadTimeWarning implements WarnData {

    private static Logger LOG = Logger.getLogger(EsReadTimeWarning.class);
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource dataSource, Map<String, Object> params) {
        // get(0) throws if the id resolves to no server.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) params.get("SERVERID")).get(0);
        if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("elasticsearch")) {
            return null;
        }
        List<EsData> esDataList = esDataMapper.selectList(new LambdaQueryWrapper<EsData>().eq(EsData::getIp, serverInfo.getMachineInfo().getIp()).between(EsData::getCreateTime, new Date(System.currentTimeMillis() - 1000 * 60 * 5), new Date()).orderByDesc(EsData::getCreateTime));
        if (esDataList.isEmpty()) {
            return null;
        }
        try {
            // 取n条平均查询时间记录
            for (EsData esDatum : esDataList) {
                // Per-sample average is total query time divided by query count, rounded half up
                // to 2 places. For example, 1234 ms over 500 queries gives 2.47. If a division
                // throws, that sample gets no value from it and the loop goes on.
                try {
                    esDatum.setQueryAve(new BigDecimal(esDatum.getQueryTimeInMillis() + "").divide(new BigDecimal(esDatum.getQueryTotal() + ""), 2, BigDecimal.ROUND_HALF_UP).doubleValue());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Rows whose division failed are not set here, and rows with a null queryAve are skipped.
        // For example, samples 2.47 and 3.53 plus one failed row average to 3.0.
        OptionalDouble avg = esDataList.stream().filter(x -> x.getQueryAve() != null).mapToDouble(EsData::getQueryAve).average();
        // This is empty when no row has a queryAve, for example when every row had a zero query
        // count, which makes BigDecimal.divide throw.
        if (!avg.isPresent()) {
            return null;
        }
        double avgQueryTime = avg.getAsDouble();
        // The tip is built only after a usable average exists, so no detail is produced for
        // skipped servers.
        String detail = EsDiskCheckTipHelper.buildDiskCheckTip(serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath());
        return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(avgQueryTime).detail(detail).build());
    }
}
