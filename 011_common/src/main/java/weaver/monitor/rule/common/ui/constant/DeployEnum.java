package weaver.monitor.rule.common.ui.constant;

/**
 * 部署模式，type 为安装任务(server_install_task.deploy)与安装配置中的取值
 */
public enum DeployEnum {
    /** 单体 */
    STANDALONE("standalone"),
    /** 微服务 */
    MICRO("micro"),
    /** 合并部署 */
    MERGE("merge");

    private final String type;

    DeployEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
