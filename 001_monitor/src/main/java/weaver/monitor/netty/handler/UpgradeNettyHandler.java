package weaver.monitor.netty.handler;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 升级过程提示从机器人到监控端页面：机器人调用 sendMsgToWSHandler，经 netty 发给监控端的本 handler
 * （sign 为页面的 targetId，body 为提示文字）；监控端 run 把提示推给该页面的 websocket。
 */
public class UpgradeNettyHandler implements BasePacketHandler {

    public static final String RULE = "upgrade";

    public static boolean sendMsgToWSHandler(String targetId, String msg) {
        return SendMsgProcessor.getInstance().sendDataToServer(targetId, RULE, UpgradeNettyHandler.class.getSimpleName(), msg);
    }

    @Override
    public Object run(DataPacket message) {
        SendWsProcessor.getInstance().sendWebsocket(message.getSign(), message.getBody());
        return null;
    }
}
