package weaver.monitor.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 部署方式判断
 */
public class ContainerUtil {

    /**
     * 新容器化部署：监控运行在 Kubernetes 的 Pod 中（K8s 为每个 Pod 注入 KUBERNETES_SERVICE_HOST）
     */
    public static boolean isNewContainerDeploy() {
        return StringUtils.isNotBlank(System.getenv("KUBERNETES_SERVICE_HOST"));
    }
}
