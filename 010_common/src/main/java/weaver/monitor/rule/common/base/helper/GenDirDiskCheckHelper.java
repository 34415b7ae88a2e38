package weaver.monitor.rule.common.base.helper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 服务生成目录（安装目录）所在磁盘的剩余空间检查：主节点本机读取，其他节点经代理 getDiskSpace 读取（单位 MB）
 */
public class GenDirDiskCheckHelper {

    /**
     * 机器上每个服务安装目录的剩余空间，enough 表示不少于 minFreeMb
     */
    public static List<Map<String, Object>> checkGenDirDiskFree(String machineId, Integer minFreeMb) {
        MachineInfo machine = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machine == null) {
            throw new IllegalArgumentException("机器不存在: " + machineId);
        }
        boolean master = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (server.getMachineInfo() == null || !machineId.equals(server.getMachineInfo().getId())
                    || server.getInstallPath() == null) {
                continue;
            }
            Long freeMb = master ? localFreeMb(server.getInstallPath()) : remoteFreeMb(machine.getIp(), server.getInstallPath());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("serverName", server.getServerName());
            row.put("path", server.getInstallPath());
            row.put("freeMb", freeMb);
            row.put("enough", freeMb != null && freeMb >= minFreeMb);
            result.add(row);
        }
        return result;
    }

    private static Long localFreeMb(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return null;
        }
        try {
            return Files.getFileStore(dir.toPath()).getUsableSpace() / 1024 / 1024;
        } catch (Exception e) {
            return null;
        }
    }

    private static Long remoteFreeMb(String ip, String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("directory", path);
        String response = HttpClient.doPostSecurity("getDiskSpace", "e-monitor-robot-server", ip, params, 60000, 5000);
        if (response == null || response.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(response);
        return "1".equals(json.getString("status")) ? json.getLong("data") : null;
    }
}
