package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统问题扫描的一条结果：服务名、ip、问题描述
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDetInfo {
    private String serverName;
    private String ip;
    private String msg;
}
