package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * 升级状态：升级流程的每一步对应一个方法，每个状态实现自己负责的步骤，其余步骤返回 null。
 */
public abstract class State {

    protected TaskManager taskManager = TaskManager.getInstance();

    /**
     * 当前进度
     */
    protected double percent;

    protected UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();

    protected UpgradeLogger uplogger = new UpgradeLogger();

    public abstract JSONObject createTask(HttpServletRequest request);

    public abstract JSONObject startUpgrade(HttpServletRequest request);

    public abstract JSONObject stopUpgrade(HttpServletRequest request);

    public abstract JSONObject uploadPackage(HttpServletRequest request);

    public abstract JSONObject weaverPackageUpNext(HttpServletRequest request);

    public abstract JSONObject verifyCheckCode(HttpServletRequest request);

    public abstract JSONObject getAllServers(HttpServletRequest request);

    public abstract JSONObject selectServers(HttpServletRequest request);

    public abstract JSONObject transferPackage(HttpServletRequest request);

    public abstract JSONObject stopServer(HttpServletRequest request);

    public abstract JSONObject checkDB(HttpServletRequest request);

    public abstract JSONObject customerVerifyDbBak(HttpServletRequest request);

    public abstract JSONObject unzipPackage(HttpServletRequest request);

    public abstract JSONObject bakFiles(HttpServletRequest request);

    public abstract JSONObject bakDB(HttpServletRequest request);

    public abstract JSONObject overwriteFile(HttpServletRequest request);

    public abstract JSONObject executeSql(HttpServletRequest request);

    public abstract JSONObject continueExecute(HttpServletRequest request);

    public abstract JSONObject restartServer(HttpServletRequest request);

    public abstract JSONObject lastWork(HttpServletRequest request);

    public abstract JSONObject upgradeSuccess(HttpServletRequest request);

    /**
     * 以服务信息构建 websocket 消息体
     */
    protected WSMsgBody buildWsMsg(UpServerInfo serverInfo) {
        WSMsgBody wsMsgBody = new WSMsgBody();
        wsMsgBody.setServerId(serverInfo.getServerId());
        wsMsgBody.setServerName(serverInfo.getServerName());
        wsMsgBody.setIp(serverInfo.getMachineInfo().getIp());
        return wsMsgBody;
    }

    protected JSONObject failed(String message) {
        return UpHelper.failed(message);
    }

    protected JSONObject successed(String message) {
        return UpHelper.successed(message);
    }
}
