package weaver.monitor.rule.common.base.helper;

import java.io.File;
import java.nio.charset.StandardCharsets;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 服务启动脚本处理。refreshCharSet：主节点上的 E10 Java 服务在 bin/setenv.sh 中统一 -Dfile.encoding=UTF-8（已有则不改）
 */
public class ServerStartScriptOpHelper {
    private static final Logger logger = Logger.getLogger(ServerStartScriptOpHelper.class);
    private static final String CHARSET_OPTION = "-Dfile.encoding=UTF-8";

    public static void refreshCharSet() {
        for (ServerInfo server : ServerInfoManager.getInstance(ActionType.OTHER).getAllE10JavaServerInfos()) {
            if (server.getMachineInfo() == null || server.getInstallPath() == null
                    || !MachineInfoManager.getInstance().isMasterMonitor(server.getMachineInfo().getId())) {
                continue;
            }
            File bin = new File(server.getInstallPath(), "bin");
            if (!new File(bin, "catalina.sh").isFile()) {
                continue;
            }
            File setenv = new File(bin, "setenv.sh");
            String content = setenv.isFile() ? FileUtil.readString(setenv, StandardCharsets.UTF_8) : "#!/bin/sh\n";
            if (content.contains("-Dfile.encoding=")) {
                continue;
            }
            FileUtil.writeString(content + (content.endsWith("\n") ? "" : "\n")
                    + "JAVA_OPTS=\"$JAVA_OPTS " + CHARSET_OPTION + "\"\n", setenv, StandardCharsets.UTF_8);
            logger.info("已为" + server.getServerName() + "设置启动字符集: " + setenv.getAbsolutePath());
        }
    }
}
