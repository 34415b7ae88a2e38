package weaver.monitor.rule.common.bus.complexOpe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerEventManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务启停与状态：经服务所在机器的代理节点（e-monitor-robot-e10 的 START、STOP、STATUS，参数 installPath）执行，
 * 状态写回 server_machine.serverstatus（server_info 视图的 serverstatus）。
 * <p>
 * 启动只提交启动命令：提交成功后登记到 ServerStartCompletionCoordinator，由它观察到运行（6）、失败（7）或超时，
 * 再调 completeDispatchedStart 解除登记。同一服务登记未解除前不再提交启动。
 */
public class ServerAction {

    private static final Logger LOGGER = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    /** 服务状态：启动中、已停止、运行中、启动失败 */
    public static final int STATUS_STARTING = 3;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_RUNNING = 6;
    public static final int STATUS_START_FAILED = 7;

    private static final String PLUGIN = "e-monitor-robot-e10";
    private static final int SOCKET_TIMEOUT = 10 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    /** 已提交启动、尚未确认结果的服务 id -> 代理节点是否已执行完启动命令 */
    private final Map<String, Boolean> dispatchedStarts = new ConcurrentHashMap<>();

    private ServerAction() {
    }

    private static class Holder {
        private static final ServerAction INSTANCE = new ServerAction();
    }

    public static ServerAction getInstance() {
        return Holder.INSTANCE;
    }

    private static String serverIdOf(Map<String, Object> requestBody) {
        Object id = requestBody.get("id");
        if (id == null) {
            id = requestBody.get("serverId");
        }
        return id == null ? null : String.valueOf(id);
    }

    private static ServerInfo find(String serverId) {
        if (serverId == null) {
            return null;
        }
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        return list.isEmpty() ? null : list.get(0);
    }

    private static JSONObject callAgent(ServerInfo serverInfo, String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("installPath", serverInfo.getInstallPath());
        params.put("serverId", serverInfo.getId());
        params.put("serverName", serverInfo.getServerName());
        String resp = HttpClient.doPostSecurity(action, PLUGIN, serverInfo.getMachineInfo().getIp(), params, SOCKET_TIMEOUT, CONNECT_TIMEOUT);
        if (resp == null || resp.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(resp);
        } catch (Exception e) {
            LOGGER.error("代理节点返回无法解析：" + resp);
            return null;
        }
    }

