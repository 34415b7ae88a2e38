package weaver.monitor.k8s.api;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.util.UtilShell;

/**
 * 监听 Pod 变化（kubectl get pods --watch），失败后重试
 */
public class K8sApiTools {
    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.CONTAINER_OPERATION);

    private static final int MAX_RETRY = 3;

    public static void watchWithRetry() {
        ExecutorFactory.getSingleThreadExecutor("k8s-pod-watch").submit(() -> {
            for (int i = 1, failures = 0; failures < MAX_RETRY; i++) {
                List<String> cmd = new ArrayList<>();
                cmd.add("kubectl");
                cmd.add("get");
                cmd.add("pods");
                cmd.add("-n");
                cmd.add(K8s.getNamespace());
                cmd.add("--watch");
                long start = System.currentTimeMillis();
                String result = UtilShell.getInstance().doLinuxShell(cmd, null, "\n", 60000, "watchPods");
                failures = System.currentTimeMillis() - start >= 60000 ? 0 : failures + 1;
                logger.info("pod watch 第{}次结束: {}", i, result);
            }
        });
    }
}
