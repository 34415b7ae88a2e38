/*
 * Lists the supported middleware kinds, each pairing a lowercase type key with the message
 * reported when its upgrade succeeds or, for docker, when its task is created.
 */
package weaver.monitor.rule.common.ui.constant;

public enum MiddlewareType {
    TOMCAT("tomcat", "Tomcat升级成功"),
    JDK("jdk", "JDK升级成功"),
    NACOS("nacos", "Nacos升级成功"),
    REDIS("redis", "Redis升级成功"),
    NGINX("nginx", "Nginx升级成功"),
    DOCKER("docker", "Docker升级任务已创建"),
    ;
    private final String type;
    private final String successMessage;

    MiddlewareType(String type, String successMessage) {
        this.type = type;
        this.successMessage = successMessage;
    }

    /**
     * Scans the constants for an exact, case-sensitive key match, so null or Tomcat throws
     * IllegalArgumentException instead of returning null.
     */
    public static MiddlewareType fromType(String type) {
        for (MiddlewareType middlewareType : values()) {
            if (middlewareType.getType().equals(type)) {
                return middlewareType;
            }
        }
        throw new IllegalArgumentException("不支持的中间件类型: " + type);
    }

    public String getType() {
        return type;
    }

    public String getSuccessMessage() {
        return successMessage;
    }
}
