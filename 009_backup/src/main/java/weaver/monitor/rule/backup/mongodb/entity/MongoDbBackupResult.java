package weaver.monitor.rule.backup.mongodb.entity;

import lombok.Getter;
import lombok.Setter;
import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;

/**
 * MongoDB 单次备份执行结果
 */
@Getter
@Setter
public class MongoDbBackupResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 结果描述
     */
    private String message;

    /**
     * 失败详情（成功时为空串，调用方直接 toLowerCase）
     */
    private String errorDetail = "";

    /**
     * 部署类型
     */
    private MongoDbDeploymentDetector.DeploymentType deploymentType;

    /**
     * 备份目录
     */
    private String backupPath;

    /**
     * 备份大小（GB）
     */
    private double backupSizeGB;

    /**
     * 执行耗时（毫秒）
     */
    private long executionTimeMs;

    public static MongoDbBackupResult createSuccessResult(String message, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.setSuccess(true);
        result.setMessage(message);
        result.setDeploymentType(deploymentType);
        return result;
    }

    public static MongoDbBackupResult createFailedResult(String errorMessage, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.setSuccess(false);
        result.setMessage(errorMessage);
        result.setErrorDetail(errorMessage == null ? "" : errorMessage);
        result.setDeploymentType(deploymentType);
        return result;
    }

    public long getExecutionTimeSeconds() {
        return executionTimeMs / 1000;
    }

    /**
     * 结果摘要：大小与耗时
     */
    public String getSummary() {
        return String.format("备份大小：%.2fGB，耗时：%d秒", backupSizeGB, getExecutionTimeSeconds());
    }
}
