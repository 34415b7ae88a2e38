package weaver.monitor.rule.common.systemBakup.services;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.hutool.core.util.StrUtil;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.systemBakup.detect.RemoteRobotInvoker;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.mapper.SystemBakupRuleMapper;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * e-cology 系统备份：备份时间判断、服务空间统计、备份节点磁盘检查。
 * 配置读自 ConfigPath.ECOLOGY_BACKUP_PATH：
 * bakupTime（每天开始备份的时间 HH:mm，默认 02:00）、bakupCycle（间隔天数，默认 1）、lastBackupTime（上次备份时间）。
 */
public class SystemBakupService {

    private static final DateTimeFormatter LAST_BACKUP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 是否到了备份时间：当天已过 bakupTime，且上次备份早于本周期的开始时间
     */
    public boolean timeCheck() {
        return timeCheck(LocalDateTime.now(),
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "bakupTime"),
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "bakupCycle"),
                SharedUtility.getSetting(ConfigPath.ECOLOGY_BACKUP_PATH, "lastBackupTime"));
    }

    public static boolean timeCheck(LocalDateTime now, String bakupTime, String bakupCycle, String lastBackupTime) {
        LocalTime startTime;
        try {
            startTime = LocalTime.parse(StrUtil.emptyToDefault(StrUtil.trim(bakupTime), "02:00"));
        } catch (Exception e) {
            startTime = LocalTime.of(2, 0);
        }
        int cycleDays;
        try {
            cycleDays = Math.max(1, Integer.parseInt(StrUtil.emptyToDefault(StrUtil.trim(bakupCycle), "1")));
        } catch (NumberFormatException e) {
            cycleDays = 1;
        }
        LocalDateTime todayStart = LocalDate.from(now).atTime(startTime);
        if (now.isBefore(todayStart)) {
            return false;
        }
        if (StrUtil.isBlank(lastBackupTime)) {
            return true;
        }
        LocalDateTime last;
        try {
            last = LocalDateTime.parse(lastBackupTime.trim(), LAST_BACKUP_FORMATTER);
        } catch (Exception e) {
            return true;
        }
        return last.isBefore(todayStart.minusDays(cycleDays - 1L));
    }

    /**
     * 统计需要备份的服务占用空间（KB）。mongodb 与 leveldb 服务不备份，不计入；
     * 无法读取的服务记为 0，由调用方自行测量。
     */
    public ServiceSpaceInfo calculateServicesSpace() {
        ServiceSpaceInfo info = new ServiceSpaceInfo();
        RemoteRobotInvoker invoker = new RemoteRobotInvoker(MachineInfoManager.getInstance());
        for (ServerInfo serverInfo : getBackupServers()) {
            MachineInfo machine = serverInfo.getMachineInfo();
            long kb = 0L;
            RemoteRobotInvoker.CallResult<Long> result = invoker.getOccupiedSpaceKb(machine.getId(), machine.getIp(), serverInfo.getServerDir(), 10000, 3000);
            if (result.isSuccess() && result.getData() != null) {
                kb = result.getData();
            }
            info.add(serverInfo.getServerName(), kb);
        }
        return info;
    }

    /**
     * 备份节点剩余空间需容纳全部服务数据，满足时返回要备份的服务，否则抛出异常
     */
    public List<ServerInfo> diskSpaceCheck(ServiceSpaceInfo spaceInfo) {
        SystemBakupRule rule = new SystemBakupRuleMapper().queryRule();
        if (rule == null) {
            throw new IllegalStateException("未配置备份节点");
        }
        Long freeMb = RemoteFileUtil.getDiskSpaceByIpStrict(rule.getIp(), rule.getBakupPath());
        if (freeMb == null || freeMb < 0) {
            throw new IllegalStateException("无法读取备份节点磁盘空间: " + rule.getIp() + " " + rule.getBakupPath());
        }
        long needMb = spaceInfo.getTotalNeedBackupSpace() / 1024;
        if (freeMb < needMb) {
            throw new IllegalStateException("备份节点磁盘空间不足: 剩余MB=" + freeMb + "，需要MB=" + needMb);
        }
        LoggerUtil.writeInfoLog("Ecology Backup: 备份节点磁盘检查通过，剩余MB=" + freeMb + "，需要MB=" + needMb);
        return getBackupServers();
    }

    private List<ServerInfo> getBackupServers() {
        List<ServerInfo> result = new ArrayList<>();
        List<ServerInfo> all = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if (all == null) {
            return result;
        }
        for (ServerInfo serverInfo : all) {
            String name = serverInfo.getServerName();
            if (name == null || "mongodb".equals(name) || name.contains("leveldb")) {
                continue;
            }
            result.add(serverInfo);
        }
        return result;
    }

    /**
     * 服务空间（KB）
     */
    public static class ServiceSpaceInfo {
        private final Map<String, Long> serviceSpace = new HashMap<>();
        private long totalNeedBackupSpace;

        void add(String serverName, long kb) {
            serviceSpace.merge(serverName, kb, Math::max);
            totalNeedBackupSpace += kb;
        }

        public long getTotalNeedBackupSpace() {
            return totalNeedBackupSpace;
        }

        public long getServiceSpace(String serverName) {
            Long kb = serviceSpace.get(serverName);
            return kb == null ? 0L : kb;
        }
    }
}
