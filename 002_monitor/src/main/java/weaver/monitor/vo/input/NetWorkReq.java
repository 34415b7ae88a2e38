package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MonitorIpReq;

/**
 * <p>访问网段(ip白名单)设置的入参与出参VO</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NetWorkReq implements Serializable {

    /**
     * 当前请求的来源地址
     */
    private String remoteAddr;

    /**
     * ip列表
     */
    private List<String> ipList;

    /**
     * 网段列表
     */
    private List<String> network;

    /**
     * 已设置的网段
     */
    private List<MonitorIpReq> monitorIpReqs;

    /**
     * 是否开启网段限制
     */
    private Boolean open;
}
