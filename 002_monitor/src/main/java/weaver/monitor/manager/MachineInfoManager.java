package weaver.monitor.manager;

import cn.hutool.core.net.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 机器信息（machine_info 表）
 */
public class MachineInfoManager {
    private static final Logger logger = Logger.getLogger(MachineInfoManager.class);

    private static final String SELECT = "select id, ip, machine_name, machine_type, jdk_home, monitor_dir, enable, isDeleted, isContainerDeploy from machine_info";

    private final JdbcTemplate jdbcTemplate;

    private volatile MachineInfo localMachine;

    private MachineInfoManager() {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static class MachineInfoManagerHolder {
        private static final MachineInfoManager INSTANCE = new MachineInfoManager();
    }

    public static MachineInfoManager getInstance() {
        return MachineInfoManagerHolder.INSTANCE;
    }

    private List<MachineInfo> query(String where, Object... args) {
        List<MachineInfo> result = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(SELECT + where, args)) {
            MachineInfo info = new MachineInfo();
            info.setId(str(row.get("id")));
            info.setIp(str(row.get("ip")));
            info.setMachineName(str(row.get("machine_name")));
            info.setMachineType(str(row.get("machine_type")));
            info.setJdkHome(str(row.get("jdk_home")));
            info.setMonitorDir(str(row.get("monitor_dir")));
            info.setEnable(str(row.get("enable")));
            info.setIsDeleted(str(row.get("isDeleted")));
            Object container = row.get("isContainerDeploy");
            info.setIsContainerDeploy(container == null ? null : Integer.valueOf(String.valueOf(container)));
            result.add(info);
        }
        return result;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public MachineInfo getMachineInfoById(String id) {
        if (id == null) {
            return null;
        }
        List<MachineInfo> list = query(" where id=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public MachineInfo getMachineInfoByIp(String ip) {
        if (ip == null) {
            return null;
        }
        List<MachineInfo> list = query(" where ip=? and isDeleted is null", ip);
        return list.isEmpty() ? null : list.get(0);
    }

    public String getMachineIdByIp(String ip) {
        MachineInfo info = getMachineInfoByIp(ip);
        return info == null ? null : info.getId();
    }

    /**
     * 全部未删除的机器
     */
    public List<MachineInfo> getAllMachinInfo() {
        return query(" where isDeleted is null order by ip");
    }

    /**
     * 启用且未删除的机器
     */
    public List<MachineInfo> getEnableMachineInfo() {
        return query(" where enable='1' and isDeleted is null order by ip");
    }

    public List<MachineInfo> getAllNormalMachineInfos() {
        return getEnableMachineInfo();
    }

    /**
     * 本机（主监控所在机器）：ip 取系统设置的 setting-ip，未设置时取本机网卡地址
     */
    public MachineInfo getLocalMachine() {
        MachineInfo local = localMachine;
        if (local != null) {
            return local;
        }
        List<String> ips = new ArrayList<>();
        try {
            String setIp = SystemSetting.getRealProperty("setting-ip");
            if (StringUtils.isNotBlank(setIp)) {
                ips.add(setIp);
            }
        } catch (Exception e) {
            logger.error("读取本机ip设置失败", e);
        }
        ips.addAll(NetUtil.localIpv4s());
        for (String ip : ips) {
            MachineInfo info = getMachineInfoByIp(ip);
            if (info != null) {
                localMachine = info;
                return info;
            }
        }
        return null;
    }

    public boolean isMasterMonitor(String machineId) {
        MachineInfo local = getLocalMachine();
        return local != null && machineId != null && machineId.equals(local.getId());
    }

    public boolean updateMachine(MachineInfo machineInfo) {
        return jdbcTemplate.update("update machine_info set ip=?, machine_name=?, machine_type=?, jdk_home=?, monitor_dir=? where id=?",
                machineInfo.getIp(), machineInfo.getMachineName(), machineInfo.getMachineType(),
                machineInfo.getJdkHome(), machineInfo.getMonitorDir(), machineInfo.getId()) > 0;
    }

    public void resetLocalCache() {
        localMachine = null;
    }
}
