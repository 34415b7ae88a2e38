package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>数据库监控列表查询入参VO</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DBIptVO implements Serializable {

    /**
     * 数据库类型：mysql、oracle、sqlserver、PG、DM、ST
     */
    private String dbType;
}
