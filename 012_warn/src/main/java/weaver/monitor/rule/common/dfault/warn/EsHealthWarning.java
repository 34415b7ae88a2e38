/*
 * Raises a health alert for an Elasticsearch around_server when its recent samples stay bad. It
 * resolves the server from SERVERID and loads that machine's EsData rows from the last five
 * minutes, newest first. At least three rows are needed. The warn.es.health.yellow setting decides
 * whether red alone counts, or red and yellow both count. Every row must match for an alert, and
 * the alert text carries the newest status with a disk-check tip as detail. A null return means no
 * alert.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Strings;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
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

public class EsHealthWarning implements WarnData {

    private static Logger LOG = Logger.getLogger(EsHealthWarning.class);
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource dataSource, Map<String, Object> params) {
        // Only the first ServerInfo for the id is used, so an id that resolves to no server makes
        // get(0) throw.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) params.get("SERVERID")).get(0);
        if (!serverInfo.getServertype().equals("around_server") || !serverInfo.getServerName().equals("elasticsearch")) {
            return null;
        }
        // The window runs from now minus 300,000 ms to now, so row 0 is the newest sample and
        // supplies the status shown in the message.
        List<EsData> esDataList = esDataMapper.selectList(new LambdaQueryWrapper<EsData>().eq(EsData::getIp, serverInfo.getMachineInfo().getIp()).between(EsData::getCreateTime, new Date(System.currentTimeMillis() - 1000 * 60 * 5), new Date()).orderByDesc(EsData::getCreateTime));
        if (esDataList.isEmpty() || esDataList.size() < 3) {
            return null;
        }
        String serverType = Strings.CI.equals(serverInfo.getServertype(), "E10_ELK") ? "监控(ELK)" : "业务";
        String detail = EsDiskCheckTipHelper.buildDiskCheckTip(serverInfo.getMachineInfo().getIp(), serverInfo.getInstallPath());
        // The setting defaults to "0", so only "1" widens the match to yellow. For example,
        // statuses red, yellow, red raise an alert under "1" but not under the default.
        if (SystemSetting.getProperty("warn.es.health.yellow", "0").equals("1")) {
            if (esDataList.stream().allMatch(x -> (x.getStatus().equals("red") || x.getStatus().equals("yellow")))) {
                return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(serverType + "ES健康状态异常,持续5分钟red/yellow,当前" + esDataList.get(0).getStatus()).detail(detail).build());
            }
        } else {
            if (esDataList.stream().allMatch(x -> (x.getStatus().equals("red")))) {
                return WarnRawDataList.newWarnRawDataList(WarnRawData.builder().data(serverType + "ES健康状态异常,持续5分钟red,当前" + esDataList.get(0).getStatus()).detail(detail).build());
            }
        }
        return null;
    }
}
