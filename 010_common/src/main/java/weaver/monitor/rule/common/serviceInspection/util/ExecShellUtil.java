package weaver.monitor.rule.common.serviceInspection.util;

import java.util.Arrays;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * 巡检命令执行：在服务所在机器上、以服务目录（serverDir）为工作目录执行一条 shell 命令，返回输出；失败为 null
 */
public class ExecShellUtil {

    private static final Logger logger = Logger.getLogger(ExecShellUtil.class);

    private ExecShellUtil() {
    }

    public static String execShell(ServerInfo serverInfo, String cmd, String mark) {
        String dir = serverInfo.getServerDir();
        String command = (dir == null || dir.isEmpty() ? "" : "cd '" + dir.replace("'", "'\\''") + "' && ") + cmd;
        try {
            return RemoteShellUtils.executeCommand((String) null, Arrays.asList("/bin/sh", "-c", command), mark, 60 * 1000L,
                    serverInfo.getMachineInfo().getId());
        } catch (Exception e) {
            logger.error("巡检命令执行失败：" + serverInfo.getIpPortServerName() + " " + cmd, e);
            return null;
        }
    }
}
