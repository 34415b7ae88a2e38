package weaver.monitor.rule.common.response;

import lombok.Builder;
import lombok.Data;

/**
 * 首页展示信息：当前系统的技术框架版本号
 */
@Data
@Builder
public class HomePageResp {
    private String version;
}
