package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

/**
 * 信创部署与迁移用的命令执行：本机经 bash 执行；其他机器经代理节点（e-monitor-robot-server 的 execSystemCommand）执行，
 * 文件经代理节点的文件传输接口收发。
 */
public class XcShellUtils {

    private static final Logger logger = Logger.getLogger(XcShellUtils.class);

    private static final String PLUGIN = "e-monitor-robot-server";
    private static final int SOCKET_TIMEOUT = 6 * 60 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private XcShellUtils() {
    }

    /**
     * 本机执行命令，返回输出（标准输出与错误输出）
     */
    public static String doLinuxShellLocal(String cmd) {
        return doLinuxShellLocal(cmd, "xcShell");
    }

    public static String doLinuxShellLocal(String cmd, String mark) {
        logger.info("[" + mark + "] 本机执行: " + cmd);
        return UtilShell.getInstance().doLinuxShell_java(cmd, mark);
    }

    public static String doLinuxShellRemote(String ip, String cmd) {
        return doLinuxShellRemote(ip, cmd, "xcShell");
    }

    public static String doLinuxShellRemote(String ip, String cmd, String mark) {
        XcShellResult result = doLinuxShellRemote2(ip, cmd, mark);
        return result.getResult() == null ? "" : result.getResult();
    }

    /**
     * 以代理节点的运行用户执行（代理节点以 root 运行时即 root）
     */
    public static String doLinuxShellRemote_Root(String ip, String cmd) {
        return doLinuxShellRemote(ip, cmd, "xcShellRoot");
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            return "机器不存在: " + machineId;
        }
        return doLinuxShellRemote(machineInfo.getIp(), cmd);
    }

    public static XcShellResult doLinuxShellRemote2(String ip, String cmd) {
        return doLinuxShellRemote2(ip, cmd, "xcShell");
    }

    /**
     * 在 ip 上执行命令：success 为代理节点执行成功，result 为输出行（\n 连接）或失败原因
     */
    public static XcShellResult doLinuxShellRemote2(String ip, String cmd, String mark) {
        logger.info("[" + mark + "] " + ip + " 执行: " + cmd);
        Map<String, Object> params = new HashMap<>();
        params.put("command", cmd);
        String resp = HttpClient.doPostSecurity("execSystemCommand", PLUGIN, ip, params, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        if (resp == null || resp.trim().isEmpty()) {
            return new XcShellResult(false, "代理节点无响应: " + ip);
        }
        try {
            JSONObject json = JSON.parseObject(resp);
            Object data = json.get("data");
            String text = data instanceof JSONArray ? String.join("\n", ((JSONArray) data).toJavaList(String.class))
                    : (data == null ? json.getString("msg") : String.valueOf(data));
            return new XcShellResult("1".equals(json.getString("status")), text);
        } catch (Exception e) {
            return new XcShellResult(false, resp);
        }
    }

    public static boolean isRemoteFileExist(String ip, String path) {
        XcShellResult result = doLinuxShellRemote2(ip, "test -e '" + path.replace("'", "'\\''") + "' && echo EXISTS", "fileExist");
        return result.isSuccess() && result.getResult() != null && result.getResult().contains("EXISTS");
    }

    public static String sendFileRemote(String ip, String localFile, String remoteDir) {
        XcShellResult result = sendFileRemoteWithResult(ip, localFile, remoteDir);
        return result.getResult();
    }

    public static String sendFileRemote(String ip, File localFile, String remoteDir) {
        return sendFileRemote(ip, localFile.getAbsolutePath(), remoteDir);
    }

    public static XcShellResult sendFileRemoteWithResult(String ip, String localFile, String remoteDir) {
        return sendFileRemoteWithResult(ip, localFile, remoteDir, "xcShell");
    }

    /**
     * 把本机文件传到 ip 的 remoteDir 目录
     */
    public static XcShellResult sendFileRemoteWithResult(String ip, String localFile, String remoteDir, String mark) {
        logger.info("[" + mark + "] 传输 " + localFile + " 到 " + ip + ":" + remoteDir);
        if (!new File(localFile).isFile()) {
            return new XcShellResult(false, "文件不存在: " + localFile);
        }
        List<String> files = Collections.singletonList(localFile);
        String resp = HttpClient.postUpdateSecurity(ip, false, remoteDir, files);
        boolean success = false;
        try {
            success = resp != null && "1".equals(JSON.parseObject(resp).getString("status"));
        } catch (Exception e) {
            logger.error("传输结果无法解析: " + resp);
        }
        return new XcShellResult(success, resp == null ? "代理节点无响应: " + ip : resp);
    }

    /**
     * 把 ip 上的 remoteFile 取到本机 localDir 目录
     */
    public static XcShellResult getFileFromRemote(String ip, String remoteFile, String localDir) {
        new File(localDir).mkdirs();
        boolean ok = HttpClient.postDownLoadSecurity(ip, remoteFile, localDir, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        return new XcShellResult(ok, ok ? new File(localDir, new File(remoteFile).getName()).getAbsolutePath() : "下载失败: " + ip + ":" + remoteFile);
    }

    /**
     * 检查每台启用机器能否执行命令，返回不能执行的机器：ip -&gt; 原因；都正常时为空
     */
    public static HashMap<String, String> checkAllAndFindErr() {
        HashMap<String, String> errors = new HashMap<>();
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            XcShellResult result = doLinuxShellRemote2(machineInfo.getIp(), "echo CONNECTED", "checkConnect");
            if (!result.isSuccess() || result.getResult() == null || !result.getResult().contains("CONNECTED")) {
                errors.put(machineInfo.getIp(), result.getResult());
            }
        }
        return errors;
    }

    /**
     * 环境（如 jdk）变更后重新连接每台启用机器；命令每次都经代理节点新开 shell 执行，连接不上的机器记日志
     */
    public static void reFreshAllSession() {
        HashMap<String, String> errors = checkAllAndFindErr();
        if (!errors.isEmpty()) {
            logger.warn("重新连接后仍不可用的机器:" + errors);
        }
    }
}
