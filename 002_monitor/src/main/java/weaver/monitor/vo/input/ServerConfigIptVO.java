package weaver.monitor.vo.input;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>批量配置新增接口入参VO：给选中的服务节点设同一组堆内存</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerConfigIptVO implements Serializable {

    /**
     * 服务节点ID（server_info.id，取自 getServerNode.json）
     */
    private List<String> serverIds;

    /**
     * 初始堆内存，如 2048m
     */
    private String xms;

    /**
     * 最大堆内存，如 4096m
     */
    private String xmx;
}