    private static void saveStatus(String serverId, Integer status, Integer pid) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        if (pid == null) {
            jdbcTemplate.update("update server_machine set serverstatus=? where id=?", status, serverId);
        } else {
            jdbcTemplate.update("update server_machine set serverstatus=?, pid=? where id=?", status, pid, serverId);
        }
    }

    /**
     * 提交启动命令并登记启动完成跟踪；提交成功为 true（不等待服务起来）
     */
    public boolean dispatchStartServer(Map<String, Object> requestBody) {
        String serverId = serverIdOf(requestBody);
        ServerInfo serverInfo = find(serverId);
        if (serverInfo == null || serverInfo.getMachineInfo() == null) {
            LOGGER.error("启动服务失败，服务或所在机器不存在：" + serverId);
            return false;
        }
        if (dispatchedStarts.putIfAbsent(serverId, false) != null) {
            LOGGER.warn("服务启动已提交，等待结果中：" + serverInfo.getIpPortServerName());
            return false;
        }
        boolean tracked = false;
        try {
            Date startTime = new Date();
            JSONObject res = callAgent(serverInfo, "START");
            if (res == null || !"1".equals(res.getString("status"))) {
                LOGGER.error("启动服务失败：" + serverInfo.getIpPortServerName() + " " + (res == null ? "代理节点无响应" : res.getString("msg")));
                return false;
            }
            dispatchedStarts.put(serverId, true);
            saveStatus(serverId, STATUS_STARTING, null);
            ServerEvent event = new ServerEvent();
            event.setServerId(serverId);
            event.setEventType("start");
            ServerEventManager.getInstance().addEvent(event);
            ServerStartCompletionCoordinator.getInstance().track(serverInfo, event, startTime);
            tracked = true;
            LOGGER.info("服务启动命令已提交：" + serverInfo.getIpPortServerName());
            return true;
        } catch (Exception e) {
            LOGGER.error("启动服务异常：" + serverInfo.getIpPortServerName(), e);
            return false;
        } finally {
            if (!tracked) {
                dispatchedStarts.remove(serverId);
            }
        }
    }

    public boolean startServer(Map<String, Object> requestBody) {
        return dispatchStartServer(requestBody);
    }

    /**
     * 启动跟踪结束（成功、失败或超时）后解除登记
     */
    public void completeDispatchedStart(String serverId) {
        dispatchedStarts.remove(serverId);
    }

    public boolean stopServer(Map<String, Object> requestBody) {
        String serverId = serverIdOf(requestBody);
        ServerInfo serverInfo = find(serverId);
        if (serverInfo == null || serverInfo.getMachineInfo() == null) {
            LOGGER.error("停止服务失败，服务或所在机器不存在：" + serverId);
            return false;
        }
        JSONObject res = callAgent(serverInfo, "STOP");
        if (res == null || !"1".equals(res.getString("status"))) {
            LOGGER.error("停止服务失败：" + serverInfo.getIpPortServerName() + " " + (res == null ? "代理节点无响应" : res.getString("msg")));
            return false;
        }
        saveStatus(serverId, STATUS_STOPPED, null);
        LOGGER.info("服务已停止：" + serverInfo.getIpPortServerName());
        return true;
    }

    /**
     * 服务当前状态：问代理节点进程是否在运行。运行中为 6；未运行时，启动命令执行中的为 3，
     * 启动命令已执行完仍找不到进程的为 7（启动失败），否则为 4。
     * 代理节点不可达时返回库中记录的状态。服务不存在时为 null。
     */
    public ServerInfo getStatus(String serverId) {
        ServerInfo serverInfo = find(serverId);
        if (serverInfo == null || serverInfo.getMachineInfo() == null) {
            return serverInfo;
        }
        JSONObject res = callAgent(serverInfo, "STATUS");
        if (res == null || !"1".equals(res.getString("status")) || res.getJSONObject("data") == null) {
            return serverInfo;
        }
        JSONObject data = res.getJSONObject("data");
        int status;
        Boolean startExecuted = dispatchedStarts.get(serverId);
        if (data.getBooleanValue("running")) {
            status = STATUS_RUNNING;
        } else if (startExecuted != null) {
            status = startExecuted ? STATUS_START_FAILED : STATUS_STARTING;
        } else {
            status = STATUS_STOPPED;
        }
        Integer pid = data.getInteger("pid");
        serverInfo.setServerstatus(status);
        if (pid != null) {
            serverInfo.setPid(pid);
        }
        saveStatus(serverId, status, pid);
        return serverInfo;
    }

    private static List<String> serverIds(Map<String, Object> requestBody) {
        Object ids = requestBody.get("serverIds");
        List<String> list = new ArrayList<>();
        if (ids instanceof Collection) {
            for (Object o : (Collection<?>) ids) {
                list.add(String.valueOf(o));
            }
        } else if (ids != null) {
            for (String s : String.valueOf(ids).split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    /**
     * 批量启动：返回 服务 id -> 是否提交成功
     */
    public Map<String, Boolean> batchStartserver(Map<String, Object> requestBody) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : serverIds(requestBody)) {
            Map<String, Object> one = new HashMap<>(requestBody);
            one.put("id", id);
            result.put(id, dispatchStartServer(one));
        }
        return result;
    }

    /**
     * 批量停止：返回 服务 id -> 是否停止成功
     */
    public Map<String, Boolean> batchStopserver(Map<String, Object> requestBody) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : serverIds(requestBody)) {
            Map<String, Object> one = new HashMap<>(requestBody);
            one.put("id", id);
            result.put(id, stopServer(one));
        }
        return result;
    }

    /**
     * 逐个刷新服务状态（写回 server_info）
     */
    public void batchCheckServerStatus(String targetPage, String[] serverIds) {
        for (String id : Arrays.asList(serverIds)) {
            try {
                ServerInfo info = getStatus(id.trim());
                LOGGER.info("[" + targetPage + "] 服务状态 " + id + " : " + (info == null ? "不存在" : info.getServerstatus()));
            } catch (Exception e) {
                LOGGER.error("检查服务状态异常：" + id, e);
            }
        }
    }
}
