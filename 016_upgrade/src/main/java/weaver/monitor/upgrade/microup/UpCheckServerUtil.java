package weaver.monitor.upgrade.microup;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.util.Util;

/**
 * 升级前对服务与其所在子节点的检查
 */
public class UpCheckServerUtil {

    /**
     * 服务状态：0 运行中（端口可连接），1 已停止
     */
    public JSONObject checkOneServerStatus(String serverId) {
        JSONObject json = new JSONObject();
        UpServerInfo serverInfo = getServerInfo(serverId);
        if (serverInfo == null) {
            json.put("serverStatus", -1);
            json.put("message", "服务不存在");
            return json;
        }
        boolean running;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(serverInfo.getMachineInfo().getIp(), Integer.parseInt(String.valueOf(serverInfo.getServerPort()).trim())), 3000);
            running = true;
        } catch (Exception e) {
            running = false;
        }
        json.put("serverStatus", running ? 0 : 1);
        json.put("message", running ? "运行中" : "已停止");
        return json;
    }

    /**
     * 检查服务所在节点是否可连接，并准备接收升级包的目录：{status: 1/0, message, uploadDirPath}。
     * 主节点上的服务在本地准备，其余经 robot 准备。
     */
    public JSONObject checkOneServerConnect(String serverId, String module, Map<String, Object> params) {
        UpServerInfo serverInfo = getServerInfo(serverId);
        if (serverInfo == null) {
            return UpHelper.failed("服务" + serverId + "不存在！");
        }
        String uploadDirPath = uploadDirPath(serverInfo);
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
            File dir = new File(uploadDirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return UpHelper.failed("创建升级包目录失败：" + uploadDirPath);
            }
            JSONObject json = UpHelper.successed("连接正常");
            json.put("status", 1);
            json.put("uploadDirPath", uploadDirPath);
            return json;
        }
        Map<String, Object> requestParam = new HashMap<>(params);
        requestParam.put("path", uploadDirPath);
        String ip = serverInfo.getMachineInfo().getIp();
        String resp = HttpClient.doPostSecurity("checkServerConnect", module, ip, requestParam, 1000 * 60, 1000 * 10);
        if (Util.isBlank(resp)) {
            return UpHelper.failed("服务" + serverInfo.getServerName() + "（ip:" + ip + "）所在节点无法连接！");
        }
        JSONObject json = JSON.parseObject(resp);
        if (json.getIntValue("status") != 1) {
            JSONObject failed = UpHelper.failed("服务" + serverInfo.getServerName() + "（ip:" + ip + "）所在节点检查失败：" + json.getString("msg"));
            failed.put("status", 0);
            return failed;
        }
        JSONObject result = UpHelper.successed("连接正常");
        result.put("status", 1);
        result.put("uploadDirPath", Util.null2String(json.getString("uploadDirPath"), uploadDirPath));
        return result;
    }

    /**
     * 子节点上升级包目录中是否已有同名同大小的包
     */
    public boolean checkPgAlreadyExsit(String serverId, String module, Map<String, Object> params) {
        UpServerInfo serverInfo = getServerInfo(serverId);
        if (serverInfo == null) {
            return false;
        }
        Map<String, Object> requestParam = new HashMap<>(params);
        requestParam.put("path", uploadDirPath(serverInfo));
        String resp = HttpClient.doPostSecurity("checkPgAlreadyExsit", module, serverInfo.getMachineInfo().getIp(), requestParam, 1000 * 60, 1000 * 10);
        if (Util.isBlank(resp)) {
            return false;
        }
        JSONObject json = JSON.parseObject(resp);
        return json.getIntValue("status") == 1 && json.getBooleanValue("data");
    }

    private String uploadDirPath(UpServerInfo serverInfo) {
        String installPath = serverInfo.getInstallPath().replace("\\", "/");
        return installPath + (installPath.endsWith("/") ? "" : "/") + "versionupgrade/uploadpackage/";
    }

    private UpServerInfo getServerInfo(String serverId) {
        List<UpServerInfo> list = new UpServerInfoManager().getServerInfosByID(serverId);
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
