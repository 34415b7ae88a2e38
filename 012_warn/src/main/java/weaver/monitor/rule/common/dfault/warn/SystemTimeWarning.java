/*
 * Measures the clock skew between this host and a monitored machine and returns it in seconds as
 * raw data. It skips new container deployments and one fixed machine id. It then reads the local
 * and remote times through SystemTimeCollector. A missing remote time, or a collection that takes
 * over three minutes, gives null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.ai.group.SystemTimeCollector;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;

public class SystemTimeWarning implements WarnData {
	private static final Logger logger = Logger.getLogger(SystemTimeWarning.class);
	
	@Override
	public WarnRawDataList getData(MonitorDataSource dataSource, Map<String, Object> params){
		
		if (ContainerUtil.isNewContainerDeploy()) {
			return null;
		}
		// 服务
		@SuppressWarnings("unused")
		List<String> serverIds = new ArrayList<String>();

		String machine_id = params.get("machine_id").toString();
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
		
		if ("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineInfo.getId())) {
			return null;
		}
		String ip = machineInfo.getIp();
		long startTime = System.currentTimeMillis();
		// localTime is unboxed in the subtraction below, so a null local time throws there.
		Long localTime = new SystemTimeCollector().getLocalSystemTime();
		Long serverTime = new SystemTimeCollector().getOtherSystemTime(ip);
		if(serverTime!=null) {
			// This is the absolute difference in ms, later divided by 1000.0. A remote time of
			// 1,502,500 against a local time of 1,500,000 gives 2500 ms, sent as 2.5.
			long wrongTime = Math.abs(serverTime - localTime);

			long endTime = System.currentTimeMillis();
			long waste = endTime - startTime;
			// waste covers both reads, so a slow remote read voids the sample.
			if(waste > 1000 * 60 * 3) {
				return null;//采集时间过长
			}
			// This only logs. The skew is returned whatever its size.
			if (wrongTime > 1000 * 60 * 3) {
				logger.info("ip={},localTime={},serverTime={}",ip,localTime,serverTime);
			}
			return WarnRawDataList.newWarnRawDataList(wrongTime/1000.0);
		}else {
			return null;
		}
	}

}
