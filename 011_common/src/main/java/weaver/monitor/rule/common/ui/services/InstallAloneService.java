package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.DateUtils;

/**
 * 单体部署的 nginx 配置：backserver 的节点有增减后，nginx conf.d/e10.conf 中 backserver 的
 * upstream 要列出全部节点。
 */
public class InstallAloneService {
    private static final Logger logger = Logger.getLogger(InstallAloneService.class);

    private static final String BACKSERVER = "weaver-intunifyauth-backserver";

    /**
     * 每个 nginx 的 conf.d/e10.conf：在已有 backserver 节点（server ip:port;）所在的最后一行之后补上缺少的节点，
     * 修改前备份为 e10.conf_bak时间。没有 backserver 节点行的配置不动。
     */
    public void upadateBackserverNginxConfig() {
        try {
            List<ServerInfo> backservers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(BACKSERVER);
            if (backservers == null || backservers.isEmpty()) {
                logger.info("没有" + BACKSERVER + "服务，不需要修改nginx配置");
                return;
            }
            List<String> addresses = new ArrayList<>();
            for (ServerInfo info : backservers) {
                String address = info.getMachineInfo().getIp() + ":" + info.getServerport() + ";";
                if (!addresses.contains(address)) {
                    addresses.add(address);
                }
            }
            for (ServerInfo nginx : ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx")) {
                String machineId = nginx.getMachineInfo().getId();
                String e10Conf = new File(nginx.getServerDir(), "conf.d/e10.conf").getAbsolutePath();
                if (!RemoteFileUtil.existsForMachineId(e10Conf, machineId)) {
                    continue;
                }
                List<String> lines = RemoteFileUtil.getLineContendForMachineId(e10Conf, machineId);
                int last = -1;
                List<String> missing = new ArrayList<>(addresses);
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    for (String address : addresses) {
                        if (line.startsWith("server ") && line.endsWith(" " + address)) {
                            last = i;
                            missing.remove(address);
                        }
                    }
                }
                if (last < 0 || missing.isEmpty()) {
                    logger.info(e10Conf + "不需要新增backserver节点");
                    continue;
                }
                String indent = lines.get(last).substring(0, lines.get(last).indexOf("server "));
                List<String> linesNew = new ArrayList<>(lines.subList(0, last + 1));
                for (String address : missing) {
                    linesNew.add(indent + "server " + address);
                }
                linesNew.addAll(lines.subList(last + 1, lines.size()));
                String bak = e10Conf + "_bak" + DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                logger.info("修改nginx配置,备份:" + bak + ":" + RemoteFileUtil.copyFileForMachineId(e10Conf, bak, machineId));
                logger.info("nginx配置新增backserver节点" + missing + ":" + RemoteFileUtil.writeToFile(e10Conf, String.join("\n", linesNew), machineId));
            }
        } catch (Exception e) {
            logger.error("修改nginx中backserver配置失败", e);
        }
    }
}
