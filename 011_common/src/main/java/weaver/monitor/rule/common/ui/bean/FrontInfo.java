package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * e10-front 安装信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FrontInfo {
    private String ip;
    /** e10-front 安装目录 */
    private String installPath;
    /** 前端构建产物目录(安装目录下的 build) */
    private String buildPath;
}
