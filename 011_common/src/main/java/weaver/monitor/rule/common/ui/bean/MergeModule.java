package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 合并部署：服务 serviceName 的进程里还包含服务 serviceInclude（表 merge_module 一行）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MergeModule {
    private String serviceName;
    private String serviceInclude;
}
