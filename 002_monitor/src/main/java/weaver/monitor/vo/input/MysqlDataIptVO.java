package weaver.monitor.vo.input;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>mysql自定义查询语句入参VO</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MysqlDataIptVO implements Serializable {

    private String ip;

    private String port;

    private String dbName;

    private String username;

    private String password;

    /**
     * 要执行的查询语句
     */
    private String sql;
}
