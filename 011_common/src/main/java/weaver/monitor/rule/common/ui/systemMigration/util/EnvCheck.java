package weaver.monitor.rule.common.ui.systemMigration.util;

import java.io.File;
import java.util.List;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.DateUtils;

/**
 * 迁移前的环境检查
 */
public class EnvCheck {
    /** 运维平台根目录（末尾带分隔符） */
    public static String emonitorRootPath = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator;

    /**
     * 所有启用机器的代理节点都在线才返回 true
     */
    public static boolean checkRobotStatus() {
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
        boolean result = true;
        for (MachineInfo machineInfo : machineInfos) {
            if (MonitorAgentStatusHelper.checkAgentLose(machineInfo)) {
                SystemMigrationLogger.info("代理节点不通:" + machineInfo.getIp());
                result = false;
            }
        }
        return result;
    }

    /**
     * 机器上 path 所在磁盘可用空间不少于 minFreeGb（G）返回 "success"，否则返回提示；path 还不存在时看它最近的已存在上级目录
     */
    public static String checkPathDisk(double minFreeGb, String machineId, String path) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            return "找不到机器信息:" + machineId;
        }
        Long freeMb = null;
        File dir = new File(path);
        while (dir != null && freeMb == null) {
            freeMb = RemoteFileUtil.getDiskSpaceByIpStrict(machineInfo.getIp(), dir.getPath());
            dir = dir.getParentFile();
        }
        if (freeMb == null) {
            return machineInfo.getIp() + "上获取" + path + "的磁盘空间失败";
        }
        double freeGb = freeMb / 1024.0;
        if (freeGb < minFreeGb) {
            return machineInfo.getIp() + "上" + path + "所在磁盘可用空间" + String.format("%.2f", freeGb) + "G，小于" + minFreeGb + "G，请清理磁盘";
        }
        return "success";
    }

    /**
     * 当前时间 yyyyMMddHHmmss
     */
    public static String getCurrentTimeString() {
        return DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
    }
}
