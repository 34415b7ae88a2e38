package weaver.monitor.rule.common.container.context;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 容器化部署安装后处理结果：每个容器服务一条步骤结果
 */
@Data
public class ContainerAfterInstallOpResult {
    private boolean success = true;
    private List<String> messages = new ArrayList<>();
}
