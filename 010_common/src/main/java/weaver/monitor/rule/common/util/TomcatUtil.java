package weaver.monitor.rule.common.util;

import weaver.monitor.log.Logger;

/**
 * Tomcat 配置修改（经 XcShellUtils 在服务所在机器上执行）
 */
public class TomcatUtil {

    private static final Logger logger = Logger.getLogger(TomcatUtil.class);

    private TomcatUtil() {
    }

    /**
     * 把 server.xml 中 HTTP/1.1 Connector 的端口改为 port；改后文件中有该端口返回 true
     */
    public static boolean updateTomcatPort(String machineId, String serverXmlPath, int port, String warName) {
        String file = "'" + serverXmlPath.replace("'", "'\\''") + "'";
        String cmd = "test -f " + file + " && sed -i -E '/<Connector[^>]*HTTP\\/1\\.1/ s/port=\"[0-9]+\"/port=\"" + port + "\"/' " + file
                + " && grep -q 'port=\"" + port + "\"' " + file + " && echo true || echo false";
        String result = XcShellUtils.doLinuxShellRemoteWithMachineId(machineId, cmd);
        logger.info(warName + "修改端口为" + port + "(" + serverXmlPath + ")结果:" + result);
        return result != null && result.contains("true");
    }
}
