package weaver.monitor.rule.common.ui.services.aroundService;

import java.io.File;
import java.util.Map;

/**
 * 中间件升级策略接口
 * 用于实现不同中间件的差异化升级逻辑
 */
public interface MiddlewareUpgrader {

    /**
     * 检查升级环境
     * 验证平台环境、权限、依赖等是否满足升级要求
     *
     */
    void checkEnvironment();

    /**
     * 通用环境检查入口：默认执行环境检查后返回 "ok"。
     */
    default Object checkEnvironment(Map<String, Object> request) {
        // Returns "ok" only when checkEnvironment() completes; failures surface as exceptions.
        checkEnvironment();
        return "ok";
    }

    /**
     * 执行中间件升级
     * 这是升级的核心方法，实现具体的替换逻辑
     *
     * @param fileName 源文件名
     * @param targetId 目标标识
     * @throws Exception 升级过程中的异常
     */
    void upgradeMiddleware(String fileName, String targetId) throws Exception;

    /**
     * 通用升级入口：默认从请求中取出 fileName 和 targetId 调用升级方法。
     */
    default Object upgradeMiddleware(Map<String, Object> request) throws Exception {
        // Both values must be Strings or absent; any other type throws ClassCastException. This
        // entry always returns null.
        upgradeMiddleware((String) request.get("fileName"), (String) request.get("targetId"));
        return null;
    }

    /**
     * 注册上传的升级包；默认不支持。
     */
    default Map<String, Object> registerPackage(String packageId, File uploadedFile, String originalFileName) {
        // Upgraders that accept uploaded packages must override this.
        throw new UnsupportedOperationException("当前中间件不支持升级包注册");
    }

    /** 释放已注册的升级包；默认不做任何处理。 */
    default void releasePackage(String packageId) {
    }

    /** 查询异步升级任务；默认不支持。 */
    default Object getUpgradeTask(String taskId) {
        throw new UnsupportedOperationException("当前中间件不支持异步任务查询");
    }

    /**
     * 获取中间件类型
     * 用于标识该升级策略适用的中间件类型
     * 
     * @return 中间件类型标识（jdk, tomcat, nacos, redis, nginx）
     */
    String getType();
}
