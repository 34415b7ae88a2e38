package weaver.monitor.netty.handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alibaba.fastjson.JSON;
import com.sun.tools.attach.VirtualMachine;

import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.e10.action.ActionECology;

/**
 * 机器人端：监控端 ToolControl tools_attachAgent.json 对非主节点上的服务发来本包（body 为服务信息，取其 id）。
 * 在本机服务登记表中按 id 找到服务，把 &lt;服务目录&gt;/weaverAgent/weaver-emonitor-runtime.jar 注入其 JVM（参数 5000,180000）。
 * 失败时返回 {status: 0, msg}。
 */
public class AttachApmAgentHandler implements BasePacketHandler {

    private static final Logger logger = LogManager.getLogger(AttachApmAgentHandler.class.getName());

    @Override
    public Object run(DataPacket message) {
        String id = JSON.parseObject(JSON.toJSONString(message.getBody())).getString("id");
        ServerInfo serverInfo = ServerInfoManager.getInstance().getAllServerInfos().stream()
                .filter(s -> id != null && id.equals(s.getId())).findFirst().orElse(null);
        if (serverInfo == null) {
            return result("服务不存在:" + id);
        }
        Optional<ProcessHandle> process = ActionECology.e10Process(serverInfo.getRootdir());
        if (!process.isPresent()) {
            return result("服务未运行:" + serverInfo.getServerName());
        }
        File agent = new File(new File(serverInfo.getRootdir(), "weaverAgent"), "weaver-emonitor-runtime.jar");
        try {
            VirtualMachine jvm = VirtualMachine.attach(String.valueOf(process.get().pid()));
            try {
                jvm.loadAgent(agent.getAbsolutePath(), "5000,180000");
            } finally {
                jvm.detach();
            }
        } catch (Exception e) {
            logger.error("attach agent error: {}", serverInfo.getServerName(), e);
            return result("agent注入失败:" + e.getMessage());
        }
        logger.info("{}agent注入成功", serverInfo.getServerName());
        return null;
    }

    private static Map<String, Object> result(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", 0);
        result.put("msg", msg);
        return result;
    }
}
