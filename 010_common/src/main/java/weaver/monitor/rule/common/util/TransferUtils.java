package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import weaver.monitor.common.ActionType;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.robot.core.entity.XcShellResult;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.transfer.pojo.TransferInfo;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 把服务的应用从源机器拉取到运维平台（&lt;transfer&gt;/&lt;mode&gt;/&lt;服务目录名&gt;/）：
 * 一般服务为 webapps.zip（warDirs 所列目录），网关为 &lt;服务&gt;.jar.zip（jar 与 webapps 之外的 warDirs），
 * im 与 im-leveldb 为整个服务目录的 &lt;服务&gt;.zip。本次拉取结果存于 &lt;transfer&gt;/transferInfos.json，续做时读取。
 */
public class TransferUtils {

    private static final Logger logger = Logger.getLogger(TransferUtils.class);

    /** 拉取的服务目录内容（相对服务目录，空格分隔）；webapps 之外的部分随后打成 version.zip */
    public static String warDirs = "webapps version";

    private static final String INFO_FILE = InstallConstant.TRANSFER_DIR + "transferInfos.json";

    private TransferUtils() {
    }

    /**
     * 逐个服务（取其第一个实例）在源机器上打包并取回，结果见 getTransferInfos()；targetPage 非空时向该页面推送进度
     */
    public static void generateAllServerWar(String mode, List<String> serverNames, String targetPage) {
        ArrayList<TransferInfo> infos = new ArrayList<>();
        for (String serverName : serverNames) {
            TransferInfo info = new TransferInfo();
            info.setName(serverName);
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            if (serverInfos == null || serverInfos.isEmpty() || serverInfos.get(0).getMachineInfo() == null) {
                info.setReason("未找到服务" + serverName);
                infos.add(info);
                send(targetPage, info.getReason());
                continue;
            }
            ServerInfo serverInfo = serverInfos.get(0);
            String serverDir = XcUtils.beautyPath(StringUtils.defaultIfBlank(serverInfo.getServerDir(), serverInfo.getInstallPath()));
            String name = Paths.get(serverDir).getFileName().toString();
            String ip = serverInfo.getMachineInfo().getIp();
            info.setName(name);
            info.setIp(ip);
            String fileName;
            String packCmd;
            String stageDir = serverInfo.getMachineInfo().getMonitorDir() + "/package/transfer/" + mode + "/" + name;
            if (serverName.contains("weaver-im")) {
                fileName = name + ".zip";
                packCmd = "cd " + Paths.get(serverDir).getParent() + ";zip -rq " + stageDir + "/" + fileName + " " + name;
            } else if (serverName.matches("weaver-gateway|weaver-open-gateway")) {
                fileName = name + ".jar.zip";
                packCmd = "cd " + serverDir + ";zip -rq " + stageDir + "/" + fileName + " " + name + ".jar " + warDirs.replace("webapps", "");
            } else {
                fileName = "webapps.zip";
                packCmd = "cd " + serverDir + ";zip -rq " + stageDir + "/" + fileName + " " + warDirs;
            }
            send(targetPage, ip + "开始打包" + name);
            XcShellResult pack = XcShellUtils.doLinuxShellRemote2(ip, "mkdir -p " + stageDir + ";rm -f " + stageDir + "/" + fileName + ";" + packCmd
                    + " && echo PACKED", "transfer");
            File localDir = new File(InstallConstant.TRANSFER_DIR + mode + File.separator + name);
            if (!pack.isSuccess() || pack.getResult() == null || !pack.getResult().contains("PACKED")) {
                info.setReason("打包失败:" + pack.getResult());
            } else {
                XcShellResult download = XcShellUtils.getFileFromRemote(ip, stageDir + "/" + fileName, localDir.getAbsolutePath());
                if (download.isSuccess() && new File(localDir, fileName).isFile()) {
                    info.setSuccess(true);
                } else {
                    info.setReason("取回失败:" + download.getResult());
                }
            }
            info.setServerPathInEmonitor(XcUtils.beautyPath(Paths.get(AnsibleConfig.E_MONITOR_ROOT_PATH).relativize(localDir.toPath().toAbsolutePath()) + "/" + fileName));
            infos.add(info);
            send(targetPage, ip + "拉取" + name + (info.isSuccess() ? "成功" : "失败:" + info.getReason()));
        }
        try {
            XcUtils.writeContent2File(INFO_FILE, JSON.toJSONString(infos));
        } catch (Exception e) {
            logger.error("保存拉取结果失败:" + e);
        }
    }

    /**
     * 最近一次拉取的结果；没有时为空
     */
    public static ArrayList<TransferInfo> getTransferInfos() {
        try {
            String text = XcUtils.readContent2String(INFO_FILE);
            return StringUtils.isBlank(text) ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(text, TransferInfo.class));
        } catch (Exception e) {
            logger.error("读取拉取结果失败:" + e);
            return new ArrayList<>();
        }
    }

    private static void send(String targetPage, String msg) {
        logger.info(msg);
        if (StringUtils.isNotBlank(targetPage)) {
            WebSocketBody body = new WebSocketBody();
            body.setContent(msg);
            new WebSocketSender().send(body, targetPage);
        }
    }
}
