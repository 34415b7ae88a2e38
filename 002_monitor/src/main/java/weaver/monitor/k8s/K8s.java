package weaver.monitor.k8s;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.k8s.kubectl.execpool.PersistentExecSession;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.util.UtilShell;

/**
 * 容器化部署下通过 kubectl 操作 Pod
 */
public class K8s {
    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CONTAINER_OPERATION);

    public static final K8sCommonTools K8S_COMMON_TOOLS = new K8sCommonTools();

    /**
     * 命名空间取环境变量 K8S_NAMESPACE，未设置为 default
     */
    public static String getNamespace() {
        String namespace = System.getenv("K8S_NAMESPACE");
        return StringUtils.isBlank(namespace) ? "default" : namespace;
    }

    public static class K8sCommonTools {

        private final Map<String, PersistentExecSession> sessions = new ConcurrentHashMap<>();

        /**
         * 在 Pod 内执行命令，每个 Pod 复用一个 kubectl exec 会话
         */
        public String doCommandInPod(String command, String podName, long timeout) {
            try {
                PersistentExecSession session = sessions.compute(podName, (k, old) -> {
                    if (old != null && old.isAlive()) {
                        return old;
                    }
                    try {
                        return new PersistentExecSession(getNamespace(), podName);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return session.executeCommand(command, timeout);
            } catch (Exception e) {
                logger.error("pod 内执行命令失败: " + podName + " " + command, e);
                PersistentExecSession session = sessions.remove(podName);
                if (session != null) {
                    session.close();
                }
                return "";
            }
        }

        /**
         * 检查 Pod 状态，返回状态异常的 Pod 描述（服务名 / 机器名对应 Pod）
         */
        public List<String> checkPodAlertsStr(String serverName, String podName) {
            List<String> alerts = new ArrayList<>();
            List<String> cmd = new ArrayList<>();
            cmd.add("kubectl");
            cmd.add("get");
            cmd.add("pod");
            cmd.add(podName);
            cmd.add("-n");
            cmd.add(getNamespace());
            cmd.add("--no-headers");
            String result = UtilShell.getInstance().doLinuxShell(cmd, null, "\n", 10000, "checkPodAlerts");
            if (result == null) {
                return alerts;
            }
            for (String line : result.split("\n")) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length >= 3 && !"Running".equals(cols[2])) {
                    alerts.add(serverName + " " + line.trim());
                }
            }
            return alerts;
        }
    }
}
