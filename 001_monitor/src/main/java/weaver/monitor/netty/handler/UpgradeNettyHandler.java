package weaver.monitor.netty.handler;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;

/**
 * 机器人把升级过程的提示推给监控端页面：经 netty 发给监控端名为 UpgradeNettyHandler 的 handler，
 * sign 为页面的 targetId，body 为提示文字。
 */
public class UpgradeNettyHandler {

    public static final String RULE = "upgrade";

    private UpgradeNettyHandler() {
    }

    public static boolean sendMsgToWSHandler(String targetId, String msg) {
        return SendMsgProcessor.getInstance().sendDataToServer(targetId, RULE, UpgradeNettyHandler.class.getSimpleName(), msg);
    }
}
